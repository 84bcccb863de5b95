package com.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.android.calendar.event.EventColorCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * The editable state of one calendar event with its reminders and attendees, as the event editor
 * and the copy helper hold it between the provider and EditEventHelper.saveEvent. Serializable so
 * a dialog can keep it across rotation.
 */
public class CalendarEventModel implements Serializable {
    /**
     * Every field must hold a Serializable value for the model to be serialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One reminder: minutes before the start and its method (CalendarContract.Reminders.METHOD_*).
     * Sorts with the largest minutes first, then by method.
     */
    public static class ReminderEntry implements Comparable<ReminderEntry>, Serializable {
        private static final long serialVersionUID = 1L;
        private final int mMinutes;
        private final int mMethod;

        private ReminderEntry(int minutes, int method) {
            mMinutes = minutes;
            mMethod = method;
        }

        public static ReminderEntry valueOf(int minutes, int method) {
            return new ReminderEntry(minutes, method);
        }

        public int getMinutes() { return mMinutes; }

        public int getMethod() { return mMethod; }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ReminderEntry && ((ReminderEntry) obj).mMinutes == mMinutes
                    && ((ReminderEntry) obj).mMethod == mMethod;
        }

        @Override
        public int hashCode() {
            // Equal entries hash alike; unequal ones may collide, e.g. 6 minutes with method 0 and
            // 5 minutes with method 10 both give 60.
            return mMinutes * 10 + mMethod;
        }

        @Override
        public int compareTo(ReminderEntry re) {
            // Larger minutes sort first: 30 comes before 10, since 10 - 30 is negative. Equal
            // minutes fall back to the lower method first.
            return re.mMinutes != mMinutes ? re.mMinutes - mMinutes : mMethod - re.mMethod;
        }
    }

    /** A guest of the event; mStatus is an Attendees.ATTENDEE_STATUS_* value. */
    public static class Attendee implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mName;
        public String mEmail;
        public int mStatus;

        /**
         * mStatus starts at 0 until set.
         */
        public Attendee(String name, String email) {
            mName = name;
            mEmail = email;
        }
    }

    /** The event URI as a string, null for an event not stored yet */
    public String mUri = null;
    /**
     * -1 marks no event row.
     */
    public long mId = -1;
    public long mCalendarId = -1;
    public int mCalendarAccessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER;
    public String mCalendarAccountName;
    public String mCalendarAccountType;
    public int mCalendarColor;
    public int mEventColor;
    public String mEventColorKey;
    public EventColorCache mEventColorCache;
    public String mSyncId;
    public String mOwnerAccount;
    public String mOrganizer;
    public String mOrganizerDisplayName;
    public boolean mIsOrganizer = true;
    public boolean mGuestsCanModify;
    public String mTitle;
    public String mLocation;
    public String mDescription;
    public String mRrule;
    public String mDuration;
    /**
     * Defaults to the device's time zone when the model is made.
     */
    public String mTimezone = TimeZone.getDefault().getID();
    public boolean mAllDay;
    public boolean mHasAlarm;
    public int mAvailability = Events.AVAILABILITY_BUSY;
    public int mAccessLevel = Events.ACCESS_DEFAULT;
    public int mEventStatus = Events.STATUS_CONFIRMED;
    /**
     * -1 marks a time not set, also when an intent lacks the begin or end extra.
     */
    public long mStart = -1;
    public long mEnd = -1;
    /** Series row and instance this event was taken from: -1 / null for none */
    public String mOriginalSyncId;
    public long mOriginalId = -1;
    public long mOriginalStart = -1;
    public long mOriginalEnd = -1;
    public boolean mIsFirstEventInSeries = true;
    public boolean mHasAttendeeData = true;
    public int mOwnerAttendeeId = -1;
    public int mSelfAttendeeStatus;
    public ArrayList<ReminderEntry> mReminders = new ArrayList<ReminderEntry>();
    /** The guests by e-mail address, in the order added */
    public LinkedHashMap<String, Attendee> mAttendeesList = new LinkedHashMap<String, Attendee>();

    public CalendarEventModel() {
    }

    /**
     * A new event, filled from the intent's CalendarContract extras (title, description,
     * location, rule, begin/end time, all day) when an intent is given.
     */
    public CalendarEventModel(Context context, Intent intent) {
        // A null intent leaves every field at its default.
        if (intent != null) {
            mTitle = intent.getStringExtra(Events.TITLE);
            mDescription = intent.getStringExtra(Events.DESCRIPTION);
            mLocation = intent.getStringExtra(Events.EVENT_LOCATION);
            mRrule = intent.getStringExtra(Events.RRULE);
            mStart = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
            mEnd = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1);
            mAllDay = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        }
    }

    public void addAttendee(Attendee attendee) {
        // Keyed by e-mail: a second attendee with the same address replaces the first and keeps
        // its place in the order.
        mAttendeesList.put(attendee.mEmail, attendee);
    }

    public int getEventColor() {
        return mEventColor;
    }

    public int getCalendarColor() {
        return mCalendarColor;
    }

    /** Sorts the reminders and drops duplicates; never blocks the save. */
    public boolean normalizeReminders() {
        Utils.sortUnique(mReminders);
        return true;
    }
}
