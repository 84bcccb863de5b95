/*
 * Tests AnniversaryListAdapter with Event rows built in code, laid out in a bare Activity and a
 * ListView. The first test checks which row setEventSelected(-1, true) picks against the current
 * UTC minute, how a running row and the cursor row are drawn, that a tap reports its position and
 * that the largest scale sets the row height. The second sends real touch events to one row and
 * lets the main looper run past the long-press timeout, so that only the long click is reported.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The anniversary list: which row the cursor takes, and how rows are marked. */
@RunWith(RobolectricTestRunner.class)
public class AnniversaryListAdapterTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    /**
     * startMinute is the minute of the day the selection compares; startMillis and endMillis are
     * the times the row shows.
     */
    private static AnniversaryListAdapter.AnniversaryEvent row(String title, int startMinute,
            long start, long end) {
        Event e = new Event();
        e.title = title;
        e.startTime = startMinute;
        e.startMillis = start;
        e.endMillis = end;
        return new AnniversaryListAdapter.AnniversaryEvent(e);
    }

    /**
     * The typefaces are compared by reference with the shared bold typeface.
     */
    private static boolean bold(View row) {
        return ((TextView) row.findViewById(R.id.text)).getTypeface()
                == CalendarApplication.getBoldTypeface();
    }

    /**
     * The drawable resource id the time cell's background was created from.
     */
    private static int timeBackground(View row) {
        return shadowOf(row.findViewById(R.id.time).getBackground()).getCreatedFromResId();
    }

    @Test
    public void cursorGoesToNextRowToStartAndRunningOneIsBold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        // The current UTC minute of the day: for example 10:15 UTC gives 615.
        int minute = (int) (now % (24 * HOUR) / 60000);
        List<AnniversaryListAdapter.AnniversaryEvent> rows = new ArrayList<>();
        // Wedding began 30 minutes ago and runs for another hour, so it is the running row.
        rows.add(row("Wedding", minute - 30, now - HOUR, now + HOUR));
        // 4 March 2030, 10:00 UTC
        rows.add(row("Birthday", minute + 30, 1898848800000L, 1898848800000L + HOUR));
        // Party starts later than Birthday, so Birthday is the first row still to start.
        rows.add(row("Party", minute + 90, now + 2 * HOUR, now + 3 * HOUR));
        final List<String> clicks = new ArrayList<>();
        ListView list = new ListView(activity);
        AnniversaryListAdapter a = new AnniversaryListAdapter(activity, 0, rows, "UTC", 0,
                new AnniversaryListAdapter.clickListener() {
                    public void clicked(AdapterView<?> parent, int position, View view) {
                        clicks.add("click " + position);
                    }

                    public void longClicked(AdapterView<?> parent, int position, View view) {
                        clicks.add("long " + position);
                    }
                }, list);

        // -1 picks the first row starting later today (by UTC minute).
        assertEquals(1, a.setEventSelected(-1, true));
        // Each row is inflated fresh, with no view to reuse.
        View running = a.getView(0, null, list);
        View next = a.getView(1, null, list);
        assertTrue(bold(running));
        assertFalse(bold(next));
        // The running row keeps the "off" time background, while the cursor row gets the cursor
        // background.
        assertEquals(R.drawable.weekview_nextevent_off, timeBackground(running));
        assertEquals(R.drawable.weekview_cursorevent, timeBackground(next));
        assertEquals("Birthday (0)", ((TextView) next.findViewById(R.id.text)).getText().toString());
        assertEquals("4th", ((TextView) next.findViewById(R.id.time)).getText().toString());

        next.performClick();
        // A plain tap reports only the tapped position, and no long click.
        assertEquals("[click 1]", clicks.toString());
        // The largest scale gives 36dp rows.
        a.setScale(100);
        assertEquals(AnniversaryListAdapter.getPixels(activity, 36),
                a.getView(2, null, list).getLayoutParams().height);
    }

    @Test
    public void longPressReportsOnlyTheLongClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AnniversaryListAdapter.AnniversaryEvent> rows = new ArrayList<>();
        rows.add(row("Birthday", 600, 1898848800000L, 1898848800000L + HOUR));
        final List<String> clicks = new ArrayList<>();
        ListView list = new ListView(activity);
        View row = new AnniversaryListAdapter(activity, 0, rows, "UTC", 0,
                new AnniversaryListAdapter.clickListener() {
                    public void clicked(AdapterView<?> parent, int position, View view) {
                        clicks.add("click " + position);
                    }

                    public void longClicked(AdapterView<?> parent, int position, View view) {
                        clicks.add("long " + position);
                    }
                }, list).getView(0, null, list);
        activity.setContentView(row);
        // The down time is shared by both events, so the pair forms one gesture.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling 100 ms past the long-press timeout lets the long press fire before the finger is
        // lifted.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The up after the long press must add no plain click.
        assertEquals("[long 0]", clicks.toString());
    }
}
