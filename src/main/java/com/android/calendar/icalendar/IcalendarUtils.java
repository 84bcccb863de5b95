package com.android.calendar.icalendar;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Reads iCalendar files (RFC 5545; vCalendar 1.0 .vcs files as far as the same syntax goes) and
 * unescapes their text values.
 */
public class IcalendarUtils {
    private static final String TAG = "IcalendarUtils";

    /**
     * Reads the file or content Uri. Folded lines are unfolded; each VEVENT directly inside a
     * VCALENDAR becomes a VEvent (properties of components nested in it, such as VALARM, are
     * skipped). A file that cannot be read gives a VCalendar without events.
     */
    public static VCalendar readCalendarFromFile(Context context, Uri uri) {
        VCalendar cal = new VCalendar();
        StringBuilder text = new StringBuilder();
        // The file is read as UTF-8. readLine drops the line endings, so each line is rebuilt with
        // '\n' and a CRLF file unfolds the same way.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                context.getContentResolver().openInputStream(uri), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.d(TAG, "Threw " + e + " reading " + uri);
            // A missing file or a failed read gives an empty calendar, not an exception.
            return cal;
        }
        LinkedList<String> components = new LinkedList<>();
        VEvent event = null;
        // Unfolding runs on the whole text before splitting: a break followed by a space or a tab
        // joins the two lines.
        for (String line : text.toString().replace("\n ", "").replace("\n\t", "").split("\n")) {
            // Split "NAME;PARAM=x;PARAM="y:z":value" at ';' and the first ':' outside quotes.
            LinkedList<String> parts = new LinkedList<>();
            boolean quoted = false;
            int from = 0, colon = -1;
            // Stops at the first unquoted colon, so colons inside the value (such as "mailto:")
            // stay in the value.
            for (int i = 0; i < line.length() && colon < 0; i++) {
                char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ';' || c == ':')) {
                    parts.add(line.substring(from, i));
                    from = i + 1;
                    if (c == ':') colon = i;
                }
            }
            // Lines with no unquoted colon, blank ones included, are skipped.
            if (colon < 0) continue;
            String name = parts.removeFirst().trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                value = value.trim().toUpperCase(Locale.US);
                // Only a VEVENT whose parent is VCALENDAR creates an event. A VEVENT anywhere else
                // is still pushed, to keep the nesting.
                if (value.equals("VEVENT") && "VCALENDAR".equals(components.peek())) {
                    event = new VEvent();
                    if (cal.mEvents == null) cal.mEvents = new LinkedList<>();
                    cal.mEvents.add(event);
                }
                components.push(value);
            } else if (name.equals("END")) {
                // Pops the top whatever its name; an END with nothing open does nothing. The event
                // is closed only when a VEVENT is popped.
                if ("VEVENT".equals(components.poll())) event = null;
            } else if (event != null && "VEVENT".equals(components.peek())) {
                HashMap<String, String> params = new HashMap<>();
                for (String p : parts) {
                    int eq = p.indexOf('=');
                    // Parameters without '=' or with an empty name are dropped. Quotes are
                    // stripped from parameter values.
                    if (eq > 0) {
                        params.put(p.substring(0, eq).toUpperCase(Locale.US),
                                p.substring(eq + 1).replace("\"", ""));
                    }
                }
                event.addProperty(name, params, value);
            }
        }
        return cal;
    }

    /**
     * Undoes iCalendar text escaping: "\n" or "\N" is a line break, "\," "\;" "\\" the character
     * itself. Null stays null.
     */
    public static String uncleanseString(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept. Any other escaped character becomes itself, so
            // "a\,b\nc" gives "a,b", a line break, then "c".
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n' || c == 'N') c = '\n';
            }
            b.append(c);
        }
        return b.toString();
    }
}
