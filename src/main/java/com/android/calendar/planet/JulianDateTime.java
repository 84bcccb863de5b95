package com.android.calendar.planet;

/**
 * A UTC instant held as a Julian day number plus milliseconds into that day, with the time-unit
 * constants the calendar code uses for day and hour arithmetic.
 */
public class JulianDateTime {
    public static final long MS_PER_MINUTE = 60000L;
    public static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
    /**
     * 86400000 ms.
     */
    public static final long MS_PER_DAY = 24 * MS_PER_HOUR;
    /** Julian day number of 1970-01-01, the day of timestamp 0. */
    private static final long EPOCH_JULIAN_DAY = 2440588L;

    private final long mJulianDay;
    private final long mMsOfDay;

    private JulianDateTime(long julianDay, long msOfDay) {
        mJulianDay = julianDay;
        mMsOfDay = msOfDay;
    }

    /** Splits a millisecond timestamp (UTC) into Julian day and time of day; floors before 1970. */
    public static JulianDateTime fromTimeStamp(long ms) {
        long days = ms / MS_PER_DAY;
        // Java division truncates towards zero. Stepping back one day keeps the ms of day within
        // [0, MS_PER_DAY): ms = -1 gives Julian day 2440587 and 86399999 ms.
        if (ms % MS_PER_DAY < 0) days--;
        return new JulianDateTime(EPOCH_JULIAN_DAY + days, ms - days * MS_PER_DAY);
    }

    /** Compares this instant with the timestamp ms: -1 earlier, 0 same, 1 later. */
    public int compareDate(long ms) {
        // Turns day and time back into a timestamp, so an instant from fromTimeStamp(t) compares
        // equal to t.
        long mine = (mJulianDay - EPOCH_JULIAN_DAY) * MS_PER_DAY + mMsOfDay;
        return mine < ms ? -1 : (mine == ms ? 0 : 1);
    }

    /** The Gregorian date and time in UTC, "yyyy-MM-dd HH:mm:ss". */
    @Override
    public String toString() {
        // Fliegel and Van Flandern's Julian day to Gregorian date conversion.
        long l = mJulianDay + 68569, n = 4 * l / 146097;
        l -= (146097 * n + 3) / 4;
        long i = 4000 * (l + 1) / 1461001;
        l = l - 1461 * i / 4 + 31;
        long j = 80 * l / 2447, day = l - 2447 * j / 80;
        l = j / 11;
        long month = j + 2 - 12 * l, year = 100 * (n - 49) + i + l;
        // Milliseconds are dropped, not rounded.
        long s = mMsOfDay / 1000;
        return String.format(java.util.Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, s / 3600, s / 60 % 60, s % 60);
    }
}
