/*
 * Checks the recurrence and duration parsers. EventRecurrence must write each parsed RRULE back
 * unchanged and must let fields be edited before writing. Duration must turn RFC 5545 durations
 * into milliseconds and reject free text with IllegalArgumentException.
 */
package com.android.calendarcommon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.calendar.event.CreateEventView;

import org.junit.Test;

/** RRULE and DURATION values as the app reads and writes them. */
public class EventRecurrenceTest {

    @Test
    public void parsesAndWritesBackRules() {
        String[] rules = {"FREQ=DAILY;COUNT=10", "FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR,2MO",
                "FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=21", "FREQ=WEEKLY;UNTIL=20240131T235959Z;WKST=SU;BYDAY=MO"};
        EventRecurrence er = new EventRecurrence();
        for (String rule : rules) {
            er.parse(rule);
            assertEquals(rule, er.toString());
        }
        assertEquals(EventRecurrence.WEEKLY, er.freq);
        // The last rule's only BYDAY is Monday, which erDayToOurs maps to 2.
        assertEquals(2, CreateEventView.erDayToOurs(er.byday[0]));
        // What CopyEventHelper does to a weekly rule moved two days on
        er.until = "20240202T235959Z";
        // Replaces BYDAY with the single day whose bit getDayBit gives for Wednesday, keeping
        // UNTIL and WKST as they were.
        CreateEventView.fillInRepeatDays(er, CreateEventView.getDayBit(java.util.Calendar.WEDNESDAY));
        assertEquals("FREQ=WEEKLY;UNTIL=20240202T235959Z;WKST=SU;BYDAY=WE", er.toString());
        er.parse("FREQ=MONTHLY;BYDAY=-1FR");
        assertEquals(-1, er.bydayNum[0]);
        assertEquals(EventRecurrence.FR, er.byday[0]);
        er.count = 3;
        er.until = null;
        // COUNT is written after BYDAY, and an until of null is left out of the text.
        assertEquals("FREQ=MONTHLY;BYDAY=-1FR;COUNT=3", er.toString());
    }

    @Test
    public void durations() {
        String[] texts = {"PT1H30M", "P1D", "P3600S", "-P1W", "P1DT2H"};
        // For example, PT1H30M is 90 × 60000 = 5400000 ms and P1DT2H is 26 × 3600000 = 93600000
        // ms.
        long[] millis = {5400000L, 86400000L, 3600000L, -604800000L, 93600000L};
        Duration d = new Duration();
        for (int i = 0; i < texts.length; i++) {
            d.parse(texts[i]);
            assertEquals(texts[i], millis[i], d.getMillis());
        }
        try {
            d.parse("1 hour");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
