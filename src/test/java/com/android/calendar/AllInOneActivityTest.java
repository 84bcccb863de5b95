/*
 * Drives AllInOneActivity under Robolectric on an extra-large landscape screen, one user job per
 * test. Before each test, setUp installs a calendar through AppHost and adds a "Dentist" event
 * starting an hour from now. Most tests get past the setup screen with startAccepted, then act as
 * a user would: itemClicked for menu ids, drawer for navigation items, press or dispatchKeyEvent
 * for keys, and rows written straight into the calendar or to-do provider. After each action the
 * test calls AppHost.settle before it reads state, and it uses AppHost.await with a condition for
 * results that show up later, such as text in the main pane or a stored row.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.calendar.event.CreateEventDialog;
import com.android.calendar.event.CreateToDoDialog;
import com.android.calendar.init.SelectUsageFragment;
import com.android.calendar.planet.BitmapMemoryLoader;
import com.android.calendar.planet.PlanetToDoContract;
import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The app's jobs through AllInOneActivity, as it starts from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AllInOneActivityTest {
    /**
     * Calendar id returned by AppHost.installDevice; events inserted by the tests use it as their
     * CALENDAR_ID.
     */
    private long mCalendar;
    /**
     * Wall-clock time taken once in setUp, so every offset and date the tests compute shares the
     * same base.
     */
    private long mNow;

    @Before
    public void setUp() {
        mCalendar = AppHost.installDevice();
        mNow = System.currentTimeMillis();
        // The event runs from one to two hours after mNow (3600000 and 7200000 ms), so the week
        // view on today's date has it to show.
        AppHost.addEvent(mCalendar, "Dentist", mNow + 3600000L, mNow + 7200000L, false);
    }

    /** Launches the app and accepts on its setup screen, as a first-run user does. */
    private AllInOneActivity startAccepted() {
        AllInOneActivity a = AppHost.launch().get();
        AppHost.acceptSetup(a);
        return a;
    }

    /**
     * The view fragment sits in R.id.main_pane of the platform fragment manager; the event and
     * to-do editors are looked up in the support manager instead.
     */
    private Fragment mainFragment(AllInOneActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.main_pane);
    }

    @Test
    public void firstStartShowsSetupAndAcceptLeadsToMainView() throws Exception {
        AllInOneActivity a = AppHost.launch().get();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.settingHolder)
                instanceof SelectUsageFragment);
        // The main pane is hidden while the setup fragment fills settingHolder.
        assertEquals(View.GONE, a.findViewById(R.id.main_pane).getVisibility());
        AppHost.acceptSetup(a);
        // Accepting must also close every dialog the setup showed, not just swap the fragments.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_pane).getVisibility());
        assertTrue(mainFragment(a) instanceof WeekFragment);
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Dentist"));
        // Accepting stores usage type 3; the declining test checks that the same key keeps the -1
        // default.
        assertEquals(3, Utils.getSharedPreference(a, "preferences_usage_type", -1));
    }

    @Test
    public void decliningClosesTheApp() {
        AllInOneActivity a = AppHost.launch().get();
        // In this test button1 declines the setup screen, so the activity must finish and store
        // nothing.
        a.findViewById(R.id.button1).performClick();
        assertTrue(a.isFinishing());
        assertEquals(-1, Utils.getSharedPreference(a, "preferences_usage_type", -1));
    }

    /** The setup pages' image loader decodes an image too big for a free slot's old bitmap. */
    @Test
    public void setupImageLoaderTakesABiggerImageIntoAFreedSlot() {
        BitmapMemoryLoader loader = new BitmapMemoryLoader(RuntimeEnvironment.getApplication());
        // The first image loads at 96 px wide; clearCycle then frees its slot, and a 160 px image
        // must decode there instead of fitting into the smaller old bitmap.
        assertEquals(96, loader.loadBitmap(R.id.imageView7, R.raw.photo_mask).getWidth());
        loader.clearCycle();
        assertEquals(160, loader.loadBitmap(R.id.imageView4, R.raw.setup_day).getWidth());
    }

    @Test
    public void viewMenuOpensEachViewWithItsEntries() throws Exception {
        // A list with one to-do is written before launch, so the to-do view has a row to show when
        // it is opened.
        ContentValues list = new ContentValues();
        list.put(PlanetToDoContract.ToDoList.TITLE, "Home");
        long listId = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PlanetToDoContract.ToDoList.CONTENT_URI, list).getLastPathSegment());
        ContentValues todo = new ContentValues();
        todo.put(PlanetToDoContract.ToDo.TITLE, "Buy milk");
        todo.put(PlanetToDoContract.ToDo.TODOLIST_ID, listId);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PlanetToDoContract.ToDo.CONTENT_URI, todo);
        AllInOneActivity a = startAccepted();
        // ids and fragments are parallel arrays: choosing ids[i] must leave an instance of exactly
        // fragments[i] in the main pane.
        int[] ids = {R.id.yp_timeline, R.id.yp_anniversary, R.id.yp_todo_list, R.id.yp_year,
                R.id.yp_month, R.id.yp_week, R.id.yp_day};
        Class<?>[] fragments = {TimelineFragment.class, AnniversaryFragment.class,
                ToDoFragment.class, YearFragment.class, MonthFragment.class, WeekFragment.class,
                NewDayFragment.class};
        for (int i = 0; i < ids.length; i++) {
            a.itemClicked(ids[i]);
            AppHost.settle(a);
            assertEquals(fragments[i], mainFragment(a).getClass());
            // Only the to-do and week views have a known entry to wait for; the other views are
            // only checked by fragment class.
            if (ids[i] == R.id.yp_todo_list) {
                AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Buy milk"));
            } else if (ids[i] == R.id.yp_week) {
                AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Dentist"));
            }
        }
    }

    @Test
    public void gotoAndTodayMoveTheViewsDate() {
        AllInOneActivity a = startAccepted();
        CalendarController controller = CalendarController.getInstance(a);
        a.itemClicked(R.id.action_goto);
        AppHost.settle(a);
        // The goto action shows the date picker under the tag "datePickerDialog"; keys go to its
        // dialog, not to the activity.
        Dialog wheel = ((NewDatePickerDialog) a.getFragmentManager()
                .findFragmentByTag("datePickerDialog")).getDialog();
        for (int k : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER}) {
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        AppHost.settle(a);
        Time t = new Time();
        t.set(controller.getTime());
        Time now = new Time();
        now.set(mNow);
        // Time.month runs 0..11, so the month after December is (11 + 1) % 12 = 0, January.
        assertEquals((now.month + 1) % 12, t.month);
        // Today must bring both the month and the day back to those of mNow.
        a.itemClicked(R.id.action_today);
        AppHost.settle(a);
        t.set(controller.getTime());
        assertEquals(now.month, t.month);
        assertEquals(now.monthDay, t.monthDay);
    }

    /** Today, pressed while the anniversary view loads its year, puts the cursor on today's row. */
    @Test
    public void todayWhileTheAnniversariesLoad() throws Exception {
        Time day = new Time("UTC");
        day.set(mNow);
        // normalize(true) returns the UTC millis of mNow; the asserted julian day is taken from
        // this value.
        long today = day.normalize(true);
        int month = day.month, monthDay = day.monthDay;
        for (String title : new String[] {"New Year", "Birthday"}) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, mCalendar);
            v.put(CalendarContract.Events.TITLE, title);
            // Time.set(monthDay, month, year): "New Year" is 1 January 2000 and "Birthday" is
            // today's month and day in 2000; FREQ=YEARLY makes both repeat into the shown year.
            day.set(title.equals("Birthday") ? monthDay : 1, title.equals("Birthday") ? month : 0, 2000);
            v.put(CalendarContract.Events.DTSTART, day.normalize(true));
            v.put(CalendarContract.Events.DURATION, "P1D");
            v.put(CalendarContract.Events.ALL_DAY, 1);
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            v.put(CalendarContract.Events.RRULE, "FREQ=YEARLY");
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(CalendarContract.Events.CONTENT_URI, v);
        }
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.yp_anniversary);
        a.getFragmentManager().executePendingTransactions(); // the view switch's frame
        // Today is sent before the anniversary view has loaded its rows, so it must still apply
        // once the rows arrive.
        a.itemClicked(R.id.action_today);
        AppHost.settle(a);
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("New Year"));
        android.widget.ListAdapter rows = ((AnniversaryFragment) mainFragment(a)).view().getAdapter();
        // Both yearly events give exactly one row each.
        assertEquals(2, rows.getCount());
        int cursor = 0;
        // Walks to the first row whose selected flag is set, which must be the one on today's
        // julian day.
        while (cursor < rows.getCount()
                && !((AnniversaryListAdapter.AnniversaryEvent) rows.getItem(cursor)).selected) {
            cursor++;
        }
        // An offset of 0 because the events are stored in UTC.
        assertEquals(Time.getJulianDay(today, 0), ((AnniversaryListAdapter.AnniversaryEvent)
                rows.getItem(cursor)).getEvent().startDay);
    }

    /** The editor loads with the calendar permission the setup asked for, and Save stores the entry. */
    @Test
    public void addEntryOpensTheRightEditor() throws Exception {
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.events);
        AppHost.settle(a);
        // The event editor sits in the support fragment manager under the tag "dySum".
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dySum")
                instanceof CreateEventDialog);
        CreateEventDialog d = (CreateEventDialog) a.getSupportFragmentManager().findFragmentByTag("dySum");
        // A filled start date shows that the editor has loaded before the title is typed.
        AppHost.await(() -> ((TextView) d.getView().findViewById(R.id.start_date)).length() > 0);
        ((TextView) d.getView().findViewById(R.id.title)).setText("Haircut");
        d.getView().findViewById(R.id.select).performClick();
        // Save has succeeded once exactly one provider row has the title "Haircut"; the cursor is
        // closed on each poll.
        AppHost.await(() -> {
            Cursor c = a.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                    CalendarContract.Events.TITLE + "=?", new String[] {"Haircut"}, null);
            boolean stored = c.getCount() == 1;
            c.close();
            return stored;
        });
        a.itemClicked(R.id.todo);
        AppHost.settle(a);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("toDo")
                instanceof CreateToDoDialog);
    }

    @Test
    public void scaleBarChangesAndStoresTheViewsScale() {
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.scale);
        AppHost.settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekBar).getVisibility());
        // The scale bar acts on the view shown after setup, the week view.
        int before = ((android.widget.SeekBar) a.findViewById(R.id.seekBar)).getProgress();
        // An arrow key sent to the activity while the bar is shown must raise its progress.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        int after = ((android.widget.SeekBar) a.findViewById(R.id.seekBar)).getProgress();
        assertTrue(after > before);
        // Switching views is when the week scale must be stored, so the preference is read after
        // the switch.
        a.itemClicked(R.id.yp_month);
        AppHost.settle(a);
        assertEquals(after, Utils.getViewScale(a, CalendarController.ViewType.WEEK, -1));
    }

    @Test
    public void aChangeInTheProviderRefreshesTheView() throws Exception {
        AllInOneActivity a = startAccepted();
        // The check for "Lunch" before the insert proves that the later text comes from the
        // refresh, not from the first load.
        assertFalse(AppHost.describe(a.findViewById(R.id.main_pane)).contains("Lunch"));
        AppHost.addEvent(mCalendar, "Lunch", mNow + 7200000L, mNow + 9000000L, false);
        AppHost.settle(a);
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Lunch"));
    }

    /** A tap on the drawer's item id. */
    private static void drawer(AllInOneActivity a, int id) {
        // Calls the activity's drawer handler with the menu item itself, as a tap on the
        // navigation view would.
        a.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                a.findViewById(R.id.navigation_view)).getMenu().findItem(id));
    }

    @Test
    public void drawerOpensSettingsAndAbout() {
        AllInOneActivity a = startAccepted();
        drawer(a, R.id.action_settings);
        // Settings opens as an activity, which the shadow records as the next started intent.
        assertEquals(CalendarSettingsActivity.class.getName(), org.robolectric.Shadows.shadowOf(a)
                .getNextStartedActivity().getComponent().getClassName());
        drawer(a, R.id.action_about);
        AppHost.settle(a);
        // About shows in the platform fragment manager, under the same "dySum" tag that the event
        // editor uses in the support one.
        assertTrue(a.getFragmentManager().findFragmentByTag("dySum") instanceof AboutDialog);
    }

    @Test
    public void refreshShowsProgressUntilTheSyncIsDone() {
        AllInOneActivity a = startAccepted();
        drawer(a, R.id.action_refresh);
        // The progress bar shows at once, before any queued work runs, and becomes INVISIBLE, not
        // GONE, once the sync has settled.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        AppHost.settle(a);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
    }

    /** A PNG picked in the settings becomes the views' background, blurred at a third of its size. */
    @Test
    public void aPickedPictureBecomesTheBackground() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.png");
        // A 400 by 200 red PNG in the app's files directory is the picked picture.
        Bitmap red = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AllInOneActivity a = startAccepted();
        CalendarSettingsActivity s = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        PreferenceScreen screen = ((GeneralPreferences) s.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // The two preferences are clicked in this order; the picker they start is answered below.
        for (String key : new String[] {GeneralPreferences.KEY_BACK_IMAGE,
                GeneralPreferences.KEY_BACK_IMAGE_DATA}) {
            for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
                if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                    screen.onItemClick(null, null, i, 0);
                }
            }
        }
        // Answers the started picker with RESULT_OK and the PNG's file URI, as a gallery would.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // The background is checked after a view switch, so it must be applied to the newly shown
        // view too.
        a.itemClicked(R.id.yp_year);
        AppHost.settle(a);
        Bitmap back = ((BitmapDrawable) a.findViewById(R.id.coordinator_layout).getBackground()).getBitmap();
        // The 32 by 16 background keeps the picture's 2:1 ratio.
        assertEquals(32, back.getWidth());
        assertEquals(16, back.getHeight());
    }

    /**
     * A full key press, down then up, followed by settle so the key's effects are in place before
     * the next step.
     */
    private static void press(AllInOneActivity a, int key) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        AppHost.settle(a);
    }

    /**
     * Number of to-do rows matching where and args; the cursor is closed before returning.
     */
    private static int count(ContentResolver cr, String where, String... args) {
        Cursor c = cr.query(PlanetToDoContract.ToDo.CONTENT_URI, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Options → Copy on a to-do, the next list, Options → Paste; then Options → Delete. */
    @Test
    public void toDoOptionsPasteAndDelete() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long[] lists = new long[2];
        String[] names = {"Home", "Work"};
        for (int i = 0; i < 2; i++) {
            ContentValues list = new ContentValues();
            list.put(PlanetToDoContract.ToDoList.TITLE, names[i]);
            lists[i] = Long.parseLong(cr.insert(PlanetToDoContract.ToDoList.CONTENT_URI, list)
                    .getLastPathSegment());
        }
        ContentValues todo = new ContentValues();
        todo.put(PlanetToDoContract.ToDo.TITLE, "Buy milk");
        todo.put(PlanetToDoContract.ToDo.TODOLIST_ID, lists[0]);
        cr.insert(PlanetToDoContract.ToDo.CONTENT_URI, todo);
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.yp_todo_list);
        // Copy acts on the to-do under the cursor, so it waits until the row has loaded.
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Buy milk"));
        a.itemClicked(R.id.copy);
        // Left then down, as the test's own comment puts it, moves to the next list before Paste.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        a.itemClicked(R.id.paste);
        String milk = PlanetToDoContract.ToDo.TITLE + "=?";
        // Paste must add a row with the same title to the second list; "" + lists[1] turns the id
        // into a selection argument.
        AppHost.await(() -> count(cr, milk + " AND " + PlanetToDoContract.ToDo.TODOLIST_ID + "=?",
                "Buy milk", "" + lists[1]) == 1);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        a.itemClicked(R.id.delete);
        // After the paste two "Buy milk" rows exist, so a single Delete must leave exactly one.
        AppHost.await(() -> count(cr, milk, "Buy milk") == 1);
    }

    /** Options → Paste in the to-do view before any Copy leaves the lists as they are. */
    @Test
    public void toDoPasteBeforeAnyCopy() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues list = new ContentValues();
        list.put(PlanetToDoContract.ToDoList.TITLE, "Home");
        long home = Long.parseLong(cr.insert(PlanetToDoContract.ToDoList.CONTENT_URI, list)
                .getLastPathSegment());
        ContentValues todo = new ContentValues();
        todo.put(PlanetToDoContract.ToDo.TITLE, "Buy milk");
        todo.put(PlanetToDoContract.ToDo.TODOLIST_ID, home);
        cr.insert(PlanetToDoContract.ToDo.CONTENT_URI, todo);
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.yp_todo_list);
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Buy milk"));
        a.itemClicked(R.id.paste);
        AppHost.settle(a);
        // With nothing copied, Paste must add no row: the title count stays at 1.
        assertEquals(1, count(cr, PlanetToDoContract.ToDo.TITLE + "=?", "Buy milk"));
    }

    /** The month scale zoomed with the bar is there again after the week view. */
    @Test
    public void monthKeepsItsScaleAfterAnotherView() {
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.yp_month);
        AppHost.settle(a);
        // The same SeekBar instance is read again after the view switches, so the month view must
        // restore its progress.
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
        a.itemClicked(R.id.scale);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        int zoomed = bar.getProgress();
        a.itemClicked(R.id.yp_week);
        AppHost.settle(a);
        a.itemClicked(R.id.yp_month);
        AppHost.settle(a);
        assertEquals(zoomed, bar.getProgress());
        // The grid's scale of 1..8 for the bar's 0..100.
        assertEquals(1 + 7 * zoomed / 100f, ((MonthViewPsion) ((MonthFragment) mainFragment(a))
                .view()).monthGrid.getScale(), 0.01);
        a.itemClicked(R.id.yp_week);
        AppHost.settle(a);
        // Leaving the month view stores its scale under MONTH, apart from the WEEK scale.
        assertEquals(zoomed, Utils.getViewScale(a, CalendarController.ViewType.MONTH, -1));
    }

    /** The first arrow key in the year view moves its cursor. */
    @Test
    public void theShownViewTakesTheKeys() {
        AllInOneActivity a = startAccepted();
        a.itemClicked(R.id.yp_year);
        AppHost.settle(a);
        YearViewPsionGrid grid = ((YearViewPsion) ((YearFragment) mainFragment(a)).view()).yearGrid;
        // Column of the year grid's cursor before the key.
        int x = grid.cursorX;
        // Towards the month's middle: its first day is in a column below 7, its last at 27 or more.
        int step = x < 27 ? 1 : -1;
        press(a, step == 1 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(x + step, grid.cursorX);
    }

    /** Storage allowed before the setup asks: granting the calendar alone offers Return. */
    @Test
    public void setupEndsWhenStorageWasAlreadyAllowed() {
        // Storage is granted before launch, so the setup only has the calendar permission left to
        // ask for.
        AppHost.allow(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AllInOneActivity a = AppHost.launch().get();
        a.findViewById(R.id.button2).performClick();
        AppHost.settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.wreturn).getVisibility());
    }

    /** A to-do opened by an intent opens once, not again on the next resume. */
    @Test
    public void aToDoFromAnIntentOpensOnce() {
        ContentValues todo = new ContentValues();
        todo.put(PlanetToDoContract.ToDo.TITLE, "Buy milk");
        long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PlanetToDoContract.ToDo.CONTENT_URI, todo).getLastPathSegment());
        ActivityController<AllInOneActivity> c = AppHost.launch();
        AllInOneActivity a = c.get();
        AppHost.acceptSetup(a);
        c.pause();
        a.onNewIntent(new Intent(AllInOneActivity.TODO_VIEW).putExtra("ToDoID", id));
        c.resume();
        AppHost.settle(a);
        ((CreateToDoDialog) a.getSupportFragmentManager().findFragmentByTag("toDo")).dismiss();
        AppHost.settle(a);
        // A second pause and resume must not open the same to-do again from the intent already
        // handled.
        c.pause().resume();
        AppHost.settle(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("toDo"));
    }

    private static long loaderThreads() {
        // Counts live threads named "EventLoader" across the whole process, not only those of this
        // activity.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("EventLoader") && t.isAlive()).count();
    }

    /** A recreated activity (a rotation) leaves no extra loader thread running. */
    @Test
    public void recreatingLeavesOneLoaderThread() throws Exception {
        ActivityController<AllInOneActivity> c = AppHost.launch();
        // Taken after launch, so the activity's own loader thread is part of the count that must
        // come back.
        long before = loaderThreads();
        c.recreate();
        AppHost.settle(c.get());
        // Polled because a thread of the old activity may take time to end.
        AppHost.await(() -> loaderThreads() == before);
    }
}
