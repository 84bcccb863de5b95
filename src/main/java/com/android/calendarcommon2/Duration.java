package com.android.calendarcommon2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 5545 duration (DURATION value) such as "PT1H30M", "P1D" or "P2W". The "T" before the
 * time part is optional here, since calendar providers store durations like "P3600S".
 */
public class Duration {
    private static final Pattern DUR = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
    /**
     * Milliseconds per unit, matched by index to capture groups 2 to 6: week, day, hour, minute,
     * second. "PT1H30M" gives 3600000 + 30 * 60000 = 5400000.
     */
    private static final long[] UNIT = {604800000L, 86400000L, 3600000L, 60000L, 1000L};
    private long mMillis;

    /** Throws IllegalArgumentException for text that is not a duration. */
    public void parse(String text) {
        Matcher m = DUR.matcher(text.trim().toUpperCase());
        boolean any = false;
        long millis = 0;
        // If the text does not match as a whole, the loop never runs, any stays false and parse
        // throws.
        for (int i = 0; i < UNIT.length && m.matches(); i++) {
            if (m.group(i + 2) != null) {
                millis += Long.parseLong(m.group(i + 2)) * UNIT[i];
                any = true;
            }
        }
        // "P" or "PT" alone matches but names no unit, so it is rejected too.
        if (!any) {
            throw new IllegalArgumentException("Bad duration: " + text);
        }
        mMillis = millis;
        // The sign is applied after summing: "-P1D" gives -86400000.
        if ("-".equals(m.group(1))) {
            mMillis = -mMillis;
        }
    }

    public long getMillis() {
        return mMillis;
    }
}
