package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

import standin.CalendarProviderStandIn;

/** Holidays of the chosen countries among the events EventLoader gives. */
@RunWith(RobolectricTestRunner.class)
public class EventLoaderHolidaysTest {
    private static final String TZ = "America/New_York";
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefault);
    }

    @Test
    public void withHolidaysOnNewYearsDayComesFirstAsAHolidayOfTheCountry() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(TZ));
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_DISPLAY_NAME, "home");
        long cal = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
        Time t = new Time(TZ);
        t.parse("20250101T090000");
        long start = t.toMillis(true);
        v.clear();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, "brunch");
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600000);
        v.put(Events.EVENT_TIMEZONE, TZ);
        cr.insert(Events.CONTENT_URI, v);
        int day = Time.getJulianDay(start, TimeZone.getTimeZone(TZ).getOffset(start) / 1000);
        Utils.setHolidayCountries(context, "DEU");
        EventLoader loader = new EventLoader(context);
        loader.startBackgroundThread();

        assertEquals("[brunch]", titles(load(loader, day)));
        Utils.setIncludeHolidays(context, true);
        ArrayList<Event> events = load(loader, day);
        assertEquals("[New Year, brunch]", titles(events));
        Event e = events.get(0);
        assertEquals("DEU true true " + day + " " + day + " 0-1440",
                e.location + " " + e.isHoliday + " " + e.allDay + " " + e.startDay + " " + e.endDay
                        + " " + e.startTime + "-" + e.endTime);
    }

    private static ArrayList<Event> load(EventLoader loader, int day) throws InterruptedException {
        final ArrayList<Event> events = new ArrayList<Event>();
        final boolean[] done = new boolean[1];
        loader.loadEventsInBackgroundNoSkip(1, events, day, new Runnable() {
            public void run() {
                done[0] = true;
            }
        }, null);
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
