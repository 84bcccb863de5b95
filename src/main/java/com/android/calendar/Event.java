package com.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One instance of a calendar event, as the views draw it. Days are Julian days and times are
 * minutes from midnight, both in the app's time zone (all-day events in UTC); the
 * "InTimezone" days are the same in the event's own time zone.
 */
public class Event {

    /**
     * A fixed 24 hours, also on days a daylight-saving change makes shorter or longer.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final String[] PROJECTION = {
            Instances.EVENT_ID,        // 0
            Instances.CALENDAR_ID,     // 1
            Instances.DISPLAY_COLOR,   // 2
            Instances.TITLE,           // 3
            Instances.EVENT_LOCATION,  // 4
            Instances.ALL_DAY,         // 5
            Instances.HAS_ALARM,       // 6
            Instances.RRULE,           // 7
            Instances.BEGIN,           // 8
            Instances.END,             // 9
            Instances.EVENT_TIMEZONE,  // 10
            Instances.DTSTART,         // 11
    };
    /**
     * Earlier start first; on the same start the longer event first, then by title.
     */
    private static final String SORT = Instances.BEGIN + " ASC, " + Instances.END + " DESC, "
            + Instances.TITLE + " ASC";

    public long id;
    public long calendarId;
    public int color;
    public CharSequence title;
    public CharSequence location;
    public boolean allDay;
    public boolean hasAlarm;
    public boolean isRepeating;
    public boolean isHoliday;
    public boolean isAnniversary;
    public int startDay, endDay;
    public int startDayInTimezone, endDayInTimezone;
    public int startTime, endTime;
    public long startMillis, endMillis;
    public String timezone;
    /** Years since the first occurrence, shown in an anniversary's title. */
    private int years;

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /**
     * The title to show: an anniversary's with its years (annivFmt), an event lasting 24 hours
     * or more marked with hour24Fmt, otherwise the plain title.
     */
    public String getTitle(String hour24Fmt, String annivFmt) {
        if (isAnniversary) {
            return getAnniversaryTitle(annivFmt);
        }
        // An all-day event never gets hour24Fmt, however many days it covers.
        if (!allDay && endMillis - startMillis >= DAY_MS) {
            return String.format(hour24Fmt, title);
        }
        return title.toString();
    }

    /** annivFmt gets the title (%1$s) and the years since the first occurrence (%2$d). */
    public String getAnniversaryTitle(String annivFmt) {
        return String.format(annivFmt, title, years);
    }

    /** UTC offset of fromTz minus that of toTz, now, in ms. */
    public static long getTimeOffset(String fromTz, String toTz) {
        long now = System.currentTimeMillis();
        return TimeZone.getTimeZone(fromTz).getOffset(now) - TimeZone.getTimeZone(toTz).getOffset(now);
    }

    /** getTimeOffset as text, e.g. "+2h " or "-5:30h ". */
    public static String getTimeOffsetString(String fromTz, String toTz) {
        long m = getTimeOffset(fromTz, toTz) / 60000;
        long a = Math.abs(m);
        // E.g. an offset of -330 minutes gives "-5:30h ", 120 gives "+2h ".
        return (m < 0 ? "-" : "+") + a / 60 + (a % 60 != 0 ? String.format(":%02d", a % 60) : "") + "h ";
    }

    /** True when both zones are the same or have the same offset now. */
    public static boolean timeZonesEqual(String a, String b) {
        if (a == null || b == null) {
            // Two nulls count as equal, one null as different.
            return a == b;
        }
        // Offsets are compared at this moment only; zones equal now may differ after a
        // daylight-saving change.
        return a.equals(b) || getTimeOffset(a, b) == 0;
    }

    /**
     * Fills events with the instances from the calendar provider that fall on the Julian days
     * startDay .. startDay + days - 1 of the app's time zone.
     */
    static void loadEvents(Context context, ArrayList<Event> events, int startDay, int days) {
        String appTz = Utils.getTimeZone(context, null);
        int lastDay = startDay + days - 1;
        // The provider counts days in its own time zone: one more day each side covers any zone.
        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay - 1);
        ContentUris.appendId(builder, lastDay + 1);
        Cursor c = context.getContentResolver().query(builder.build(), PROJECTION, null, null, SORT);
        if (c == null) {
            return;
        }
        try {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            while (c.moveToNext()) {
                Event e = new Event();
                e.id = c.getLong(0);
                e.calendarId = c.getLong(1);
                e.color = c.getInt(2);
                // A null title becomes "" so getTitle's toString never meets null.
                e.title = c.isNull(3) ? "" : c.getString(3);
                e.location = c.getString(4);
                e.allDay = c.getInt(5) != 0;
                e.hasAlarm = c.getInt(6) != 0;
                String rrule = c.getString(7);
                e.isRepeating = !TextUtils.isEmpty(rrule);
                e.startMillis = c.getLong(8);
                e.endMillis = c.getLong(9);
                // A missing event zone falls back to the app's zone.
                e.timezone = e.allDay ? "UTC" : c.isNull(10) ? appTz : c.getString(10);
                int[] d = span(e.startMillis, e.endMillis, e.allDay ? "UTC" : appTz);
                e.startDay = d[0];
                e.startTime = d[1];
                e.endDay = d[2];
                e.endTime = d[3];
                d = span(e.startMillis, e.endMillis, e.timezone);
                e.startDayInTimezone = d[0];
                e.endDayInTimezone = d[2];
                // An anniversary is an all-day event repeating every year.
                e.isAnniversary = e.allDay && e.isRepeating && rrule.contains("FREQ=YEARLY");
                // rrule is non-null here, as isRepeating requires it non-empty. Years is this
                // instance's UTC year minus that of the first start: a first start 34 years before
                // gives 34.
                if (e.isAnniversary) {
                    utc.setTimeInMillis(e.startMillis);
                    e.years = utc.get(Calendar.YEAR);
                    utc.setTimeInMillis(c.getLong(11));
                    e.years -= utc.get(Calendar.YEAR);
                }
                // Drops what the widened query returned outside the asked days in the app's zone.
                if (e.startDay <= lastDay && e.endDay >= startDay) {
                    events.add(e);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Julian start day, start minute, end day and end minute of start..end in the zone tz. An end
     * at midnight belongs to the day before, as minute 24 * 60.
     */
    private static int[] span(long start, long end, String tz) {
        TimeZone zone = TimeZone.getTimeZone(tz);
        int so = zone.getOffset(start), eo = zone.getOffset(end);
        // getJulianDay takes the offset in seconds, minute() the local time in ms.
        int[] d = {Time.getJulianDay(start, so / 1000), minute(start + so),
                Time.getJulianDay(end, eo / 1000), minute(end + eo)};
        // An event ending at midnight: end day becomes its start day and end minute 1440. d[2] >
        // d[0] keeps a zero-length event at midnight on its own day.
        if (d[3] == 0 && d[2] > d[0]) {
            d[2]--;
            d[3] = 24 * 60;
        }
        return d;
    }

    private static int minute(long local) {
        // Java's % keeps the sign, so times before the epoch are folded up: local -1 min gives
        // minute 1439.
        long m = local % DAY_MS;
        return (int) ((m < 0 ? m + DAY_MS : m) / 60000);
    }
}
