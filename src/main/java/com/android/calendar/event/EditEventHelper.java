package com.android.calendar.event;

import static com.android.calendar.event.CopyEventHelper.*;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.calendar.AbstractCalendarActivity;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.Utils;
import com.android.calendarcommon2.EventRecurrence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads calendar events into a CalendarEventModel and writes a model back to the calendar
 * provider in one batch: a new event, all of a series, one occurrence (an exception row) or an
 * occurrence and those after it (the old series ends before it, a new one starts there).
 */
public class EditEventHelper {
    /** The column order CopyEventHelper's EVENT_INDEX_* read. */
    static final String[] EVENT_PROJECTION = CopyEventHelper.EVENT_PROJECTION;
    static final String[] REMINDERS_PROJECTION = CopyEventHelper.REMINDERS_PROJECTION;
    /**
     * Same column order as CALENDARS_PROJECTION's use below: setModelFromCalendarCursor reads
     * columns 0 to 3 by position.
     */
    static final String[] ATTENDEES_PROJECTION = {
        Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
        Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_STATUS
    };
    static final String[] CALENDARS_PROJECTION = {
        Calendars._ID, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.ACCOUNT_NAME,
        Calendars.ACCOUNT_TYPE
    };
    static final String[] COLORS_PROJECTION = {
        Colors._ID, Colors.ACCOUNT_NAME, Colors.ACCOUNT_TYPE, Colors.COLOR, Colors.COLOR_KEY
    };
    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    /** Run when an edit ends; the code tells how. */
    public interface EditDoneRunnable extends Runnable {
        void setDoneCode(int code);
    }

    private Activity mContext;
    private AsyncQueryService mService;

    /** Saving needs an AbstractCalendarActivity, whose AsyncQueryService runs the batch. */
    public EditEventHelper(Activity activity, CalendarEventModel model) {
        mContext = activity;
        if (activity instanceof AbstractCalendarActivity) {
            mService = ((AbstractCalendarActivity) activity).getAsyncQueryService();
        }
    }

    /** Fills the model from the first row of an EVENT_PROJECTION cursor. */
    public static void setModelFromCursor(CalendarEventModel model, Cursor c) {
        // An empty cursor leaves the model unchanged.
        if (!c.moveToFirst()) {
            return;
        }
        model.mId = c.getLong(EVENT_INDEX_ID);
        model.mTitle = c.getString(EVENT_INDEX_TITLE);
        model.mDescription = c.getString(EVENT_INDEX_DESCRIPTION);
        model.mLocation = c.getString(EVENT_INDEX_EVENT_LOCATION);
        model.mAllDay = c.getInt(EVENT_INDEX_ALL_DAY) != 0;
        model.mHasAlarm = c.getInt(EVENT_INDEX_HAS_ALARM) != 0;
        model.mCalendarId = c.getLong(EVENT_INDEX_CALENDAR_ID);
        model.mStart = c.getLong(EVENT_INDEX_DTSTART);
        model.mEnd = c.getLong(EVENT_INDEX_DTEND);
        model.mDuration = c.getString(EVENT_INDEX_DURATION);
        model.mTimezone = c.getString(EVENT_INDEX_TIMEZONE);
        model.mRrule = c.getString(EVENT_INDEX_RRULE);
        model.mSyncId = c.getString(EVENT_INDEX_SYNC_ID);
        model.mAvailability = c.getInt(EVENT_INDEX_AVAILABILITY);
        model.mAccessLevel = c.getInt(EVENT_INDEX_ACCESS_LEVEL);
        model.mOwnerAccount = c.getString(EVENT_INDEX_OWNER_ACCOUNT);
        model.mHasAttendeeData = c.getInt(EVENT_INDEX_HAS_ATTENDEE_DATA) != 0;
        model.mOriginalSyncId = c.getString(EVENT_INDEX_ORIGINAL_SYNC_ID);
        model.mOrganizer = c.getString(EVENT_INDEX_ORGANIZER);
        // An event without an organizer is the user's own.
        model.mIsOrganizer = model.mOrganizer == null
                || model.mOrganizer.equalsIgnoreCase(model.mOwnerAccount);
        model.mGuestsCanModify = c.getInt(EVENT_INDEX_GUESTS_CAN_MODIFY) != 0;
        // A null status keeps the model's value.
        if (!c.isNull(EVENT_INDEX_EVENT_STATUS)) {
            model.mEventStatus = c.getInt(EVENT_INDEX_EVENT_STATUS);
        }
        model.mCalendarColor = c.getInt(EVENT_INDEX_CALENDAR_COLOR);
        // A null event colour means the calendar's colour, matching what getContentValues stores.
        model.mEventColor = c.isNull(EVENT_INDEX_EVENT_COLOR) ? model.mCalendarColor
                : c.getInt(EVENT_INDEX_EVENT_COLOR);
        model.mEventColorKey = c.getString(EVENT_INDEX_EVENT_COLOR_KEY);
    }

    /**
     * Takes the access level and account of the model's calendar from a CALENDARS_PROJECTION
     * cursor, from its first row on; false when that calendar is not in it.
     */
    public static boolean setModelFromCalendarCursor(CalendarEventModel model, Cursor c) {
        // Rewinds first, so the search covers every row whatever the cursor's position.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            if (c.getLong(0) == model.mCalendarId) {
                model.mCalendarAccessLevel = c.getInt(1);
                model.mCalendarAccountName = c.getString(2);
                model.mCalendarAccountType = c.getString(3);
                return true;
            }
        }
        return false;
    }

    /** The calendar takes edits (contributor or more) and the user organizes the event, or
     *  guests may modify it. */
    public static boolean canModifyEvent(CalendarEventModel model) {
        return model.mCalendarAccessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR
                && (model.mIsOrganizer || model.mGuestsCanModify);
    }

    /**
     * Writes the model in one batch. With no original it is a new event. For a repeating
     * original, modifyWhich (Utils.MODIFY_*) picks the rows: MODIFY_SELECTED adds an exception
     * for the occurrence at model.mOriginalStart; MODIFY_ALL_FOLLOWING ends the series before it
     * and starts a new series there (at the first occurrence that is MODIFY_ALL); MODIFY_ALL
     * updates the series, whose start moves as far as the occurrence was moved. The reminders
     * are rewritten; a new row also gets the model's attendees.
     */
    public boolean saveEvent(CalendarEventModel model, CalendarEventModel original,
            int modifyWhich) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentValues values = getContentValues(model);
        boolean series = original != null && !TextUtils.isEmpty(original.mRrule);
        // "All following" from the first occurrence is the whole series; otherwise the old series
        // would end before its own start.
        if (series && modifyWhich == Utils.MODIFY_ALL_FOLLOWING
                && model.mOriginalStart == original.mStart) {
            modifyWhich = Utils.MODIFY_ALL;
        }
        // An id of -1 means the batch inserts a new event row.
        long id = -1;
        if (series && modifyWhich == Utils.MODIFY_SELECTED) {
            // The exception row is tied to its series by the original's id and sync id and by the
            // start time of the occurrence it replaces.
            values.put(Events.ORIGINAL_ID, original.mId);
            values.put(Events.ORIGINAL_SYNC_ID, model.mOriginalSyncId);
            values.put(Events.ORIGINAL_INSTANCE_TIME, model.mOriginalStart);
            values.put(Events.ORIGINAL_ALL_DAY, original.mAllDay ? 1 : 0);
        } else if (series && modifyWhich == Utils.MODIFY_ALL_FOLLOWING) {
            // The original only gets its rule cut; id stays -1, so the model is inserted as the
            // new series.
            endSeries(ops, model, original, values);
        } else if (original != null) {
            id = original.mId;
            if (series && !TextUtils.isEmpty(model.mRrule)) {
                // The series start moves by as much as the occurrence moved. For example, a series
                // starting at 10:00 whose occurrence is moved from 10:00 to 11:00 now starts at
                // 11:00.
                long start = original.mStart + model.mStart - model.mOriginalStart;
                // floorMod rounds down to UTC midnight, including for times before 1970.
                values.put(Events.DTSTART, model.mAllDay ? start - Math.floorMod(start, DAY) : start);
            }
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(Events.CONTENT_URI, id)).withValues(values).build());
            // The old reminders are deleted in the same batch before the model's reminders are
            // inserted.
            ops.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                    .withSelection(REMINDERS_WHERE, new String[] {Long.toString(id)}).build());
        }
        // The position the insert will take, which the back references below point to.
        int eventIndex = ops.size();
        if (id == -1) {
            ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
            // Attendees are written only for new rows; an update leaves the existing attendees as
            // they are.
            for (CalendarEventModel.Attendee a : model.mAttendeesList.values()) {
                ContentValues v = new ContentValues();
                v.put(Attendees.ATTENDEE_NAME, a.mName);
                v.put(Attendees.ATTENDEE_EMAIL, a.mEmail);
                v.put(Attendees.ATTENDEE_STATUS, a.mStatus);
                v.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                v.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
                addEventRow(ops, Attendees.CONTENT_URI, v, id, eventIndex);
            }
        }
        for (CalendarEventModel.ReminderEntry re : model.mReminders) {
            ContentValues v = new ContentValues();
            v.put(Reminders.MINUTES, re.getMinutes());
            v.put(Reminders.METHOD, re.getMethod());
            addEventRow(ops, Reminders.CONTENT_URI, v, id, eventIndex);
        }
        mService.startBatch(mService.getNextToken(), null, CalendarContract.AUTHORITY, ops, 0);
        return true;
    }

    /** A row of the event id, or of the event the batch inserts at eventIndex when id is -1. */
    private static void addEventRow(ArrayList<ContentProviderOperation> ops, Uri uri,
            ContentValues v, long id, int eventIndex) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(uri).withValues(v);
        // A back reference takes the id from the result of the insert at eventIndex.
        ops.add((id == -1 ? b.withValueBackReference("event_id", eventIndex)
                : b.withValue("event_id", id)).build());
    }

    /**
     * Ends the original series before the occurrence at model.mOriginalStart. A COUNT rule keeps
     * the occurrences before it and, when the rule is unchanged, the new series gets the rest;
     * any other rule gets UNTIL (a date for an all-day event, else UTC time).
     */
    private void endSeries(ArrayList<ContentProviderOperation> ops, CalendarEventModel model,
            CalendarEventModel original, ContentValues values) {
        EventRecurrence er = new EventRecurrence();
        er.parse(original.mRrule);
        if (er.count > 0) {
            Uri.Builder b = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(b, original.mStart);
            // The range ends 1 ms before the occurrence, so only earlier instances are counted.
            ContentUris.appendId(b, model.mOriginalStart - 1);
            Cursor c = mContext.getContentResolver().query(b.build(),
                    new String[] {Instances._ID}, Instances.EVENT_ID + "=?",
                    new String[] {Long.toString(original.mId)}, null);
            int before = c.getCount();
            c.close();
            // The same rule object is used twice, so order matters. For example, with COUNT=10 and
            // 3 earlier instances, the new series gets COUNT=7 and the old series keeps COUNT=3.
            er.count -= before;
            // A changed rule stays as the model's own.
            if (TextUtils.equals(model.mRrule, original.mRrule)) {
                values.put(Events.RRULE, er.toString());
            }
            er.count = before;
        } else {
            er.until = untilBefore(original, model.mOriginalStart);
        }
        ops.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(Events.CONTENT_URI, original.mId))
                .withValue(Events.RRULE, er.toString()).build());
    }

    /**
     * The UNTIL that ends original's series before its occurrence at start: the day before as a
     * date for an all-day event, else a second before as UTC time.
     */
    static String untilBefore(CalendarEventModel original, long start) {
        SimpleDateFormat f = new SimpleDateFormat(
                original.mAllDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // Both forms are in UTC: the 'Z' form is UTC, and all-day events are stored in UTC.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An all-day occurrence gives the previous day; a timed one at 09:00:00 UTC gives
        // 08:59:59.
        return f.format(start - (original.mAllDay ? DAY : 1000));
    }

    /**
     * The event columns of the model. An all-day event starts at UTC midnight of the day its
     * start falls in and lasts whole days; a repeating event has a DURATION instead of DTEND.
     */
    private static ContentValues getContentValues(CalendarEventModel model) {
        ContentValues v = new ContentValues();
        long start = model.mStart, end = model.mEnd;
        // Whole seconds, for example 90 minutes gives "PT5400S".
        String duration = "PT" + (end - start) / 1000 + "S";
        if (model.mAllDay) {
            // Rounds to whole days, at least one. For example, 36 hours gives 2 days and 0 gives
            // 1.
            long days = Math.max(1, Math.round((end - start) / (double) DAY));
            start -= Math.floorMod(start, DAY);
            end = start + days * DAY;
            duration = "P" + days + "D";
        }
        boolean repeats = !TextUtils.isEmpty(model.mRrule);
        v.put(Events.CALENDAR_ID, model.mCalendarId);
        v.put(Events.TITLE, model.mTitle);
        v.put(Events.DESCRIPTION, model.mDescription);
        v.put(Events.EVENT_LOCATION, model.mLocation);
        v.put(Events.ALL_DAY, model.mAllDay ? 1 : 0);
        v.put(Events.HAS_ALARM, model.mReminders.isEmpty() ? 0 : 1);
        v.put(Events.EVENT_TIMEZONE, model.mAllDay ? "UTC" : model.mTimezone);
        v.put(Events.AVAILABILITY, model.mAvailability);
        v.put(Events.ACCESS_LEVEL, model.mAccessLevel);
        v.put(Events.STATUS, model.mEventStatus);
        v.put(Events.GUESTS_CAN_MODIFY, model.mGuestsCanModify ? 1 : 0);
        v.put(Events.HAS_ATTENDEE_DATA, model.mHasAttendeeData ? 1 : 0);
        // The calendar's colour is stored as none, so an event set back to it follows it again.
        boolean own = model.mEventColor != model.mCalendarColor;
        v.put(Events.EVENT_COLOR, own ? (Integer) model.mEventColor : null);
        v.put(Events.EVENT_COLOR_KEY, own ? model.mEventColorKey : null);
        v.put(Events.DTSTART, start);
        // A repeating event gets DURATION and no DTEND; a single event gets DTEND and no DURATION,
        // as the calendar provider expects.
        v.put(Events.DTEND, repeats ? null : (Long) end);
        v.put(Events.DURATION, repeats ? duration : null);
        v.put(Events.RRULE, repeats ? model.mRrule : null);
        return v;
    }
}
