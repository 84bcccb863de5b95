/*
 * Checks OlsenDecode's two ways of giving a zone's offset. getTimeOffset looks a code up in a
 * fixed table, ignoring case, and gives +00:00 for an unknown or null code. getTable builds its
 * entries from the system's current offsets and hands back the same array on a second call.
 */
package com.android.calendar.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlsenDecodeTest {

    @Test
    public void getTimeOffsetReadsTheFixedTableIgnoringCase() {
        assertEquals("+01:00", OlsenDecode.getTimeOffset("europe/LONDON"));
        assertEquals("-09:30", OlsenDecode.getTimeOffset("Pacific/Marquesas"));
        assertEquals("+00:00", OlsenDecode.getTimeOffset("Mars/Olympus"));
        assertEquals("+00:00", OlsenDecode.getTimeOffset(null));
    }

    @Test
    public void getTableHoldsTodaysSystemOffsetsAndIsCachedForTheDay() {
        OlsenDecode.OlsenTZ[] table = OlsenDecode.getTable();
        assertEquals("+05:45", offset(table, "Asia/Kathmandu"));
        assertEquals("-09:30", offset(table, "Pacific/Marquesas"));
        assertEquals("-12:00", offset(table, "Etc/GMT+12"));
        // UTC's entry carries no sign, unlike the +00:00 that getTimeOffset gives for codes it
        // does not know.
        assertEquals("00:00", offset(table, "UTC"));
        assertSame(table, OlsenDecode.getTable());
    }

    /**
     * Relies on OlsenTZ.equals accepting a plain code string, and gives null when no entry
     * matches.
     */
    private static String offset(OlsenDecode.OlsenTZ[] table, String code) {
        for (OlsenDecode.OlsenTZ tz : table) {
            if (tz.equals(code)) return tz.offset;
        }
        return null;
    }
}
