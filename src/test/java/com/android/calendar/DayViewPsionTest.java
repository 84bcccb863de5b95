package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static com.android.calendar.AppHost.millis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.KeyEvent;
import android.widget.ViewSwitcher;

import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The day view on a day of the calendar stand-in: hours, keys, part switch, day swipe, copy. */
@RunWith(RobolectricTestRunner.class)
public class DayViewPsionTest {
    private static final String TZ = "Europe/Berlin";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);
    private ContentResolver mResolver;
    private ViewSwitcher mSwitcher;
    private DayViewPsion mDay;

    @Before
    public void setUp() throws Exception {
        long cal = AppHost.installCalendar();
        final Activity a = AppHost.host();
        mResolver = a.getContentResolver();
        // The all-day event spans two UTC midnights, since addEvent stores all-day events in UTC.
        AppHost.addEvent(cal, "Holiday", millis("20240305T000000", "UTC"), millis("20240306T000000", "UTC"), true);
        AppHost.addEvent(cal, "Breakfast", millis("20240305T073000", TZ), millis("20240305T080000", TZ), false);
        AppHost.addEvent(cal, "Meeting", millis("20240305T100000", TZ), millis("20240305T110000", TZ), false);
        AppHost.addEvent(cal, "Late call", millis("20240305T200000", TZ), millis("20240305T210000", TZ), false);
        final EventLoader loader = new EventLoader(a);
        loader.startBackgroundThread();
        final CalendarController controller = CalendarController.getInstance(a);
        // 09:00 Berlin on the shown day; because that day is not today, the cursor starts on part
        // 1's first hour.
        final long time = millis("20240305T090000", TZ);
        mSwitcher = new ViewSwitcher(a);
        // The factory makes the switcher's child views; the day swipe below shows a DayViewPsion
        // other than mDay, set to the day before.
        mSwitcher.setFactory(() -> new DayViewPsion(a, time, controller, mSwitcher, loader, TZ, null, 100));
        a.setContentView(mSwitcher);
        mDay = (DayViewPsion) mSwitcher.getCurrentView();
        mDay.setDay(time);
        // The events load on the loader's thread; a next-event time zone on part 2 marks that load
        // as done.
        await(() -> mDay.part2.getNextEventTimezone() != null);
    }

    @Test
    public void showsEventsInTheirHoursAndMovesTheCursorWithKeys() {
        // Not today: the cursor starts on part 1's first hour, 05:00.
        assertEquals(5, mDay.part1.getCursorHour());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        assertEquals(7, mDay.part1.getCursorHour());
        assertEquals("Breakfast", mDay.part1.getCursorEvent().title);
        key(KeyEvent.KEYCODE_DPAD_UP, 3);
        // Three up from 07:00 passes 06:00 and 05:00 and lands on row -1, the all-day row holding
        // Holiday.
        assertEquals(-1, mDay.part1.getCursorHour());
        assertEquals("Holiday", mDay.part1.getCursorEvent().title);
        // Past the top the cursor stays; 20:00 is part 2's, part 1 stops at 13:00.
        key(KeyEvent.KEYCODE_DPAD_UP, 1);
        assertEquals("Holiday", mDay.part1.getCursorEvent().title);
        // Asked for 20:00, part 1 clamps the cursor to its last hour, 13, where no event is.
        mDay.part1.setCursor(20, 0, false);
        assertEquals(13, mDay.part1.getCursorHour());
        assertNull(mDay.part1.getCursorEvent());
        mDay.selectSide(R.id.side2, 20);
        assertEquals("Late call", mDay.part2.getCursorEvent().title);
        // Left from part 2 goes to the same row of part 1 (20 - 14 + 5); left again is the day before.
        key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals(11, mDay.part1.getCursorHour());
        // Part 2 loses its cursor (-1) once part 1 takes it.
        assertEquals(-1, mDay.part2.getCursorHour());
        key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        DayViewPsion before = (DayViewPsion) mSwitcher.getCurrentView();
        // The day before is shown at noon, with the cursor on part 2 at 11 - 5 + 14 = 20.
        assertEquals(millis("20240304T120000", TZ), before.getTime());
        assertSame(before.part2, before.side);
        assertEquals(11 - 5 + 14, before.part2.getCursorHour());
    }

    @Test
    public void copiedEventIsPastedAtTheCursorHour() throws Exception {
        // Five down from 05:00 reaches 10:00, the Meeting's hour.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 5);
        assertEquals("Meeting", mDay.part1.getCursorEvent().title);
        mDay.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
                KeyEvent.META_CTRL_ON));
        // Two more down reaches 12:00, where Ctrl-V inserts a copy of the copied Meeting.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        mDay.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0,
                KeyEvent.META_CTRL_ON));
        await(() -> meetings().size() == 2);
        assertEquals(millis("20240305T120000", TZ), (long) meetings().get(1));
    }

    /** The loaded day set again at another hour keeps its events. */
    @Test
    public void theLoadedDaySetAgainKeepsItsEvents() throws Exception {
        // Same day at 08:00: the wait ends only if part 2 gets its events again.
        mDay.setDay(millis("20240305T080000", TZ));
        await(() -> mDay.part2.getNextEventTimezone() != null);
    }

    private List<Long> meetings() {
        List<Long> starts = new ArrayList<Long>();
        try (Cursor c = mResolver.query(Events.CONTENT_URI, new String[] {Events.DTSTART},
                Events.TITLE + "=?", new String[] {"Meeting"}, Events.DTSTART)) {
            while (c.moveToNext()) {
                starts.add(c.getLong(0));
            }
        }
        return starts;
    }

    private void key(int code, int times) {
        for (int i = 0; i < times; i++) {
            // Down and then up, as a key press sends them.
            mDay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            mDay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
