/*
 * Exercises EventLoader against a calendar holding three Berlin events in the week of Monday 4
 * March 2024: a timed event on Tuesday, an all-day event on Wednesday and a weekly series.
 * Requests are queued on the loader and its background thread is started. await then waits until
 * the callbacks, which must run on the main looper, have recorded their names in mDone. The tests
 * check the callback order and the loaded events or day flags.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static com.android.calendar.AppHost.millis;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventLoaderTest {
    private static final String TZ = "Europe/Berlin";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);
    /**
     * Names of the callbacks that have run, in call order.
     */
    private final List<String> mDone = new ArrayList<String>();
    private EventLoader mLoader;
    private int mMonday; // Julian day of Monday 4 March 2024

    @Before
    public void setUp() {
        long cal = AppHost.installCalendar();
        long monday = millis("20240304T000000", TZ);
        mMonday = Time.getJulianDay(monday, TimeZone.getTimeZone(TZ).getOffset(monday) / 1000);
        AppHost.addEvent(cal, "timed", millis("20240305T100000", TZ), millis("20240305T113000", TZ), false);
        // The all-day event is given as UTC midnights, Wednesday to Thursday, which is one day.
        AppHost.addEvent(cal, "allday", millis("20240306T000000", "UTC"), millis("20240307T000000", "UTC"), true);
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, "weekly");
        v.put(Events.DTSTART, millis("20240304T090000", TZ));
        v.put(Events.ALL_DAY, 0);
        v.put(Events.EVENT_TIMEZONE, TZ);
        // Three occurrences: Monday 4, Wednesday 6 and Monday 11 March, each one hour from 9:00.
        v.put(Events.RRULE, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3");
        v.put(Events.DURATION, "P3600S");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, v);
        mLoader = new EventLoader(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadsTheEventsOfADayRange() throws InterruptedException {
        ArrayList<Event> week = new ArrayList<Event>(), april = new ArrayList<Event>();
        boolean[] days = new boolean[7];
        mLoader.startBackgroundThread();
        mLoader.loadEventsInBackgroundNoSkip(7, week, mMonday, done("week"), done("cancelled"));
        // One flag per day for the following week, mMonday + 7 to mMonday + 13. Only Monday 11
        // March, the last weekly occurrence, has an event.
        mLoader.loadEventDaysInBackground(mMonday + 7, 7, days, done("days"));
        // Starts 28 days after the Monday, on 1 April, and covers 30 days with no events, so april
        // stays empty.
        mLoader.loadEventsInBackgroundNoSkip(30, april, mMonday + 28, done("april"), done("cancelled"));
        await(() -> mDone.size() >= 3);

        assertEquals(Arrays.asList("week", "days", "april"), mDone);
        List<String> titles = new ArrayList<String>();
        for (Event e : week) {
            titles.add(e.title + " " + (e.startDay - mMonday) + " " + e.startTime + "-" + e.endTime);
        }
        // The weekly series is Monday and Wednesday 9:00-10:00, then Monday 11 March (COUNT=3).
        assertEquals(Arrays.asList("weekly 0 540-600", "timed 1 600-690", "allday 2 0-1440",
                "weekly 2 540-600"), titles);
        assertEquals(AppHost.CALENDAR_COLOR, week.get(1).color);
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false}, days);
        assertEquals(0, april.size());
    }

    @Test
    public void plainLoadDropsARequestThatANewerOneSupersedes() throws InterruptedException {
        // Both plain loads are queued before the thread starts. The first is expected to be
        // cancelled by the newer one, so only cancelled and then second are recorded.
        mLoader.loadEventsInBackground(1, new ArrayList<Event>(), mMonday, done("first"), done("cancelled"));
        ArrayList<Event> tuesday = new ArrayList<Event>();
        mLoader.loadEventsInBackground(1, tuesday, mMonday + 1, done("second"), done("cancelled"));
        mLoader.startBackgroundThread();
        await(() -> mDone.size() >= 2);

        assertEquals(Arrays.asList("cancelled", "second"), mDone);
        assertEquals("timed", tuesday.get(0).title);
    }

    private Runnable done(final String name) {
        return new Runnable() {
            public void run() {
                // Fails if the callback runs anywhere but the main looper, then records its name.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                mDone.add(name);
            }
        };
    }
}
