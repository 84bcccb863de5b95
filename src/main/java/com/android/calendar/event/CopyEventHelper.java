/*
 * Copies an existing calendar event, or shifts it in time, by a fixed millisecond offset.
 * startOperation resets the per-run state and starts an asynchronous query for the event row. When
 * that row arrives, the QueryHandler starts the attendee, reminder, calendar and colour queries
 * and fills two models from the same cursors: mModel, which is edited, and mOriginalModel, which
 * keeps the state as loaded. Each finished query clears its bit in mOutstandingQueries through
 * setModelIfDone, and the save runs only once the mask reaches zero. For a recurring event, the
 * save first waits for the user's choice in a dialog, whose button callback resumes setModelIfDone
 * with no bit to clear.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.LayoutDialog;
import com.android.calendar.Logger;
import com.android.calendar.Utils;
import com.android.calendarcommon2.Duration;
import com.android.calendarcommon2.EventRecurrence;
import com.android.colorpicker.HsvColorComparator;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class CopyEventHelper implements LayoutDialog.Listener
{
    /**
     * Column positions in EVENT_PROJECTION below; each constant must match the position of its
     * column in that array, so a change to one needs the same change to the other.
     */
    protected static final int EVENT_INDEX_ID = 0;

    protected static final int EVENT_INDEX_TITLE = 1;

    protected static final int EVENT_INDEX_DESCRIPTION = 2;

    protected static final int EVENT_INDEX_EVENT_LOCATION = 3;

    protected static final int EVENT_INDEX_ALL_DAY = 4;

    protected static final int EVENT_INDEX_HAS_ALARM = 5;

    protected static final int EVENT_INDEX_CALENDAR_ID = 6;

    protected static final int EVENT_INDEX_DTSTART = 7;

    protected static final int EVENT_INDEX_DTEND = 8;

    protected static final int EVENT_INDEX_DURATION = 9;

    protected static final int EVENT_INDEX_TIMEZONE = 10;

    protected static final int EVENT_INDEX_RRULE = 11;

    protected static final int EVENT_INDEX_SYNC_ID = 12;

    protected static final int EVENT_INDEX_AVAILABILITY = 13;

    protected static final int EVENT_INDEX_ACCESS_LEVEL = 14;
    protected static final int EVENT_INDEX_OWNER_ACCOUNT = 15;
    protected static final int EVENT_INDEX_HAS_ATTENDEE_DATA = 16;
    protected static final int EVENT_INDEX_ORIGINAL_SYNC_ID = 17;

    protected static final int    EVENT_INDEX_ORGANIZER = 18;
    protected static final int    EVENT_INDEX_GUESTS_CAN_MODIFY = 19;
    protected static final int  EVENT_INDEX_ORIGINAL_ID      = 20;
    protected static final int  EVENT_INDEX_EVENT_STATUS     = 21;
    protected static final int EVENT_INDEX_CALENDAR_COLOR = 22;
    protected static final int EVENT_INDEX_EVENT_COLOR = 23;
    protected static final int EVENT_INDEX_EVENT_COLOR_KEY = 24;

    public static final String[] EVENT_PROJECTION = new String[] {
        Events._ID,                 // 0
        Events.TITLE,               // 1
        Events.DESCRIPTION,         // 2
        Events.EVENT_LOCATION,      // 3
        Events.ALL_DAY,             // 4
        Events.HAS_ALARM,           // 5
        Events.CALENDAR_ID,         // 6
        Events.DTSTART,             // 7
        Events.DTEND,               // 8
        Events.DURATION,            // 9
        Events.EVENT_TIMEZONE,      // 10
        Events.RRULE,               // 11
        Events._SYNC_ID,            // 12
        Events.AVAILABILITY,        // 13
        Events.ACCESS_LEVEL,        // 14
        Events.OWNER_ACCOUNT,       // 15
        Events.HAS_ATTENDEE_DATA,   // 16
        Events.ORIGINAL_SYNC_ID,    // 17
        Events.ORGANIZER,           // 18
        Events.GUESTS_CAN_MODIFY,   // 19
        Events.ORIGINAL_ID,         // 20
        Events.STATUS,              // 21
        Events.CALENDAR_COLOR,      // 22
        Events.EVENT_COLOR,          // 23
        Events.EVENT_COLOR_KEY     // 24
    };

    /**
     * Reminder columns; the reminder callback reads minutes from column 1 and method from column
     * 2, as REMINDERS_INDEX_MINUTES and REMINDERS_INDEX_METHOD record.
     */
    public static final String[] REMINDERS_PROJECTION = new String[] {
        Reminders._ID,              // 0
        Reminders.MINUTES,          // 1
        Reminders.METHOD            // 2
    };
    public static final int REMINDERS_INDEX_MINUTES = 1;
    public static final int REMINDERS_INDEX_METHOD = 2;
    /**
     * Selection with one placeholder, which is filled with the event id as a string.
     */
    public static final String REMINDERS_WHERE = "event_id=?";

    /**
     * 1 << 31 is the sign bit (Integer.MIN_VALUE), so it differs from every query bit and keeps
     * the mask non-zero until startQuery replaces it with TOKEN_ALL; setModelIfDone(0) leaves it
     * unchanged.
     */
    private static final int TOKEN_UNITIALIZED = 1 << 31;
    /**
     * Each query token is a single bit, so the tokens can be joined into one mask and cleared one
     * at a time as their callbacks finish.
     */
    private static final int TOKEN_EVENT = 1<<0;
    private static final int TOKEN_ATTENDEES = 1<<1;
    private static final int TOKEN_REMINDERS = 1<<2;
    private static final int TOKEN_CALENDARS = 1<<3;
    private static final int TOKEN_COLORS = 1<<4;

    /**
     * 1 | 2 | 4 | 8 | 16 = 31: the five queries that must all complete before the model is saved.
     */
    private static final int TOKEN_ALL = TOKEN_EVENT | TOKEN_ATTENDEES | TOKEN_REMINDERS |
            TOKEN_CALENDARS | TOKEN_COLORS;
    
    /**
     * Bits of the queries still pending; guarded by synchronized(this) in setModelIfDone.
     */
    private int mOutstandingQueries = TOKEN_UNITIALIZED;
    /**
     * When true and no modification has been chosen yet, a recurring event shows the
     * which-instances dialog before the save.
     */
    public boolean mShowModifyDialogOnLaunch = true;
    boolean copy;
    private long mEventId;
    private ArrayList<CalendarEventModel.ReminderEntry> mReminders;
    /**
     * Milliseconds added to the start, the end and any recurrence UNTIL of the event; it may be
     * negative.
     */
    private long mTimeOffset;
    /**
     * Which instances the save affects; it stays MODIFY_UNINITIALIZED until either the dialog sets
     * it or a non-recurring event defaults it to MODIFY_ALL.
     */
    int mModification = Utils.MODIFY_UNINITIALIZED;

    /**
     * mModel receives the changes and is saved; mOriginalModel holds the loaded values and is
     * passed to the save unless copying; mRestoreModel, when non-null, replaces mModel once every
     * query is done.
     */
    CalendarEventModel mModel, mOriginalModel, mRestoreModel;

    private Activity mContext;
    private Uri mUri;
    /**
     * Begin and end of the chosen instance in milliseconds; they replace the series times in
     * mModel after the event loads.
     */
    private long mBegin;
    private long mEnd;
    QueryHandler mHandler;
    private long mCalendarId = -1;
    EditEventHelper mHelper;
    private AlertDialog mModifyDialog;

    public CopyEventHelper(Activity activity) {
        mContext = activity;
    }

    Activity getActivity() {
        return mContext;
    }

    /**
     * Entry point. An event id of -1 starts no query, so nothing further happens. Resetting
     * mModification and mReminders makes each run ask again and reload the reminders instead of
     * reusing the previous run's values.
     */
    public void startOperation(boolean isCopy, long event, long timeoffset, long begin, long end) {
        mTimeOffset = timeoffset;
        mEventId = event;
        mHandler = new QueryHandler(mContext.getContentResolver());
        mModel = new CalendarEventModel(mContext, null);
        mModification = Utils.MODIFY_UNINITIALIZED;
        mReminders = null;
        copy = isCopy;
        mBegin = begin;
        mEnd = end;
        startQuery();
    }

    private void Log(String s) {
        Logger.LogMessage(Logger.INFO1, ">>CEH:"+s);
    }

    /**
     * Builds the event URI only for a real id, and sets mOutstandingQueries to TOKEN_ALL before
     * starting the query, so a reply that comes quickly still finds all five bits set.
     */
    private void startQuery() {
        mUri = null;
        if (mEventId != -1) {
            Logger.LogMessage(Logger.INFO1, " startQuery id=" + mEventId);

            mUri = ContentUris.withAppendedId(Events.CONTENT_URI, mEventId);
            if (mReminders != null) {
                mModel.mReminders = mReminders;
            }
        }

        boolean newEvent = mUri == null;
        if (!newEvent) {
            mModel.mCalendarAccessLevel = Calendars.CAL_ACCESS_NONE;
            mOutstandingQueries = TOKEN_ALL;
            mHandler.startQuery(TOKEN_EVENT, null, mUri, EditEventHelper.EVENT_PROJECTION,
                    null, null, null);
        }
    }
    
    /**
     * Shows the layout-based choice dialog with this object as its listener; configure prepares
     * the radio buttons, and button receives the discard or proceed press.
     */
    protected void displayEditWhichDialog() {
        LayoutDialog lay = LayoutDialog.newInstance(R.layout.copy_event_dialog, 
                this, R.id.discard, R.id.proceed);
        lay.show(mContext.getFragmentManager(), "dySum");
    }

    /**
     * Returns whether the radio button is checked; a missing view is logged and counts as
     * unchecked.
     */
    private boolean getRadio(View Parent, int id) {
        boolean rc = false;
        RadioButton rb = (RadioButton) Parent.findViewById(id);
        if (rb != null) {
            rc = rb.isChecked();
        } else {
            Log("No radio "+id);
        }
        return rc;
    }

    private String getResourceName(int id) {
        return getActivity().getResources().getResourceName(id);
    }

    /**
     * Only proceed acts; discard changes nothing, so the event stays unsaved. The radios are
     * tested in order: this event, then and-following, and otherwise all events. For this event
     * only, the original id points at the event's own id and the original sync id is cleared.
     * setModelIfDone(0) clears no bit and re-runs the completion step, which is reached only when
     * the mask is already zero and now skips the dialog because mModification is set.
     */
    @Override
    public boolean button(int id, LinearLayout Parent) {
        Log("Got "+getResourceName(id) +" pressed");
        if (id == R.id.proceed) {
            if (getRadio(Parent, R.id.this_event)) {
                mModification = Utils.MODIFY_SELECTED;
                mModel.mOriginalSyncId = null;
                mModel.mOriginalId = mModel.mId;
            } else if (getRadio(Parent, R.id.andFollowing)) {
                mModification = Utils.MODIFY_ALL_FOLLOWING;
            } else {
                mModification = Utils.MODIFY_ALL;
            }
            Log("Mod="+mModification);
            setModelIfDone(0);
        }
        return true;
    }

    /**
     * On the first showing only, hides the this-event row for an event without a sync id, hides
     * the and-following row when the instance is the first in its series, and pre-checks all
     * events.
     */
    @Override
    public int configure(LinearLayout Parent) {
        if (mModification == Utils.MODIFY_UNINITIALIZED) {
            final boolean isSynced = !TextUtils.isEmpty(mModel.mSyncId);
            final boolean isFirstEvent = mModel.mIsFirstEventInSeries;

            if (!isSynced) {
                setVisibility(Parent, R.id.this_eventl, false);
            }
            if (isFirstEvent) {
                setVisibility(Parent,R.id.andFollowingl, false);
            }
            setState(Parent, R.id.allEvents, true);
        }

        return 0;
    }

    /**
     * Shows or hides the view with the given id; does nothing if that view is not in the layout.
     */
    private void setVisibility(View parent, int id, boolean state) {
        View v = parent.findViewById(id);
        if (v != null) {
            v.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets a checkbox or radio button's checked state; a missing id is ignored.
     */
    private void setState(View parent, int id, boolean state) {
        CompoundButton v = (CompoundButton) parent.findViewById(id);
        if (v != null) {
            v.setChecked(state);
        }
    }

    /**
     * AlertDialog form of the same choice, in which the list length depends on sync state and
     * series position. For a synced event that is not first, the items are [this, all, following],
     * so which 0, 1 and 2 map to selected, all and following. For an unsynced event that is not
     * first, the items are [all, following], which is why which 0 maps to MODIFY_ALL and which 1
     * maps to MODIFY_ALL_FOLLOWING when the event is not synced.
     */
    protected void displayEditWhichDialogOld()
    {
        if (mModification == Utils.MODIFY_UNINITIALIZED) {
            final boolean isSynced = !TextUtils.isEmpty(mModel.mSyncId);
            final boolean isFirstEvent = mModel.mIsFirstEventInSeries;
            int itemIndex = 0;
            Log("Selecting what to edit for "+showDate(mModel.mStart)+"--"+showDate(mModel.mEnd));
            
            CharSequence[] items;
            if (!isSynced) {
                if (isFirstEvent) {
                    items = new CharSequence[1];
                } else {
                    items = new CharSequence[2];
                }
            } else {
                if (isFirstEvent) {
                    items = new CharSequence[2];
                } else {
                    items = new CharSequence[3];
                }
                items[itemIndex++] = mContext.getText(R.string.modify_event);
            }
            items[itemIndex++] = mContext.getText(R.string.modify_all);
            if (!isFirstEvent) {
                items[itemIndex++] = mContext.getText(R.string.modify_all_following);
            }
            // Dismisses any earlier dialog so two choice dialogs never stack.
            if (mModifyDialog != null) {
                mModifyDialog.dismiss();
                mModifyDialog = null;
            }
            mModifyDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.edit_event_label)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                mModification = !isSynced ?
                                        Utils.MODIFY_ALL : Utils.MODIFY_SELECTED;
                                if (mModification == Utils.MODIFY_SELECTED) {
                                    mModel.mOriginalSyncId =
                                            isSynced ? mModel.mSyncId : null;
                                    mModel.mOriginalId = mModel.mId;
                                }
                            } else if (which == 1) {
                                mModification = isSynced ?
                                        Utils.MODIFY_ALL :
                                            Utils.MODIFY_ALL_FOLLOWING;
                            } else if (which == 2) {
                                mModification = Utils.MODIFY_ALL_FOLLOWING;
                            }
                            Log("Got "+mModification+ " from dialog");
                            setModelIfDone(0);
                        }
                    })
                .show();
            // Cancelling only logs; mModification stays uninitialized and no save happens.
            mModifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Log("Cancelled");
                        }
                    });
        }
    }

    /**
     * Clears one query bit and, once the mask is zero, runs the save. Example: when an event has
     * no attendee data and no alarm, its callback clears ATTENDEES and REMINDERS and then EVENT,
     * leaving 8 | 16 = 24 until the calendar and colour callbacks finish. Passing 0 re-runs the
     * completion step without clearing anything.
     */
    private void setModelIfDone(int queryType) {
        synchronized (this) {
            mOutstandingQueries &= ~queryType;
            if (mOutstandingQueries == 0) {
                if (mRestoreModel != null) {
                    mModel = mRestoreModel;
                }
                // A non-recurring event defaults to changing all; a recurring one shows the dialog
                // and returns, to be resumed from button.
                if (mShowModifyDialogOnLaunch && mModification ==
                        Utils.MODIFY_UNINITIALIZED) {
                    if (TextUtils.isEmpty(mModel.mRrule)) {
                        mModification = Utils.MODIFY_ALL;
                    } else {
                        displayEditWhichDialog();
                        return;
                    }
                }

                int clr = mModel.getEventColor();
                int cclr = mModel.getCalendarColor();
                Logger.LogMessage(Logger.INFO1, " SetModel " + queryType +
                        " colour=" + Integer.toHexString(clr) +
                        " ccolour " + Integer.toHexString(cclr));

                // For a copy, every link to the source row is cleared (URI, id, original sync id
                // and id, owner attendee id), and no original model is passed to the save.
                if (copy) {
                    mOriginalModel = null;
                    mModel.mUri = null;
                    mModel.mId = -1;
                    mModel.mOriginalSyncId = null;
                    mModel.mOriginalId = -1;
                    mModel.mOwnerAttendeeId = -1;
                }

                // Changing a single instance drops the recurrence rule; otherwise the rule's UNTIL
                // and weekday are moved by the same offset as the times.
                if (mModification == Utils.MODIFY_SELECTED) {
                    mModel.mRrule = null;
                } else {
                    loadModelRecurrence(mModel);
                }

                // The conditions short-circuit, so the times are shifted only when canModifyEvent
                // passes, and the reminders are normalised after the shift. modifyTime always
                // returns true; its effect is the shift itself.
                mHelper = new EditEventHelper(mContext, null);
                if (EditEventHelper.canModifyEvent(mModel) &&
                        modifyTime() && mModel.normalizeReminders()) {
                    Log("Would save "+ mModel.mTitle + "  start " + new Date(mModel.mStart) +
                          " mod=" + mModification + " rrule=" + mModel.mRrule +
                          " original start " + showDate(mModel.mOriginalStart));
                    if (mOriginalModel != null) {
                        Log("Original start " + new Date(mOriginalModel.mStart) +
                            " orrule=" + mOriginalModel.mRrule +
                            " ooriginal start " + showDate(mOriginalModel.mOriginalStart));
                    }
                    // A failing save is logged with its stack trace and not rethrown; mModel keeps
                    // its shifted times.
                    try {
                        mHelper.saveEvent(mModel, mOriginalModel, mModification);
                    } catch(Exception e) {
                        Logger.LogMessage(Logger.INFO1, " Threw " + e + " saving copy");
                        StackTraceElement[] list = e.getStackTrace();
                        showStackTrace(list);
                    }
                }
            }
        }
    }

    /**
     * Mutates mModel in place, so each call adds the offset again. Example: a start of 10:00 with
     * an offset of 86,400,000 ms becomes 10:00 on the next day, and the end moves by the same
     * amount.
     */
    private boolean modifyTime() {
        mModel.mStart += mTimeOffset;
        mModel.mEnd += mTimeOffset;
        Log("Event time is now "+showDate(mModel.mStart)+"--"+showDate(mModel.mEnd));
        return true;
    }

    /**
     * Formats a millisecond time for the log; -1 gives INVALID_DATE.
     */
    private String showDate(long date) {
        String rc = "INVALID_DATE";
        if (date != -1) {
            Date dt = new Date(date);
            rc = dt.toString();
        }
        return rc;
    }

    private void showStackTrace(StackTraceElement[] list) {
        for( int i=0; i<list.length; i++) {
            Log(list[i].toString());
        }
    }
    
    /**
     * Rewrites the rule string only if something changed. UNTIL is shifted only for a rule limited
     * by date rather than by count: it is parsed as UTC, moved by the offset and written back in
     * RFC 2445 form.
     */
    private void loadModelRecurrence(CalendarEventModel model) {
        boolean mod = false;
        if (model.mRrule != null) {
            // Get the existing rrule.
            EventRecurrence er = new EventRecurrence();
            er.parse(model.mRrule);
            
            if (er.count == 0 && er.until != null) {
                Time tt = new Time();
                tt.switchTimezone(Time.TIMEZONE_UTC);
                tt.parse(er.until);
                tt.normalize(false);
                long newUntil = tt.toMillis(false) + mTimeOffset;
                tt.set(newUntil);
                er.until = tt.format2445();
                mod = true;
            }

            /* if the event is weekly and repeats only on its own start day,
             * set the repeat day to the shifted start day
             */
            if (er.freq == EventRecurrence.WEEKLY) {
                // Collects the rule's BYDAY entries into one day-bit mask; an entry with no
                // mapping gives 0, is logged and is left out.
                int ndays = 0;
                for( int i=0; i<er.bydayCount; i++) {
                    int b = CreateEventView.erDayToOurs(er.byday[i]);
                    
                    if (b == 0) {
                        Log("*** unmapped repeat day");
                    } else {
                        ndays |= b;
                    }
                }
                int oldDay = getDayOfWeekBit(model.mStart);
                // The weekday is moved only when the rule repeats on exactly the start's own day.
                // Example: a weekly rule with BYDAY=MO, a Monday start and an offset of one day
                // becomes Tuesday; a rule with MO and WE gives a different mask and is left as it
                // is.
                if (oldDay == ndays) {
                    mod = true;
                    oldDay = getDayOfWeekBit(model.mStart + mTimeOffset);
                    CreateEventView.fillInRepeatDays(er, oldDay);
                }
            }
            if (mod) {
                model.mRrule = er.toString();
            }
        }
    }
    
    /**
     * Returns Calendar.DAY_OF_WEEK (Sunday = 1 through Saturday = 7) for the time in the device's
     * default time zone.
     */
    public static int getDayOfWeek(long mtime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mtime);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        return dow;
    }
    
    /**
     * Converts that weekday into the single-bit form used by CreateEventView, so it can be
     * compared with the BYDAY mask.
     */
    public static int getDayOfWeekBit(long mtime) {
        int dow = getDayOfWeek(mtime);
        return CreateEventView.getDayBit(dow);
    }

    /**
     * Receives each query's cursor on completion and owns closing it; each branch ends by clearing
     * its own token through setModelIfDone.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor returns without clearing its token's bit, so the mask cannot reach
            // zero from this reply.
            if (cursor == null) {
                return;
            }

            Activity activity = getActivity();
            // Once the activity is finishing, the cursor is closed and nothing else is loaded or
            // saved.
            if (activity == null || activity.isFinishing()) {
                cursor.close();
                return;
            }
            switch (token) {
                case TOKEN_EVENT:
                    // An empty event result starts no further queries, so the remaining bits stay
                    // set.
                    if (cursor.getCount() == 0) {
                       cursor.close();
                       break;
                    }

                    // Both models are filled from the same row before the cursor is closed, so
                    // they begin identical.
                    mOriginalModel = new CalendarEventModel();
                    EditEventHelper.setModelFromCursor(mOriginalModel, cursor);
                    EditEventHelper.setModelFromCursor(mModel, cursor);
                    cursor.close();
                    
                    mOriginalModel.mUri = mUri.toString();
                    mModel.mUri = mUri.toString();

                    /* recurring events give a duration rather than dtend */
                    boolean recurring = !TextUtils.isEmpty(mModel.mRrule);
                    // For a recurring event, the end is the start plus the parsed DURATION; for
                    // example, PT1H adds 3,600,000 ms. A parse failure is logged and leaves the
                    // end as loaded.
                    if (recurring) {
                        try {
                            Duration d = new Duration();
                            d.parse(mModel.mDuration);
                            mModel.mEnd = mModel.mStart + d.getMillis();
                            mOriginalModel.mEnd = mModel.mEnd;
                            Log("Got end as "+showDate(mModel.mEnd)+
                                    " from "+mModel.mDuration);
                        } catch (Exception e) {
                            Log("Threw "+e+" in CEH calculating end");
                        }
                    }
                    
                    /* use the instance's begin and end as the model's times */
                    mModel.mOriginalStart = mBegin;
                    // Records the instance times as the original ones, because the save works on
                    // this occurrence and not on the series start.
                    mModel.mOriginalEnd = mEnd;
                    // The instance is first in its series when its begin equals the series start
                    // read from the event row.
                    mModel.mIsFirstEventInSeries = (mBegin == mOriginalModel.mStart);
                    mModel.mStart = mBegin;
                    mModel.mEnd = mEnd;
                    
                    final long id = mModel.mId;
                    // Attendees are queried only for an event that has attendee data and a valid
                    // id; otherwise the bit is cleared right away.
                    if (mModel.mHasAttendeeData && id != -1) {
                        Uri attUri = Attendees.CONTENT_URI;
                        String[] selArgs = new String[] {
                                Long.toString(id)
                        };
                        mHandler.startQuery(TOKEN_ATTENDEES, null, attUri,
                                EditEventHelper.ATTENDEES_PROJECTION,
                                "event_id=? AND attendeeEmail IS NOT NULL",
                                selArgs, null);
                    } else {
                        setModelIfDone(TOKEN_ATTENDEES);
                    }

                    // Reminders are queried only when the event has an alarm. Otherwise both
                    // models get the empty list, with mModel holding a shallow clone, so that
                    // adding to its list leaves the original's list as it is.
                    if (mModel.mHasAlarm && mReminders == null) {
                        Uri rUri = Reminders.CONTENT_URI;
                        mHandler.startQuery(TOKEN_REMINDERS, null, rUri,
                                EditEventHelper.REMINDERS_PROJECTION, REMINDERS_WHERE,
                                new String[] {
                                    Long.toString(id)
                                }, null);
                    } else {
                        if (mReminders == null) {
                            mReminders = new ArrayList<CalendarEventModel.ReminderEntry>();
                        } else {
                            Collections.sort(mReminders);
                        }
                        mOriginalModel.mReminders = mReminders;
                        mModel.mReminders = (ArrayList<CalendarEventModel.ReminderEntry>)
                                mReminders.clone();
                        setModelIfDone(TOKEN_REMINDERS);
                    }

                    // Loads the row of the event's own calendar, then the palette of rows whose
                    // color_type is 1.
                    mHandler.startQuery(TOKEN_CALENDARS, null, Calendars.CONTENT_URI,
                            EditEventHelper.CALENDARS_PROJECTION,
                            "_id=?",
                            new String[] {
                                Long.toString(mModel.mCalendarId)
                            }, null);

                    mHandler.startQuery(TOKEN_COLORS, null, Colors.CONTENT_URI,
                            EditEventHelper.COLORS_PROJECTION, "color_type=1", null,
                            null);
                    // The event bit is cleared last; the calendar and colour bits are still set,
                    // so the save cannot start before those replies arrive.
                    setModelIfDone(TOKEN_EVENT);
                    break;
                    
                case TOKEN_ATTENDEES:
                    try {
                        // Reads the attendee columns by position: 0 id, 1 name, 2 email, 3
                        // relationship, 4 status. The organizer row sets the organizer email and
                        // whether it matches the owner account, ignoring case.
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(1);
                            String email = cursor.getString(2);
                            int status = cursor.getInt(4);

                            int relationship = cursor.getInt(3);
                            if (relationship == Attendees.RELATIONSHIP_ORGANIZER) {
                                if (email != null) {
                                    mModel.mOrganizer = email;
                                    mModel.mIsOrganizer = mModel.mOwnerAccount.
                                            equalsIgnoreCase(email);
                                    mOriginalModel.mOrganizer = email;
                                    mOriginalModel.mIsOrganizer =
                                            mOriginalModel.mOwnerAccount.equalsIgnoreCase(email);

                                }
                                // Overwrite the organizer name with the one in Attendees if it
                                // exists
                                if (TextUtils.isEmpty(name)) {
                                    // Without a name in the attendee row, the organizer's display
                                    // name falls back to the organizer email.
                                    mModel.mOrganizerDisplayName = mModel.mOrganizer;
                                    mOriginalModel.mOrganizerDisplayName = mOriginalModel.mOrganizer;
                                } else {
                                    mModel.mOrganizerDisplayName = name;
                                    mOriginalModel.mOrganizerDisplayName = name;
                                }
                            }

                            // Don't add yourself to the list
                            if (email != null && mModel.mOwnerAccount != null &&
                            		mModel.mOwnerAccount.equalsIgnoreCase(email)) {
                                // The owner's own row is kept only as the self attendee id and
                                // status and is not added to the guest list.
                                int attendeeId = cursor.getInt(0);
                                mModel.mOwnerAttendeeId = attendeeId;
                                mModel.mSelfAttendeeStatus = status;
                                mOriginalModel.mOwnerAttendeeId = attendeeId;
                                mOriginalModel.mSelfAttendeeStatus = status;
                                continue;
                            }
                            CalendarEventModel.Attendee
                            attendee = new CalendarEventModel.Attendee(name, email);
                            attendee.mStatus = status;
                            // The same Attendee object is added to both models.
                            mModel.addAttendee(attendee);
                            mOriginalModel.addAttendee(attendee);
                        }
                    } finally {
                        cursor.close();
                    }
                    setModelIfDone(TOKEN_ATTENDEES);
                    break;
                    
                case TOKEN_COLORS:
                    Log("TOKEN COLORS "+cursor.getCount());
                    // Builds a per-account palette from columns 1 account name, 2 account type, 3
                    // colour and 4 key, sorted by HSV; an empty result leaves the model's colour
                    // cache untouched.
                    if (cursor.moveToFirst()) {
                        EventColorCache cache = new EventColorCache();

                        do {
                            int colorKey = cursor.getInt(4);
                            int displayColor = Utils.getDisplayColorFromColor(cursor.getInt(3));
                            String accountName = cursor.getString(1);
                            String accountType = cursor.getString(2);
                            cache.insertColor(accountName, accountType, displayColor, colorKey);
                        } while (cursor.moveToNext());

                        cache.sortPalettes(new HsvColorComparator());
                        mModel.mEventColorCache = cache;
                    }
                    if( cursor != null ) {
                        cursor.close();
                    }
                    if (mModel.mCalendarAccountName != null &&
                            mModel.mCalendarAccountType == null) {
                    }

                    setModelIfDone(TOKEN_COLORS);
                    break;
                    
                case TOKEN_REMINDERS:
                    try {
                        // Each reminder entry is added to both models' lists, and both lists are
                        // then sorted.
                        while (cursor.moveToNext()) {
                            int minutes = cursor.getInt(1);
                            int method = cursor.getInt(2);
                            CalendarEventModel.ReminderEntry re =
                                CalendarEventModel.ReminderEntry.valueOf(minutes, method);
                            mModel.mReminders.add(re);
                            mOriginalModel.mReminders.add(re);
                        }
                        Collections.sort(mModel.mReminders);
                        Collections.sort(mOriginalModel.mReminders);
                    } finally {
                        cursor.close();
                    }
                    setModelIfDone(TOKEN_REMINDERS);
                    break;
                    
                case TOKEN_CALENDARS:
                    try {
                        // The same calendar row is applied to both models.
                        EditEventHelper.setModelFromCalendarCursor(mModel, cursor);
                        EditEventHelper.setModelFromCalendarCursor(mOriginalModel, cursor);
                    } finally {
                        cursor.close();
                    }
                    setModelIfDone(TOKEN_CALENDARS);
                    break;

                // A reply with any other token is only closed and clears no bit.
                default:
                    cursor.close();
                    break;
            }
        }
    }
    

}
