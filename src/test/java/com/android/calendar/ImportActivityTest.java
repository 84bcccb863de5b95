/*
 * Tests reading an .ics file and importing it. The sample text is parsed into a VCalendar and
 * turned into a new-event Intent. ImportActivity, launched on a file Uri, must write the events to
 * the first visible calendar, and a file that is not iCalendar must give an error toast and insert
 * nothing. Each test writes its text to a temporary file, and setUp registers the calendar
 * provider class so resolver calls to the calendar authority reach it.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.calendar.icalendar.IcalendarUtils;
import com.android.calendar.icalendar.VCalendar;
import com.android.calendar.icalendar.VEvent;
import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import standin.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /** Two events: folded, escaped text and a Berlin TZID (with a VALARM inside); an all-day one. */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
            + "BEGIN:VEVENT\r\nSUMMARY:Team meeting\\, weekly plan\r\n"
            + "  for Q1\r\nDESCRIPTION:Room 2\\;\\nbring notes\\\\slides\r\n"
            + "DTSTART;TZID=\"europe/berlin\":20240115T100000\r\n"
            + "DTEND;TZID=Europe/Berlin:20240115T113000\r\n"
            + "BEGIN:VALARM\r\nDESCRIPTION:Reminder\r\nEND:VALARM\r\nEND:VEVENT\r\n"
            + "BEGIN:VEVENT\r\nSUMMARY:Holiday\r\nLOCATION:Rome\r\n"
            + "DTSTART;VALUE=DATE:20240120\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    /**
     * This is 10:00 in Berlin, which is one hour ahead of UTC in January.
     */
    private static final long START = 1705309200000L; // 2024-01-15 09:00 UTC
    private static final long DAY20 = 1705708800000L; // 2024-01-20 00:00 UTC

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri file(String text) throws IOException {
        File f = File.createTempFile("cal", ".ics");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return Uri.fromFile(f);
    }

    private ImportActivity runImport(Uri uri) {
        // Only create() is run, so the import and the call to finish are expected to happen during
        // onCreate.
        return Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW).setData(uri)).create().get();
    }

    @Test
    public void readsEventsAndBuildsNewEventIntent() throws Exception {
        VCalendar cal = IcalendarUtils.readCalendarFromFile(RuntimeEnvironment.getApplication(), file(ICS));
        assertEquals(2, cal.getAllEvents().size());
        VEvent first = cal.getAllEvents().getFirst();
        // The alarm's own DESCRIPTION must not replace the event's. uncleanseString turns the
        // escaped form back into text with a semicolon, a newline and a backslash.
        assertEquals("Room 2;\nbring notes\\slides",
                IcalendarUtils.uncleanseString(first.getProperty(VEvent.DESCRIPTION)));
        assertEquals("Rome", cal.getAllEvents().getLast().getProperty(VEvent.LOCATION));

        Intent i = ImportActivity.getIntentFromICal(cal);
        // Start 10:00 and end 11:30 Berlin time give START and START plus 90 minutes. The zone
        // comes out as Europe/Berlin even though DTSTART names it in quotes and lower case.
        assertEquals("Team meeting, weekly plan for Q1", i.getStringExtra(Events.TITLE));
        assertEquals(START, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(START + 90 * 60000, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Europe/Berlin", i.getStringExtra(Events.EVENT_TIMEZONE));
    }

    @Test
    public void importsAllEventsIntoFirstVisibleCalendar() throws Exception {
        ContentValues cal = new ContentValues();
        // The first calendar is hidden and the second visible. The same ContentValues is reused
        // with VISIBLE overwritten, and the events must carry the visible row's id.
        cal.put(Calendars.VISIBLE, 0);
        mResolver.insert(Calendars.CONTENT_URI, cal);
        cal.put(Calendars.VISIBLE, 1);
        long id = Long.parseLong(mResolver.insert(Calendars.CONTENT_URI, cal).getLastPathSegment());

        assertTrue(runImport(file(ICS)).isFinishing());
        // Rows come ordered by _ID, so the meeting is first and the holiday second.
        try (Cursor c = mResolver.query(Events.CONTENT_URI, new String[] {Events.CALENDAR_ID,
                Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_TIMEZONE},
                null, null, Events._ID)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(0));
            assertEquals(START, c.getLong(2));
            c.moveToNext();
            assertEquals("Holiday", c.getString(1));
            // The holiday has no DTEND, so its end is expected one day (86400000 ms) after its UTC
            // midnight start, and it is stored as all-day in UTC.
            assertEquals(DAY20 + 86400000L, c.getLong(3));
            assertEquals(1, c.getInt(4));
            assertEquals("UTC", c.getString(5));
        }
    }

    @Test
    public void fileThatIsNotICalendarGivesImportError() throws Exception {
        // Text with no VCALENDAR block.
        ImportActivity a = runImport(file("just some notes\nnothing: here\n"));
        assertEquals(a.getString(R.string.cal_import_error_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        try (Cursor c = mResolver.query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
