/*
 * Stand-in for the system calendar provider (authority "com.android.calendar", the
 * CalendarContract URIs), another program on a device. A small working replacement for tests and
 * for starting the app in Robolectric: SQLite tables for calendars, events, reminders, attendees
 * and colours, instances by time or by day with repeating events expanded from their RRULE (FREQ,
 * INTERVAL, COUNT, UNTIL, BYDAY), and observers notified on each change. Batches go through
 * ContentProvider's own applyBatch.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarProviderStandIn extends ContentProvider {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String EVENT_COLS = "calendar_id,title,description,eventLocation,"
            + "eventColor,eventColor_index,eventStatus,selfAttendeeStatus,dtstart,dtend,duration,"
            + "eventTimezone,eventEndTimezone,allDay,accessLevel,availability,hasAlarm,"
            + "hasExtendedProperties,rrule,rdate,exrule,exdate,original_id,original_sync_id,"
            + "originalInstanceTime,originalAllDay,lastDate,hasAttendeeData,guestsCanModify,"
            + "guestsCanInviteOthers,guestsCanSeeGuests,organizer,isOrganizer,customAppPackage,"
            + "customAppUri,uid2445,_sync_id,dirty,deleted";
    /** Calendar columns that queries on events and instances also give. */
    private static final String CALENDAR_COLS = "account_name,account_type,name,"
            + "calendar_displayName,calendar_color,calendar_color_index,calendar_access_level,"
            + "visible,sync_events,ownerAccount,calendar_timezone,calendar_location,"
            + "canOrganizerRespond,canModifyTimeZone,maxReminders,allowedReminders,"
            + "allowedAvailability,allowedAttendeeTypes,isPrimary";
    private static final String[] TABLES = {"calendars", "events", "reminders", "attendees", "colors"};
    /** Columns holding text; the others hold numbers. */
    private static final List<String> TEXT = Arrays.asList(("title,description,eventLocation,"
            + "eventColor_index,duration,eventTimezone,eventEndTimezone,rrule,rdate,exrule,exdate,"
            + "original_sync_id,organizer,customAppPackage,customAppUri,uid2445,_sync_id,"
            + "account_name,account_type,name,calendar_displayName,calendar_color_index,"
            + "ownerAccount,calendar_timezone,calendar_location,allowedReminders,"
            + "allowedAvailability,allowedAttendeeTypes,attendeeName,attendeeEmail,"
            + "attendeeIdentity,attendeeIdNamespace,color_index").split(","));

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                create(db, "calendars", CALENDAR_COLS + ",_sync_id,dirty,deleted");
                create(db, "events", EVENT_COLS);
                create(db, "reminders", "event_id,minutes,method");
                create(db, "attendees", "event_id,attendeeName,attendeeEmail,attendeeRelationship,"
                        + "attendeeType,attendeeStatus,attendeeIdentity,attendeeIdNamespace");
                create(db, "colors", "account_name,account_type,color_type,color,color_index");
                create(db, "instances", "event_id,begin,end");
                db.execSQL("CREATE VIEW view_events AS SELECT events.*," + CALENDAR_COLS
                        + ",ifnull(eventColor,calendar_color) AS displayColor FROM events"
                        + " LEFT JOIN calendars ON calendars._id=calendar_id");
                db.execSQL("CREATE VIEW view_instances AS SELECT instances.*," + EVENT_COLS + ","
                        + CALENDAR_COLS + ",displayColor FROM instances"
                        + " JOIN view_events ON view_events._id=event_id");
                db.execSQL("CREATE TRIGGER events_cleanup DELETE ON events BEGIN"
                        + " DELETE FROM reminders WHERE event_id=old._id;"
                        + " DELETE FROM attendees WHERE event_id=old._id;"
                        + " DELETE FROM events WHERE original_id=old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void create(SQLiteDatabase db, String table, String columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns.split(",")) {
            sql.append(',').append(column).append(TEXT.contains(column) ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(')').toString());
    }

    /** The table of content://com.android.calendar/table[/id]. */
    private static String table(Uri uri) {
        String t = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        for (String name : TABLES) {
            if (name.equals(t) && uri.getPathSegments().size() <= 2) {
                return name;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() == 2
                ? DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        Cursor c;
        if (path.size() == 4 && path.get(0).equals("instances")) {
            // instances/when/<begin ms>/<end ms> or instances/whenbyday/<first>/<last Julian day>
            long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
            if (path.get(1).equals("whenbyday")) {
                Time t = new Time();
                t.setJulianDay((int) begin);
                begin = t.toMillis(true);
                t.setJulianDay((int) end + 1);
                end = t.toMillis(true) - 1;
            }
            expand(db, begin, end);
            c = db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
            c.getCount(); // read now: the next query refills the instances table
        } else {
            String t = table(uri);
            c = db.query(t.equals("events") ? "view_events" : t, projection, where(uri, selection),
                    selectionArgs, null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Inserts whatever values are given into any of the five tables. The platform calendar
        // provider checks event rows, for instance rejecting an event without dtstart, and marks
        // rows written by an app as dirty. This stub does neither.
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), args);
        changed(uri);
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Removes rows outright. For an app caller, the platform provider only marks a synced
        // event deleted, so that the sync adapter can remove it later.
        int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), args);
        changed(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return "events".equals(table(uri)) ? (uri.getPathSegments().size() == 2
                ? "vnd.android.cursor.item/event" : "vnd.android.cursor.dir/event") : null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://com.android.calendar/" + table(uri)), null);
    }

    /** Fills the instances table with the occurrences overlapping begin..end. */
    private static void expand(SQLiteDatabase db, long begin, long end) {
        db.delete("instances", null, null);
        // Occurrences replaced by an exception event (moved, changed or cancelled) are left out.
        HashSet<String> replaced = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT original_id,originalInstanceTime FROM events"
                + " WHERE original_id IS NOT NULL", null);
        while (c.moveToNext()) {
            replaced.add(c.getLong(0) + ":" + c.getLong(1));
        }
        c.close();
        // Only the rrule is expanded here; the rdate, exrule and exdate columns are not read. The
        // platform provider applies them when it builds instances.
        c = db.rawQuery("SELECT _id,dtstart,dtend,duration,allDay,rrule,eventTimezone FROM events"
                + " WHERE dtstart<=? AND (eventStatus IS NULL OR eventStatus!=?)",
                new String[] {"" + end, "" + Events.STATUS_CANCELED});
        ContentValues v = new ContentValues();
        while (c.moveToNext()) {
            long id = c.getLong(0), start = c.getLong(1);
            long length = c.isNull(2) ? duration(c.getString(3)) : c.getLong(2) - start;
            String tz = c.getInt(4) != 0 || c.isNull(6) ? "UTC" : c.getString(6);
            for (long b : occurrences(start, c.getString(5), tz, end)) {
                if (b + length >= begin && !replaced.contains(id + ":" + b)) {
                    v.put("event_id", id);
                    v.put("begin", b);
                    v.put("end", b + length);
                    db.insert("instances", null, v);
                }
            }
        }
        c.close();
    }

    /** RFC 5545 duration such as P3600S, PT1H30M, P1D or P2W, in ms. */
    private static long duration(String d) {
        long ms = 0, n = 0;
        long[] unit = {7 * DAY, DAY, 3600000, 60000, 1000};
        for (char ch : (d == null ? "" : d).toCharArray()) {
            if (Character.isDigit(ch)) {
                n = n * 10 + ch - '0';
            } else {
                int i = "WDHMS".indexOf(ch);
                ms += i < 0 ? 0 : n * unit[i];
                n = 0;
            }
        }
        return ms;
    }

    /** Begin times up to end of an event starting at start, in the zone tz, repeating by rrule. */
    private static List<Long> occurrences(long start, String rrule, String tz, long end) {
        List<Long> out = new ArrayList<Long>();
        if (TextUtils.isEmpty(rrule)) {
            out.add(start);
            return out;
        }
        int field = Calendar.YEAR, interval = 1, count = -1;
        long until = Long.MAX_VALUE;
        String[] byday = null;
        for (String part : rrule.split(";")) {
            String[] kv = part.split("=", 2);
            String value = kv.length == 2 ? kv[1] : "";
            if (kv[0].equals("FREQ")) {
                field = value.equals("DAILY") ? Calendar.DAY_OF_MONTH : value.equals("WEEKLY")
                        ? Calendar.WEEK_OF_YEAR : value.equals("MONTHLY") ? Calendar.MONTH : Calendar.YEAR;
            } else if (kv[0].equals("INTERVAL")) {
                interval = Integer.parseInt(value);
            } else if (kv[0].equals("COUNT")) {
                count = Integer.parseInt(value);
            } else if (kv[0].equals("UNTIL")) {
                Time t = new Time(tz);
                t.parse(value);
                // A date alone includes the whole day.
                until = t.allDay ? t.toMillis(true) + DAY - 1 : t.toMillis(true);
            } else if (kv[0].equals("BYDAY")) {
                byday = value.split(",");
            }
        }
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone(tz));
        first.setFirstDayOfWeek(Calendar.MONDAY);
        first.setTimeInMillis(start);
        // One period (day, week, month or year) after another; a period's days are at most a
        // month before its start.
        for (int n = 0; ; n += interval) {
            Calendar p = (Calendar) first.clone();
            p.add(field, n);
            if (p.getTimeInMillis() - 31 * DAY > end) {
                return out;
            }
            List<Long> days = new ArrayList<Long>();
            if (byday != null && field == Calendar.WEEK_OF_YEAR) {
                for (String d : byday) {
                    p.set(Calendar.DAY_OF_WEEK, weekday(d));
                    days.add(p.getTimeInMillis());
                }
            } else if (byday != null && field == Calendar.MONTH) {
                for (String d : byday) {
                    // [+-n]XX: the n-th (from the end if negative) such weekday, or all of them
                    int nth = d.length() > 2 ? Integer.parseInt(d.substring(0, d.length() - 2).replace("+", "")) : 0;
                    List<Long> all = new ArrayList<Long>();
                    int month = p.get(Calendar.MONTH);
                    for (p.set(Calendar.DAY_OF_MONTH, 1); p.get(Calendar.MONTH) == month; p.add(Calendar.DAY_OF_MONTH, 1)) {
                        if (p.get(Calendar.DAY_OF_WEEK) == weekday(d)) {
                            all.add(p.getTimeInMillis());
                        }
                    }
                    p.add(Calendar.MONTH, -1);
                    int i = nth > 0 ? nth - 1 : all.size() + nth;
                    if (nth == 0) {
                        days.addAll(all);
                    } else if (i >= 0 && i < all.size()) {
                        days.add(all.get(i));
                    }
                }
            } else if (field != Calendar.MONTH && field != Calendar.YEAR
                    || p.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH)) {
                days.add(p.getTimeInMillis()); // no 31st in a short month, no 29 Feb in other years
            }
            Collections.sort(days);
            for (long b : days) {
                if (b < start) {
                    continue;
                }
                if (b > until || b > end) {
                    return out;
                }
                out.add(b);
                if (--count == 0) {
                    return out;
                }
            }
        }
    }

    private static int weekday(String byday) {
        return "SUMOTUWETHFRSA".indexOf(byday.substring(byday.length() - 2)) / 2 + Calendar.SUNDAY;
    }
}
