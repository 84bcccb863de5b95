package com.android.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.widget.Toast;

import com.android.calendar.icalendar.IcalendarUtils;
import com.android.calendar.icalendar.VCalendar;
import com.android.calendar.icalendar.VEvent;
import com.android.calendar.planet.JulianDateTime;
import com.pripla.gemagenda.R;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * Imports the events of the iCalendar file given as intent data into the first visible calendar,
 * then closes (no UI of its own). Also turns a file's first event into a new-event intent.
 */
public class ImportActivity extends Activity {
    private static final String TAG = "ImportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LinkedList<VEvent> events = IcalendarUtils.readCalendarFromFile(this,
                    getIntent().getData()).getAllEvents();
            // A file with no event list goes to the error toast and nothing is inserted.
            if (events == null) throw new ParseException("no events", 0);
            // Every event is converted before any insert, so one bad event stops the whole import.
            ContentValues[] rows = new ContentValues[events.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = getValues(events.get(i));
            }
            // The visible calendar with the lowest _ID is used.
            try (Cursor c = getContentResolver().query(Calendars.CONTENT_URI,
                    new String[] {Calendars._ID}, Calendars.VISIBLE + "=?", new String[] {"1"},
                    Calendars._ID)) {
                // Without a visible calendar, nothing is inserted and the error toast shows.
                if (c == null || !c.moveToFirst()) throw new IllegalStateException("no calendar");
                for (ContentValues v : rows) {
                    v.put(Events.CALENDAR_ID, c.getLong(0));
                }
            }
            getContentResolver().bulkInsert(Events.CONTENT_URI, rows);
        } catch (Exception e) {
            Log.d(TAG, "Threw " + e + " importing " + getIntent().getData());
            Toast.makeText(this, R.string.cal_import_error_msg, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * The ACTION_INSERT intent for the calendar's first event, with extras Events.TITLE,
     * EVENT_LOCATION, DESCRIPTION (unescaped), EXTRA_EVENT_BEGIN_TIME, EXTRA_EVENT_END_TIME (ms),
     * EXTRA_EVENT_ALL_DAY and Events.EVENT_TIMEZONE. All-day times are UTC midnights, zone "UTC".
     */
    public static Intent getIntentFromICal(VCalendar cal) throws ParseException {
        // Only the first event is used; an empty list throws NoSuchElementException.
        ContentValues v = getValues(cal.getAllEvents().getFirst());
        return new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
                .putExtra(Events.TITLE, v.getAsString(Events.TITLE))
                .putExtra(Events.EVENT_LOCATION, v.getAsString(Events.EVENT_LOCATION))
                .putExtra(Events.DESCRIPTION, v.getAsString(Events.DESCRIPTION))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) v.getAsLong(Events.DTSTART))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) v.getAsLong(Events.DTEND))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, v.getAsInteger(Events.ALL_DAY) == 1)
                .putExtra(Events.EVENT_TIMEZONE, v.getAsString(Events.EVENT_TIMEZONE));
    }

    /**
     * An event's Events columns. Without DTEND it ends when it starts, or a day later for a date
     * (RFC 5545 3.6.1); a DTSTART written as a date makes it all-day.
     */
    private static ContentValues getValues(VEvent e) throws ParseException {
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, IcalendarUtils.uncleanseString(e.getProperty(VEvent.SUMMARY)));
        v.put(Events.EVENT_LOCATION, IcalendarUtils.uncleanseString(e.getProperty(VEvent.LOCATION)));
        v.put(Events.DESCRIPTION, IcalendarUtils.uncleanseString(e.getProperty(VEvent.DESCRIPTION)));
        // A DATE value has 8 characters (YYYYMMDD); a DATE-TIME is longer.
        boolean allDay = e.getProperty(VEvent.DTSTART).length() == 8;
        long start = e.getTime(VEvent.DTSTART);
        v.put(Events.DTSTART, start);
        // An all-day event without DTEND gets start + MS_PER_DAY, so it covers one day; a timed
        // one gets zero length.
        v.put(Events.DTEND, e.getProperty(VEvent.DTEND) != null ? e.getTime(VEvent.DTEND)
                : start + (allDay ? JulianDateTime.MS_PER_DAY : 0));
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, e.getTimeZone(VEvent.DTSTART));
        return v;
    }
}
