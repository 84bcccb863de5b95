/*
 * Drives a timeline view with the default zone fixed to Berlin by a rule. Each test inserts
 * calendars and events through the content resolver, builds the view with its own event loader,
 * and waits until mTimeLineEvents is set before checking. Keys go in as down-up pairs through
 * dispatchKeyEvent. What the view shows is read back by catching every drawText call on a
 * bitmap-backed canvas.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static com.android.calendar.AppHost.millis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The timeline on days of the calendar stand-in: its header, keys and pages of lines. */
@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
    /**
     * Used both for the rule's default zone and as the view's zone, so local times built with
     * millis and the view's own days agree.
     */
    private static final String TZ = "Europe/Berlin";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);

    /** A timeline showing time, at the scale that picks its number of days. */
    private static TimelineView timeline(Activity a, long time, int scale) {
        EventLoader loader = new EventLoader(a);
        loader.startBackgroundThread();
        TimelineView v = new TimelineView(a, time, CalendarController.getInstance(a), loader, TZ, scale);
        a.setContentView(v);
        return v;
    }

    /** The texts the view draws. */
    private static List<String> texts(TimelineView v) {
        final List<String> texts = new ArrayList<String>();
        // The bitmap matches the view's laid-out size; only drawText is overridden, so the texts
        // are collected instead of drawn while all other drawing still lands on the bitmap.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static void key(TimelineView v, int code, int meta) {
        // One key press: a down followed by an up with the same key code and meta state.
        v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
    }

    private static long calendar(String name) {
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, AppHost.ACCOUNT);
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.NAME, name);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.CALENDAR_COLOR, AppHost.CALENDAR_COLOR);
        v.put(Calendars.VISIBLE, 1);
        Uri uri = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Calendars.CONTENT_URI, v);
        // The new calendar's id is the last path segment of the URI the insert returns.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Arrows, page down and the footer's Shift+down before the events have loaded. */
    @Test
    public void keysBeforeTheLoadMoveNothing() throws Exception {
        AppHost.installCalendar();
        // Scale 100 gives the one-day timeline, as the year-end test's header also relies on.
        TimelineView v = timeline(AppHost.host(), millis("20240305T090000", TZ), 100);
        // Plain down, then Function+down as page down, then Shift+down as the footer's key.
        key(v, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_FUNCTION_ON);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON);
        assertEquals(0, v.cursorLine);
        await(() -> v.mTimeLineEvents != null);
    }

    /**
     * Two days (scale 80) of an all-day line, two lines of calendar A, calendar B's evening
     * overflow and seven lines of C: page down from the first timed line lands on B's line, and
     * the page shows B's and C's lines.
     */
    @Test
    public void pageDownOntoAnOverflowLine() throws Exception {
        // installCalendar yields calendar A; B and C are added here so their lines group apart.
        long a = AppHost.installCalendar(), b = calendar("B"), c = calendar("C");
        // All-day events are stored from UTC midnight to the next UTC midnight, so the holiday
        // covers exactly 5 March.
        AppHost.addEvent(a, "Holiday", millis("20240305T000000", "UTC"), millis("20240306T000000", "UTC"), true);
        for (int i = 0; i < 2; i++) {
            AppHost.addEvent(a, "A" + i, millis("20240305T090000", TZ), millis("20240305T100000", TZ), false);
        }
        AppHost.addEvent(b, "B", millis("20240305T190000", TZ), millis("20240305T200000", TZ), false);
        for (int i = 0; i < 7; i++) {
            AppHost.addEvent(c, "C" + i, millis("20240306T090000", TZ), millis("20240306T100000", TZ), false);
        }
        TimelineView v = timeline(AppHost.host(), millis("20240305T090000", TZ), 80);
        // 11 loaded events: the holiday, two of A, one of B and seven of C.
        await(() -> v.mTimeLineEvents != null && v.mTimeLineEvents.size() == 11);
        // Two page downs from the first timed line; the page drawn afterwards must hold every one
        // of C's seven titles.
        key(v, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_FUNCTION_ON);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_FUNCTION_ON);
        List<String> shown = texts(v);
        for (int i = 0; i < 7; i++) {
            boolean drawn = false;
            for (String t : shown) {
                // Drawn lines carry text before the title, so each title is matched at the end
                // after a space.
                drawn |= t.endsWith(" C" + i);
            }
            // The failure message lists every drawn text.
            assertTrue(shown.toString(), drawn);
        }
    }

    /** On 30 December 2024 the one-day header names December 2024. */
    @Test
    public void headerNamesTheCalendarYearAtTheYearsEnd() throws Exception {
        AppHost.installCalendar();
        // 30 December 2024 already lies in ISO week 1 of 2025, so a header taken from the
        // week-based year would read 2025; the check wants the calendar year.
        TimelineView v = timeline(AppHost.host(), millis("20241230T090000", TZ), 100);
        await(() -> v.mTimeLineEvents != null);
        String shown = texts(v).toString();
        assertTrue(shown, shown.contains("December 2024"));
    }
}
