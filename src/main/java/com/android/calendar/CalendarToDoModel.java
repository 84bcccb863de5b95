package com.android.calendar;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The editable state of one to-do and its reminders, as the to-do dialog and the copy helper hold
 * it between the provider and the screen. Serializable so the dialog can keep it across rotation.
 */
public class CalendarToDoModel implements Serializable {
    /**
     * Fixed so a model saved in the dialog's state reads back under the same class layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One reminder: minutes before the due date, its type (0,1 alarm, 2 mail, 3 notification) and
     * an extra text. Sorts with the largest minutes first, then by type.
     */
    public static class ReminderEntry implements Comparable<ReminderEntry>, Serializable {
        private static final long serialVersionUID = 1L;
        private final int mMinutes;
        private final int mType;
        private final String mExtra;

        private ReminderEntry(int minutes, int type, String extra) {
            mMinutes = minutes;
            mType = type;
            mExtra = extra;
        }

        public static ReminderEntry valueOf(int minutes, int type, String extra) {
            return new ReminderEntry(minutes, type, extra);
        }

        public int getMinutes() { return mMinutes; }

        public int getType() { return mType; }

        public String getExtra() { return mExtra; }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReminderEntry)) {
                return false;
            }
            ReminderEntry re = (ReminderEntry) obj;
            return re.mMinutes == mMinutes && re.mType == mType
                    && (mExtra == null ? re.mExtra == null : mExtra.equals(re.mExtra));
        }

        @Override
        public int hashCode() {
            // Built from the same three fields equals compares, so equal entries always hash
            // alike.
            return mMinutes * 10 + mType + (mExtra == null ? 0 : mExtra.hashCode() * 31);
        }

        @Override
        public int compareTo(ReminderEntry re) {
            if (re.mMinutes != mMinutes) {
                // Reversed subtraction puts larger minutes first: 60 against 10 gives -50, so 60
                // sorts before 10.
                return re.mMinutes - mMinutes;
            }
            // mExtra is not compared, so two entries differing only in extra compare as 0 while
            // equals is false.
            return mType - re.mType;
        }

        @Override
        public String toString() {
            return "ReminderEntry min=" + mMinutes + " type=" + mType + " extra=" + mExtra;
        }
    }

    /** Local _id, -1 for a to-do not stored yet */
    public long mId;
    /** The item URI as a string, null for a new to-do */
    public String mUri;
    public boolean mNewEvent;
    /** Local _id of the list */
    public long mToDoListId;
    public String mTitle;
    public int mPriority;
    public int mStatus;
    public boolean mHasAlarms;
    public boolean mDated;
    public long mDueDate;
    public boolean mShowInAgenda;
    /** 0 none, 1 days to go, 2 date */
    public int mShowDateAs;
    public int mTextColour;
    public int mTextStyle;
    public long mCompletionDate;
    public long mData1;
    public long mData2;
    public String mDatas1;
    public String mDatas2;
    public ArrayList<ReminderEntry> mReminders;

    public CalendarToDoModel() {
        clear();
    }

    /**
     * A new to-do with the defaults. The intent carries nothing the model reads (callers pass
     * null).
     */
    public CalendarToDoModel(Context context, Intent intent) {
        // this() runs clear(), so this constructor gives the same defaults as the empty one.
        this();
    }

    /** Resets the model to a new, empty to-do that shows in the agenda. */
    public void clear() {
        mId = -1;
        mUri = null;
        mNewEvent = true;
        mToDoListId = -1;
        mTitle = null;
        mPriority = 0;
        mStatus = 0;
        mHasAlarms = false;
        mDated = false;
        mDueDate = 0;
        mShowInAgenda = true;
        mShowDateAs = 0;
        mTextColour = 0;
        mTextStyle = 0;
        mCompletionDate = 0;
        mData1 = 0;
        mData2 = 0;
        mDatas1 = null;
        mDatas2 = null;
        // A new list rather than clearing the old one, so a list handed out earlier keeps its
        // entries.
        mReminders = new ArrayList<ReminderEntry>();
    }

    /** True when no title has been entered. */
    public boolean isEmpty() {
        // A title of blanks only counts as empty too.
        return mTitle == null || mTitle.trim().length() == 0;
    }

    /** Sorts the reminders and drops duplicates; never blocks the save. */
    public boolean normalizeReminders() {
        Utils.sortUnique(mReminders);
        return true;
    }

    @Override
    public String toString() {
        // An undated to-do prints due:0 whatever mDueDate holds.
        return "ToDo " + mId + " list " + mToDoListId + " '" + mTitle + "' st:" + mStatus
                + " due:" + (mDated ? mDueDate : 0) + " r:" + mReminders;
    }
}
