/*
 * Checks that JulianDateTime turns millisecond timestamps into UTC date-times, including a leap
 * day and an instant just before the epoch, and that compareDate gives the sign of the held
 * instant against another.
 */
package com.android.calendar.planet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JulianDateTimeTest {

    @Test
    public void timestampsBecomeUtcDateAndTime() {
        // 5 days, 3 hours, 7 minutes and 9000 ms after the epoch gives 1970-01-06 03:07:09.
        long ms = 5 * JulianDateTime.MS_PER_DAY + 3 * JulianDateTime.MS_PER_HOUR
                + 7 * JulianDateTime.MS_PER_MINUTE + 9000;
        assertEquals("1970-01-06 03:07:09", JulianDateTime.fromTimeStamp(ms).toString());
        assertEquals("2024-02-29 12:34:56", JulianDateTime.fromTimeStamp(1709210096000L).toString());
        assertEquals("1969-12-31 23:59:59", JulianDateTime.fromTimeStamp(-1000).toString());
    }

    @Test
    public void compareDateOrdersInstants() {
        JulianDateTime t = JulianDateTime.fromTimeStamp(1709210096000L);
        assertEquals(-1, t.compareDate(1709210096001L));
        assertEquals(0, t.compareDate(1709210096000L));
        assertEquals(1, t.compareDate(1709210096000L - JulianDateTime.MS_PER_DAY));
    }
}
