package com.android.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import standin.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventLoaderTest {
    private static final String TZ = "Europe/Berlin";
    private final TimeZone mDefault = TimeZone.getDefault();
    private final List<String> mDone = new ArrayList<String>();
    private EventLoader mLoader;
    private int mMonday; // Julian day of Monday 4 March 2024

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone(TZ));
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_COLOR, 0xff00ff00);
        long cal = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
        long monday = millis("20240304T000000", TZ);
        mMonday = Time.getJulianDay(monday, TimeZone.getTimeZone(TZ).getOffset(monday) / 1000);
        insert(cr, cal, "timed", millis("20240305T100000", TZ), millis("20240305T113000", TZ), null, false);
        insert(cr, cal, "allday", millis("20240306T000000", "UTC"), millis("20240307T000000", "UTC"), null, true);
        insert(cr, cal, "weekly", millis("20240304T090000", TZ), 0, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3", false);
        mLoader = new EventLoader(context);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefault);
    }

    @Test
    public void loadsTheEventsOfADayRange() throws InterruptedException {
        ArrayList<Event> week = new ArrayList<Event>(), april = new ArrayList<Event>();
        boolean[] days = new boolean[7];
        mLoader.startBackgroundThread();
        mLoader.loadEventsInBackgroundNoSkip(7, week, mMonday, done("week"), done("cancelled"));
        mLoader.loadEventDaysInBackground(mMonday + 7, 7, days, done("days"));
        mLoader.loadEventsInBackgroundNoSkip(30, april, mMonday + 28, done("april"), done("cancelled"));
        waitFor(3);

        assertEquals(Arrays.asList("week", "days", "april"), mDone);
        List<String> titles = new ArrayList<String>();
        for (Event e : week) {
            titles.add(e.title + " " + (e.startDay - mMonday) + " " + e.startTime + "-" + e.endTime);
        }
        // The weekly series is Monday and Wednesday 9:00-10:00, then Monday 11 March (COUNT=3).
        assertEquals(Arrays.asList("weekly 0 540-600", "timed 1 600-690", "allday 2 0-1440",
                "weekly 2 540-600"), titles);
        assertEquals(0xff00ff00, week.get(1).color);
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false}, days);
        assertEquals(0, april.size());
    }

    @Test
    public void plainLoadDropsARequestThatANewerOneSupersedes() throws InterruptedException {
        mLoader.loadEventsInBackground(1, new ArrayList<Event>(), mMonday, done("first"), done("cancelled"));
        ArrayList<Event> tuesday = new ArrayList<Event>();
        mLoader.loadEventsInBackground(1, tuesday, mMonday + 1, done("second"), done("cancelled"));
        mLoader.startBackgroundThread();
        waitFor(2);

        assertEquals(Arrays.asList("cancelled", "second"), mDone);
        assertEquals("timed", tuesday.get(0).title);
    }

    private Runnable done(final String name) {
        return new Runnable() {
            public void run() {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                mDone.add(name);
            }
        };
    }

    private void waitFor(int callbacks) throws InterruptedException {
        for (int i = 0; i < 500 && mDone.size() < callbacks; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long millis(String when, String tz) {
        Time t = new Time(tz);
        t.parse(when);
        return t.toMillis(true);
    }

    private static void insert(ContentResolver cr, long cal, String title, long start, long end,
            String rrule, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TZ);
        if (rrule == null) {
            v.put(Events.DTEND, end);
        } else {
            v.put(Events.RRULE, rrule);
            v.put(Events.DURATION, "P3600S");
        }
        cr.insert(Events.CONTENT_URI, v);
    }
}
