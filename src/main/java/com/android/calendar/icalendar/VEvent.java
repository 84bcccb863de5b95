package com.android.calendar.icalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One VEVENT of an iCalendar file: its properties by name, with their values as written (text
 * still escaped, see IcalendarUtils.uncleanseString), and the times DTSTART/DTEND stand for.
 */
public class VEvent {
    public static final String SUMMARY = "SUMMARY";
    public static final String LOCATION = "LOCATION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ORGANIZER = "ORGANIZER";
    public static final String DTSTART = "DTSTART";
    public static final String DTEND = "DTEND";

    private final HashMap<String, String> mProperties = new HashMap<>();
    /** Property parameters, keyed "NAME;PARAM" (e.g. "DTSTART;TZID"). */
    private final HashMap<String, String> mParameters = new HashMap<>();

    void addProperty(String name, HashMap<String, String> params, String value) {
        // A repeated property keeps its last value. Parameters of earlier occurrences stay unless
        // the later one sets them again.
        mProperties.put(name, value);
        for (String p : params.keySet()) {
            mParameters.put(name + ";" + p, params.get(p));
        }
    }

    /** The value of the property (upper-case name), or null if the event has none. */
    public String getProperty(String name) {
        return mProperties.get(name);
    }

    /**
     * The Olsen zone id a date-time property is written in: "UTC" for a date or a time ending in
     * Z; the zone OlsenDecode's table lists for its TZID (names matched ignoring case) or, for a
     * time ending in a UTC offset ("+hhmm"/"+hh:mm"), the first zone in the table with that offset
     * now; otherwise (floating time, unknown TZID) the device's zone.
     */
    public String getTimeZone(String name) {
        String v = getProperty(name), tzid = mParameters.get(name + ";TZID");
        // Length 8 is a date-only "yyyyMMdd" value.
        if (v.length() == 8 || v.endsWith("Z")) {
            return "UTC";
        }
        String offset = null;
        // Anything beyond the 15 characters of "yyyyMMdd'T'HHmmss" is a UTC offset. "+0130" gives
        // 5400000 ms, formatted "+01:30".
        if (v.length() > 15) {
            int ms = offsetMillis(v.substring(15)), a = Math.abs(ms);
            // A zero offset is formatted "00:00" with no sign, so table offsets must use the same
            // form to match.
            offset = String.format("%s%02d:%02d", ms > 0 ? "+" : ms < 0 ? "-" : "",
                    a / 3600000, a / 60000 % 60);
        }
        for (OlsenDecode.OlsenTZ tz : OlsenDecode.getTable()) {
            // A TZID wins over an offset, and the first matching table entry is used.
            if (tzid != null ? tz.equals(tzid) : tz.offset.equals(offset)) {
                return tz.code;
            }
        }
        return TimeZone.getDefault().getID();
    }

    /**
     * The instant (ms) of a DTSTART/DTEND-style property: a date (yyyyMMdd) is its UTC midnight,
     * a time (yyyyMMdd'T'HHmmss) is read in getTimeZone's zone, or by its trailing UTC offset.
     */
    public long getTime(String name) throws ParseException {
        String v = getProperty(name);
        // Offset times are parsed as UTC and then shifted by the offset.
        boolean offset = v.length() > 15 && !v.endsWith("Z");
        SimpleDateFormat f = new SimpleDateFormat(v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss",
                Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(offset ? "UTC" : getTimeZone(name)));
        // parse reads only the pattern's length, so a trailing "Z" or offset is ignored here.
        long t = f.parse(v).getTime();
        // 09:00 with "+0130" is parsed as 09:00 UTC; minus 5400000 ms gives 07:30 UTC.
        return offset ? t - offsetMillis(v.substring(15)) : t;
    }

    /** "+hhmm" or "+hh:mm" (or "-") as milliseconds east of UTC. */
    private static int offsetMillis(String s) {
        String d = s.replace(":", "");
        // Hours and minutes sit at fixed positions once ':' is removed. "-05:00" becomes "-0500",
        // 300 minutes, so -18000000.
        int m = Integer.parseInt(d.substring(1, 3)) * 60 + Integer.parseInt(d.substring(3, 5));
        return (d.charAt(0) == '-' ? -m : m) * 60000;
    }
}
