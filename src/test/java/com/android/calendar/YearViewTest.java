/*
 * Shows a year view for June 2024 with one event on 5 March and checks that the March month view
 * marks that day. It then taps March and checks the single go-to request caught by a handler
 * registered with the controller. Finally it steps to 2025 and checks that March's marks are all
 * clear.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static com.android.calendar.AppHost.millis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pripla.gemagenda.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The classic year view on the calendar stand-in: event days marked, a tapped month opened. */
@RunWith(RobolectricTestRunner.class)
public class YearViewTest {
    private static final String TZ = "Europe/Berlin";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);

    @Test
    public void marksEventDaysAndTapOnAMonthGoesToItsMonthView() throws Exception {
        long cal = AppHost.installCalendar();
        final Activity a = AppHost.host();
        AppHost.addEvent(cal, "Meeting", millis("20240305T100000", TZ), millis("20240305T110000", TZ), false);

        final EventLoader loader = new EventLoader(a);
        loader.startBackgroundThread();
        final CalendarController controller = CalendarController.getInstance(a);
        final ArrayList<CalendarController.EventInfo> goTos = new ArrayList<>();
        controller.registerEventHandler(0, new CalendarController.EventHandler() {
            public long getSupportedEventTypes() {
                // Only requests whose types are in this mask reach handleEvent; the tap's go-to
                // request is caught here.
                return 32L;
            }

            public void handleEvent(CalendarController.EventInfo e) {
                goTos.add(e);
            }

            public void eventsChanged() {
            }
        });
        final long time = millis("20240610T090000", TZ);
        final ViewSwitcher switcher = new ViewSwitcher(a);
        switcher.setFactory(() -> new YearView(a, time, controller, switcher, loader, TZ, null));
        a.setContentView(switcher);
        YearView year = (YearView) switcher.getCurrentView();
        // Id 12 finds the month view checked below as March.
        final SimpleMonthView march = (SimpleMonthView) year.findViewById(12);
        await(() -> march.mEventDays != null);
        // mEventDays is indexed from 0 by day of the month: index 4 is 5 March, with the meeting,
        // and index 5 is 6 March, without one.
        assertTrue(march.mEventDays[4]);
        assertFalse(march.mEventDays[5]);

        int[] at = new int[2];
        march.getLocationOnScreen(at);
        // The tap point is the centre of March's view in screen coordinates.
        float x = at[0] + march.getWidth() / 2f, y = at[1] + march.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        year.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Exactly one go-to request: view type 4 on 1 March 2024, where month 2 is March because
        // months count from 0.
        assertEquals(1, goTos.size());
        assertEquals(4, goTos.get(0).viewType);
        assertEquals(2024, goTos.get(0).startTime.year);
        assertEquals(2, goTos.get(0).startTime.month);
        assertEquals(1, goTos.get(0).startTime.monthDay);

        // Next year: the same month views show 2025, where March has no events.
        year.findViewById(R.id.right).performClick();
        // The right button moved the year header to 2025.
        assertEquals("2025", ((TextView) year.findViewById(R.id.year)).getText().toString());
        // The same March view now covers March 2025, which has no events, so every day must be
        // unmarked.
        await(() -> march.mEventDays != null);
        for (boolean day : march.mEventDays) {
            assertFalse(day);
        }
    }
}
