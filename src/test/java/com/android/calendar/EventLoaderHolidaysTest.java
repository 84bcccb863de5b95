/*
 * Checks that EventLoader adds a chosen country's holiday only once holidays are switched on, and
 * where it places that holiday. A calendar with one morning event on 1 January 2025 is loaded for
 * that day twice, before and after the switch. The load helper waits on the loader's background
 * thread through a completion flag.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static com.android.calendar.AppHost.millis;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Time;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

/** Holidays of the chosen countries among the events EventLoader gives. */
@RunWith(RobolectricTestRunner.class)
public class EventLoaderHolidaysTest {
    private static final String TZ = "America/New_York";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);

    @Test
    public void withHolidaysOnNewYearsDayComesFirstAsAHolidayOfTheCountry() throws Exception {
        long cal = AppHost.installCalendar();
        Context context = RuntimeEnvironment.getApplication();
        long start = millis("20250101T090000", TZ);
        AppHost.addEvent(cal, "brunch", start, start + 3600000, false);
        // Julian day of the start in New York. getOffset gives milliseconds and getJulianDay takes
        // seconds, hence the division by 1000.
        int day = Time.getJulianDay(start, TimeZone.getTimeZone(TZ).getOffset(start) / 1000);
        Utils.setHolidayCountries(context, "DEU");
        EventLoader loader = new EventLoader(context);
        loader.startBackgroundThread();

        assertEquals("[brunch]", titles(load(loader, day)));
        Utils.setIncludeHolidays(context, true);
        ArrayList<Event> events = load(loader, day);
        assertEquals("[New Year, brunch]", titles(events));
        Event e = events.get(0);
        // The holiday is expected to be all-day on that single day, with the country code as its
        // location. Its times run from 0 to 1440 minutes, which is midnight to midnight.
        assertEquals("DEU true true " + day + " " + day + " 0-1440",
                e.location + " " + e.isHoliday + " " + e.allDay + " " + e.startDay + " " + e.endDay
                        + " " + e.startTime + "-" + e.endTime);
    }

    private static ArrayList<Event> load(EventLoader loader, int day) throws InterruptedException {
        final ArrayList<Event> events = new ArrayList<Event>();
        final boolean[] done = new boolean[1];
        // Loads one day into a fresh list. The runnable sets done, await polls until it is true,
        // and no cancel callback is given.
        loader.loadEventsInBackgroundNoSkip(1, events, day, new Runnable() {
            public void run() {
                done[0] = true;
            }
        }, null);
        await(() -> done[0]);
        return events;
    }

    private static String titles(ArrayList<Event> events) {
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        for (Event e : events) {
            titles.add(e.title);
        }
        return titles.toString();
    }
}
