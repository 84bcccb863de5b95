package com.android.calendarcommon2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RFC 5545 recurrence rule (RRULE value). FREQ, UNTIL, COUNT, INTERVAL and BYDAY are parsed
 * into fields; every other rule part is kept as written, so toString gives the rule back in its
 * original order with only the changed fields rewritten.
 */
public class EventRecurrence {
    /** Values of freq: the index in FREQS (0 for none). */
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    private static final String[] FREQS = {
        null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"
    };

    /** Days for byday: SU << n, n = 0 (Sunday) .. 6 (Saturday). */
    public static final int SU = 0x010000;
    public static final int FR = SU << 5;
    private static final String DAYS = "SUMOTUWETHFRSA";

    public int freq;
    /** UNTIL as written: "yyyyMMdd" or "yyyyMMddTHHmmss[Z]"; null for none. */
    public String until;
    /** 0 for no COUNT. */
    public int count;
    /** 0 for no INTERVAL (every period). */
    public int interval;
    public int[] byday;
    /** Ordinal of each byday entry ("2MO" = 2, "-1FR" = -1), 0 for every such day. */
    public int[] bydayNum;
    public int bydayCount;
    private LinkedHashMap<String, String> mParts = new LinkedHashMap<String, String>();

    /** Reads a rule such as "FREQ=WEEKLY;UNTIL=20240131T235959Z;BYDAY=MO,WE". */
    public void parse(String rule) {
        // Every field is reset so that a second parse keeps nothing from the previous rule.
        freq = count = interval = bydayCount = 0;
        until = null;
        byday = bydayNum = null;
        mParts.clear();
        for (String part : rule.toUpperCase().split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq), value = part.substring(eq + 1);
            // Each part is kept, parsed or not, so toString can put it back in place. A repeated
            // key keeps its first position and its last value.
            mParts.put(key, value);
            if (key.equals("FREQ")) {
                // Starts at 1 to skip the null entry; an unknown FREQ leaves freq at 0.
                for (int i = 1; i < FREQS.length; i++) {
                    if (FREQS[i].equals(value)) {
                        freq = i;
                    }
                }
            } else if (key.equals("UNTIL")) {
                until = value;
            } else if (key.equals("COUNT")) {
                count = Integer.parseInt(value);
            } else if (key.equals("INTERVAL")) {
                interval = Integer.parseInt(value);
            } else if (key.equals("BYDAY")) {
                String[] days = value.split(",");
                bydayCount = days.length;
                byday = new int[bydayCount];
                bydayNum = new int[bydayCount];
                for (int i = 0; i < bydayCount; i++) {
                    String d = days[i];
                    // n counts the characters before the two-letter day code: "-1FR" gives 2, "MO"
                    // gives 0.
                    int n = d.length() - 2;
                    // Day codes sit at even offsets in DAYS, so half the offset is the weekday:
                    // "FR" is at 10, giving 5 and SU << 5, which is FR.
                    byday[i] = SU << (DAYS.indexOf(d.substring(n)) / 2);
                    // A leading '+' is dropped, so "+2MO" gives 2.
                    bydayNum[i] = n > 0 ? Integer.parseInt(d.substring(d.charAt(0) == '+' ? 1 : 0, n)) : 0;
                }
            }
        }
    }

    /**
     * A null value removes the part, so a field cleared after parsing drops out of the text.
     */
    private static void set(Map<String, String> parts, String key, String value) {
        if (value == null) {
            parts.remove(key);
        } else {
            parts.put(key, value);
        }
    }

    /** The rule text, FREQ first as RFC 5545 asks, then the other parts in their parsed order. */
    @Override
    public String toString() {
        // Works on a copy so that toString leaves mParts as parsed. FREQ is taken out because it
        // is written first.
        LinkedHashMap<String, String> parts = new LinkedHashMap<String, String>(mParts);
        parts.remove("FREQ");
        set(parts, "UNTIL", until);
        set(parts, "COUNT", count > 0 ? Integer.toString(count) : null);
        set(parts, "INTERVAL", interval > 0 ? Integer.toString(interval) : null);
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < bydayCount; i++) {
            // A null bydayNum counts as 0 for every day.
            int num = bydayNum == null ? 0 : bydayNum[i];
            // byday[i] / SU is 1 << n, and its trailing zeros give n; doubled, that is the code's
            // offset in DAYS. FR: 0x200000 / 0x10000 = 32, giving 5 and offset 10.
            int d = 2 * Integer.numberOfTrailingZeros(byday[i] / SU);
            days.append(i > 0 ? "," : "").append(num != 0 ? num : "").append(DAYS, d, d + 2);
        }
        set(parts, "BYDAY", bydayCount > 0 ? days.toString() : null);
        // freq must lie in 0..7, or the FREQS lookup throws.
        StringBuilder sb = new StringBuilder("FREQ=").append(FREQS[freq]);
        for (Map.Entry<String, String> e : parts.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
