package com.android.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.planet.PlanetConstants;
import com.pripla.gemagenda.R;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CalendarProviderStandIn;
import standin.LedProviderStandIn;
import standin.ToDoProviderStandIn;

/**
 * The device the app runs on under Robolectric: the other apps' providers (stand-ins), a Google
 * account with its calendar, and a user who allows what the app asks for. Used by the start
 * command and the tests, with the host activity, waits and times those share.
 */
public class AppHost {
    /**
     * The calendar's account name, its NAME and its OWNER_ACCOUNT are all this one address, so the
     * calendar belongs to this account.
     */
    public static final String ACCOUNT = "user@gmail.com";
    /** The colour of the calendar installCalendar adds. */
    public static final int CALENDAR_COLOR = 0xff3f51b5;
    /** The permission groups of the permissions the app asks for. */
    private static final String[][] GROUPS = {
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}};

    /** Hosts the dialogs and views under test; what they save goes through its AsyncQueryService. */
    public static class HostActivity extends AbstractCalendarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, because a theme only reaches views created
            // after it is set.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /** A started HostActivity. */
    public static HostActivity host() {
        // setup() takes the activity through create, start and resume, so the activity is showing
        // when it is returned.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Sets the clock, registers the stand-ins and gives the device a com.google account with a calendar. */
    public static long installDevice() {
        // The device's clock: Robolectric's starts at 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Each provider is registered under its authority, so resolver calls to that authority
        // reach this class.
        Robolectric.setupContentProvider(ToDoProviderStandIn.class,
                PlanetConstants.TODOLIST_CONTENT_AUTHORITY);
        Robolectric.setupContentProvider(LedProviderStandIn.class, "com.pripla.gemini.ledison");
        // The account type "com.google" matches the ACCOUNT_TYPE that installCalendar gives the
        // calendar.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.google"));
        return installCalendar();
    }

    /** Registers the calendar provider stand-in with the user's own calendar of ACCOUNT in it; returns its id. */
    public static long installCalendar() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        v.put(CalendarContract.Calendars.NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Calendar");
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, CALENDAR_COLOR);
        // Owner access, with OWNER_ACCOUNT equal to ACCOUNT, makes this the account's own calendar
        // rather than one it only sees.
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT);
        // Both flags are set to 1 so the calendar counts among the visible, synced calendars.
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, v);
        // The id is the last segment of the inserted row's uri; for example, a uri ending in
        // "/calendars/1" gives 1.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Adds an event to the calendar: an all-day one in UTC, a timed one in the default time zone. */
    public static long addEvent(long calendarId, String title, long start, long end, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, end);
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events are kept in UTC, as CalendarContract expects, so callers pass
        // midnight-to-midnight UTC times for them.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The time a local date-time ("20240305T100000") stands for in the time zone tz. */
    public static long millis(String when, String tz) {
        // The string carries no "Z", so it is read as a time in tz. For example, "20240305T100000"
        // in Europe/Berlin (UTC+1 in March) gives 09:00 UTC, 1709629200000. toMillis(true) works
        // out daylight saving itself.
        Time t = new Time(tz);
        t.parse(when);
        return t.toMillis(true);
    }

    /** Sets the default time zone for each test and puts the old one back after it. */
    public static TestRule timeZone(final String tz) {
        return new ExternalResource() {
            private TimeZone mOld;

            @Override
            protected void before() {
                // The old zone is kept here, and ExternalResource calls after() even when the test
                // fails, so no zone leaks into the next test.
                mOld = TimeZone.getDefault();
                TimeZone.setDefault(TimeZone.getTimeZone(tz));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(mOld);
            }
        };
    }

    /** Runs the main looper until done holds (background work included), failing after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms is about 10 s. idle() runs what is posted to the main thread, and
        // the sleep gives background threads time to post their results.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // done is checked once more, so a condition met during the last round still passes.
        assertTrue(done.getAsBoolean());
    }

    /** Builds AllInOneActivity from the launcher intent, as the launcher starts it. */
    public static ActivityController<AllInOneActivity> launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the same intent the home screen sends, so the
        // activity takes its launch path.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), AllInOneActivity.class.getName());
        ActivityController<AllInOneActivity> c =
                Robolectric.buildActivity(AllInOneActivity.class, intent).setup();
        // The permission requests the activity makes on start are answered here, before the caller
        // gets the controller.
        settle(c.get());
        return c;
    }

    /**
     * Answers every permission request as a user who allows it, and lets the UI settle, the
     * loaders' threads included.
     */
    public static void settle(Activity a) {
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest handled = null;
        // There are 20 rounds. Each advances the main looper clock by 100 ms and sleeps 30 ms of
        // real time for loader threads, so about 2 s of looper time in all.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the last request. The identity check
            // stops a request from being answered again on every later round.
            if (r == null || r == handled) {
                continue;
            }
            handled = r;
            for (String p : r.requestedPermissions) {
                // Permissions are granted before the result is dispatched, so checks made in the
                // result callback already see them.
                allow(p);
            }
            int[] granted = new int[r.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The system's answer: through the activity's dispatch, which ends the pending request.
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
            // The request code must be the request's own, so the activity's result handler takes
            // it as the answer to that request.
            sa.internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode,
                    Activity.RESULT_OK, answer);
        }
    }

    /**
     * The user allows perm. As the system does for an app that targets an API below 26, it grants
     * with it the other permissions of its group that the manifest declares.
     */
    public static void allow(String perm) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(perm);
        // From API 26 only the named permission is granted; the rest of its group is not granted
        // with it.
        if (app.getApplicationInfo().targetSdkVersion >= 26) {
            return;
        }
        List<String> declared;
        try {
            // Only group members the manifest declares are granted; the others stay denied.
            declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // GROUPS holds only the calendar and storage groups, so any other permission, such as
        // location, is granted alone.
        for (String[] group : GROUPS) {
            if (Arrays.asList(group).contains(perm)) {
                for (String p : group) {
                    if (declared.contains(p)) {
                        shadowOf(app).grantPermissions(p);
                    }
                }
            }
        }
    }

    /** On the setup screen: accept the terms (the Google usage), then Return to the main view. */
    public static void acceptSetup(Activity a) {
        // A settle follows each click, so the next screen's views exist before the next
        // findViewById.
        a.findViewById(R.id.button2).performClick();
        settle(a);
        a.findViewById(R.id.wreturn).performClick();
        settle(a);
    }

    /** The texts the screen shows, one per line. */
    public static String describe(View v) {
        StringBuilder sb = new StringBuilder();
        describe(v, sb);
        return sb.toString();
    }

    private static void describe(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so there are no blank lines. A group's own text comes before
        // its children's, depth first.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        // A window that is not laid out yet has width or height 0, which createBitmap rejects;
        // max(1, …) gives a 1×1 image instead.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
