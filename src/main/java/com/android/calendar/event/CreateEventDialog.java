package com.android.calendar.event;

import android.Manifest;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.AsyncLocationListener;
import com.android.calendar.CalendarController;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.LayoutDialog;
import com.android.calendar.Utils;
import com.android.calendar.planet.AddressLookup;
import com.android.calendarcommon2.Duration;
import com.android.calendarcommon2.EventRecurrence;
import com.pripla.gemagenda.R;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The event editor: a stored event (one occurrence of it, for a series), a new event or
 * anniversary (a yearly all-day event) or an iCalendar file's event, shown in a CreateEventView.
 * Saves through EditEventHelper and deletes; for a series it first asks which occurrences
 * (copy_event_dialog, as CopyEventHelper does).
 */
public class CreateEventDialog extends DialogFragment implements View.OnClickListener,
        DialogInterface.OnKeyListener, LayoutDialog.Listener, AsyncLocationListener.callback,
        AddressLookup.Callback {

    private static final String BUNDLE_KEY_MODEL = "key_model";
    private static final String BUNDLE_KEY_ORIGINAL = "key_original";
    private static final String BUNDLE_KEY_EDIT_STATE = "key_edit_state";
    /** Tokens are single bits so they can be combined in mOutstandingQueries. */
    private static final int TOKEN_EVENT = 1 << 0;
    private static final int TOKEN_REMINDERS = 1 << 2;
    private static final int TOKEN_CALENDARS = 1 << 3;
    private static final int TOKEN_COLORS = 1 << 4;
    /**
     * The sign bit. No query ever clears it, so only startQuery replaces it with the real set of
     * tokens.
     */
    private static final int TOKEN_UNITIALIZED = 1 << 31;
    /** Writable calendars: the columns EditEventHelper.setModelFromCalendarCursor reads, then
     *  name (4) and colour (5). */
    static final String[] CALENDARS_PROJECTION = {Calendars._ID, Calendars.CALENDAR_ACCESS_LEVEL,
        Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_DISPLAY_NAME,
        Calendars.CALENDAR_COLOR};

    /**
     * Null while no view exists. Query results that arrive then are closed and dropped.
     */
    CreateEventView createEvent;
    private CalendarController.EventInfo mEvent;
    private Intent mIntent;
    private String mHeading;
    private int mIcon;
    private boolean mDeleteOnLaunch;
    private boolean mDeleting;
    private boolean mReadOnly;
    QueryHandler mHandler;
    EditEventHelper mHelper;
    /**
     * mModel is the edit. mOriginalModel is the stored state and stays null for a new event.
     * mRestoreModel is a saved model that replaces mModel once loading ends.
     */
    CalendarEventModel mModel, mOriginalModel, mRestoreModel;
    private Cursor mCalendars, mColors;
    private AsyncLocationListener mLocation;
    /**
     * Stays non-zero until every query has answered, so no model is saved or shown before then.
     */
    private int mOutstandingQueries = TOKEN_UNITIALIZED;
    /**
     * Stays uninitialized until save decides or the user picks which occurrences.
     */
    int mModification = Utils.MODIFY_UNINITIALIZED;
    private Uri mUri;
    private long mBegin;
    private long mEnd;

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A failed query leaves its token outstanding, so the model is never set.
            if (cursor == null) {
                return;
            }
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || createEvent == null) {
                cursor.close();
                return;
            }
            switch (token) {
            case TOKEN_EVENT:
                // An event that is gone leaves nothing to edit.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    dismiss();
                    return;
                }
                // Both models are read from the same row, and then mModel is moved to the opened
                // occurrence.
                mOriginalModel = new CalendarEventModel();
                EditEventHelper.setModelFromCursor(mOriginalModel, cursor);
                EditEventHelper.setModelFromCursor(mModel, cursor);
                cursor.close();
                mOriginalModel.mUri = mUri.toString();
                mModel.mUri = mUri.toString();
                // A series has a duration rather than an end.
                if (!TextUtils.isEmpty(mModel.mRrule)) {
                    Duration d = new Duration();
                    d.parse(mModel.mDuration);
                    // For example, a 09:00 start with a one-hour duration gives a 10:00 end.
                    mOriginalModel.mEnd = mOriginalModel.mStart + d.getMillis();
                }
                // The model holds the occurrence opened; the original, the stored row.
                mModel.mOriginalStart = mBegin;
                // True only when the opened occurrence is the start of the series; "and following"
                // is offered only when it is false.
                mModel.mIsFirstEventInSeries = mBegin == mOriginalModel.mStart;
                mModel.mStart = mBegin;
                // With no end given, the occurrence keeps the stored length: a 09:00–10:30 row
                // opened at 14:00 ends at 15:30.
                mModel.mEnd = mEnd > 0 ? mEnd : mBegin + mOriginalModel.mEnd - mOriginalModel.mStart;
                if (mModel.mHasAlarm) {
                    mHandler.startQuery(TOKEN_REMINDERS, null, Reminders.CONTENT_URI,
                            EditEventHelper.REMINDERS_PROJECTION, CopyEventHelper.REMINDERS_WHERE,
                            new String[] {Long.toString(mModel.mId)}, null);
                } else {
                    // The event and calendar tokens are still set here, so this never completes
                    // the model.
                    setModelIfDone(TOKEN_REMINDERS);
                }
                // The calendar and colour tokens are already counted in mOutstandingQueries. Their
                // queries start only once the row has loaded.
                startCalendarQueries();
                setModelIfDone(TOKEN_EVENT);
                break;
            case TOKEN_REMINDERS:
                while (cursor.moveToNext()) {
                    // Both models get the same entries, sorted below into the same order.
                    mModel.mReminders.add(CalendarEventModel.ReminderEntry.valueOf(
                            cursor.getInt(1), cursor.getInt(2)));
                    mOriginalModel.mReminders.add(CalendarEventModel.ReminderEntry.valueOf(
                            cursor.getInt(1), cursor.getInt(2)));
                }
                cursor.close();
                Collections.sort(mModel.mReminders);
                Collections.sort(mOriginalModel.mReminders);
                setModelIfDone(TOKEN_REMINDERS);
                break;
            case TOKEN_CALENDARS:
                // The calendars and colours stay open for the view until it goes.
                mCalendars = cursor;
                setModelIfDone(TOKEN_CALENDARS);
                break;
            case TOKEN_COLORS:
                // Closed in onDestroyView together with mCalendars.
                mColors = cursor;
                setModelIfDone(TOKEN_COLORS);
                break;
            default:
                // A cursor with an unknown token is still closed.
                cursor.close();
                break;
            }
        }
    }

    /** Opens the occurrence of an event from startMillis to endMillis. */
    public static CreateEventDialog newInstance(long eventId, long startMillis, long endMillis,
            boolean reschedule) {
        CreateEventDialog d = new CreateEventDialog();
        // calendarId -1 and a null timezone are read only for new events; a stored event keeps its
        // own.
        d.init(eventId, startMillis, endMillis,
                CalendarController.EventInfo.buildViewExtraLong(0, false, reschedule), null, -1, null);
        return d;
    }

    /** A new event at startMillis under a heading of its own. */
    public static CreateEventDialog newInstance(long startMillis, int iconRes, String title) {
        CreateEventDialog d = new CreateEventDialog();
        // End -1 gives the default length, and extraLong 0 a timed event.
        d.init(-1, startMillis, -1, 0, null, -1, null);
        d.mIcon = iconRes;
        d.mHeading = title;
        return d;
    }

    /** A new event filled from an insert intent (ImportActivity.getIntentFromICal). */
    public static CreateEventDialog newInstance(Intent icalIntent) {
        CreateEventDialog d = new CreateEventDialog();
        d.mIntent = icalIntent;
        // mEvent stays null, so startQuery only loads calendars and colours, and the model comes
        // from the intent in onAttach.
        d.setCancelable(false);
        return d;
    }

    /**
     * A new event, all day or an anniversary; end -1 gives an hour (a day when all day), title
     * the typed title, calendarId -1 the first writable calendar, timezone null the default.
     */
    public static CreateEventDialog newInstance(long start, long end, boolean allDay,
            boolean anniversary, StringBuffer title, long calendarId, String timezone) {
        CreateEventDialog d = new CreateEventDialog();
        // 16 marks an all day event, 32 an anniversary, as in CreateToDoDialog.
        d.init(-1, start, end, anniversary ? 32 : allDay ? 16 : 0, title, calendarId, timezone);
        return d;
    }

    private void init(long id, long startMillis, long endMillis, long extraLong,
            StringBuffer title, long calendarId, String timezone) {
        CalendarController.EventInfo info = new CalendarController.EventInfo();
        info.id = id;
        info.startTime = new Time();
        info.startTime.set(startMillis);
        // An endMillis of zero or less leaves endTime null, which later means no end was given.
        if (endMillis > 0) {
            info.endTime = new Time();
            info.endTime.set(endMillis);
        }
        info.extraLong = extraLong;
        info.eventTitle = title;
        info.calendarId = calendarId;
        info.timezone = timezone;
        mEvent = info;
        // The dialog closes only through its own buttons and keys.
        setCancelable(false);
    }

    /** Once loaded, the event is offered for deletion straight away. */
    public void deleteOnLaunch() {
        // Cleared once the model has loaded, and acted on only when the event is writable.
        mDeleteOnLaunch = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so the model and pending queries outlive a configuration
        // change.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach makes a fresh helper, handler and model for the new activity. A saved model,
        // if there is one, replaces the fresh model once the calendars load.
        mHelper = new EditEventHelper(activity, null);
        mHandler = new QueryHandler(activity.getContentResolver());
        mModel = new CalendarEventModel(activity, mIntent);
        // A timezone in the intent overrides the model's own.
        if (mIntent != null && mIntent.getStringExtra(Events.EVENT_TIMEZONE) != null) {
            mModel.mTimezone = mIntent.getStringExtra(Events.EVENT_TIMEZONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must come before the dialog's content is set, because requestFeature fails after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        createEvent = (CreateEventView) inflater.inflate(R.layout.create_event, container, false);
        // A stored event is edited, while extraLong 32 marks a new anniversary. An intent-built
        // dialog has no mEvent and gets new_event.
        int heading = mEvent != null && mEvent.id != -1 ? R.string.edit_event
                : mEvent != null && mEvent.extraLong == 32 ? R.string.new_anniversary
                : R.string.new_event;
        createEvent.setup(getChildFragmentManager(), mIcon,
                mHeading != null ? mHeading : getString(heading));
        for (int id : new int[] {R.id.select, R.id.cancel, R.id.delete, R.id.locate}) {
            createEvent.findViewById(id).setOnClickListener(this);
        }
        // Only sets the saved state aside; setModelIfDone applies it.
        if (savedInstanceState != null) {
            restoreModel(savedInstanceState);
        }
        // From API 23 the calendar permission is checked at run time; without it no query is
        // started and the view is never given a model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), R.string.calendar_permission_not_granted,
                    Toast.LENGTH_LONG).show();
        } else {
            startQuery();
        }
        return createEvent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set once the dialog exists, so back and escape still close a dialog that is not
        // cancelable.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fully loaded model is saved. Before that, a recreated dialog simply starts its
        // queries again.
        if (mOutstandingQueries == 0 && createEvent != null) {
            // The view writes its pending input into mModel before the model is serialized.
            createEvent.prepareForSave();
            outState.putSerializable(BUNDLE_KEY_MODEL, mModel);
            outState.putSerializable(BUNDLE_KEY_ORIGINAL, mOriginalModel);
            outState.putInt(BUNDLE_KEY_EDIT_STATE, mModification);
        }
    }

    private void restoreModel(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(BUNDLE_KEY_MODEL)) {
            // Kept apart from mModel so it outlives the fresh model made in onAttach and replaces
            // it when loading ends.
            mRestoreModel = (CalendarEventModel) savedInstanceState.getSerializable(BUNDLE_KEY_MODEL);
            mOriginalModel = (CalendarEventModel) savedInstanceState
                    .getSerializable(BUNDLE_KEY_ORIGINAL);
            mModification = savedInstanceState.getInt(BUNDLE_KEY_EDIT_STATE);
        }
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog so it is not sent when the view is
        // destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // Stops any location request and closes the cursors the view used. All of them are made
        // again with the next view.
        stopLocation();
        for (Cursor c : new Cursor[] {mCalendars, mColors}) {
            if (c != null) {
                c.close();
            }
        }
        mCalendars = mColors = null;
        createEvent = null;
        super.onDestroyView();
    }

    /**
     * A stored event waits for its row, reminders, the writable calendars and the colours; a new
     * or restored one only for the calendars and colours.
     */
    private void startQuery() {
        // A restored model skips reloading the row, because it already holds the edit.
        if (mRestoreModel == null && mEvent != null && mEvent.id != -1) {
            mUri = ContentUris.withAppendedId(Events.CONTENT_URI, mEvent.id);
            mBegin = mEvent.startTime.toMillis(false);
            mEnd = mEvent.endTime == null ? -1 : mEvent.endTime.toMillis(false);
            // All four tokens are set before the first query, so no early answer can bring the
            // count to zero.
            mOutstandingQueries = TOKEN_EVENT | TOKEN_REMINDERS | TOKEN_CALENDARS | TOKEN_COLORS;
            mHandler.startQuery(TOKEN_EVENT, null, mUri, EditEventHelper.EVENT_PROJECTION, null,
                    null, null);
            return;
        }
        if (mRestoreModel == null && mEvent != null) {
            // 32 marks an anniversary, which is always all day and yearly.
            boolean anniversary = mEvent.extraLong == 32;
            mModel.mAllDay = anniversary || mEvent.isAllDay();
            mModel.mStart = mEvent.startTime.toMillis(false);
            if (mModel.mAllDay) {
                // An all-day event starts at UTC midnight of the day it was asked for.
                mModel.mStart = CreateEventView.sameDay(mModel.mStart, TimeZone.getDefault(),
                        TimeZone.getTimeZone("UTC"));
            }
            // For example, an all-day start at 00:00 UTC ends 24 hours later; a timed start at
            // 09:00 ends at 10:00.
            mModel.mEnd = mEvent.endTime != null ? mEvent.endTime.toMillis(false) : mModel.mStart
                    + (mModel.mAllDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS);
            mModel.mRrule = anniversary ? "FREQ=YEARLY" : null;
            // -1 is filled from the first writable calendar in setModelIfDone.
            mModel.mCalendarId = mEvent.calendarId;
            if (mEvent.timezone != null) {
                mModel.mTimezone = mEvent.timezone;
            }
            // The title is moved into the model, and the caller's buffer is cleared so that it
            // is not used again.
            if (mEvent.eventTitle != null) {
                mModel.mTitle = mEvent.eventTitle.toString();
                mEvent.eventTitle.setLength(0);
            }
        }
        mOutstandingQueries = TOKEN_CALENDARS | TOKEN_COLORS;
        startCalendarQueries();
    }

    private void startCalendarQueries() {
        // Only calendars the user can at least contribute to, so mCalendars lists the writable
        // ones.
        mHandler.startQuery(TOKEN_CALENDARS, null, Calendars.CONTENT_URI, CALENDARS_PROJECTION,
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[] {Integer.toString(Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        // Only event colours, not calendar colours.
        mHandler.startQuery(TOKEN_COLORS, null, Colors.CONTENT_URI,
                EditEventHelper.COLORS_PROJECTION, Colors.COLOR_TYPE + "=?",
                new String[] {Integer.toString(Colors.TYPE_EVENT)}, null);
    }

    private void setModelIfDone(int queryType) {
        // Each answer clears its own bit. The model is set only when all bits are clear, whatever
        // order the answers arrive in.
        mOutstandingQueries &= ~queryType;
        if (mOutstandingQueries != 0) {
            return;
        }
        if (mRestoreModel != null) {
            mModel = mRestoreModel;
        }
        // A new event without a calendar goes into the first writable one. An event whose
        // calendar is not writable is only shown.
        if (mModel.mCalendarId == -1 && mCalendars.moveToFirst()) {
            mModel.mCalendarId = mCalendars.getLong(0);
        }
        // Read-only when the event's calendar is not among the writable ones or the event may not
        // be changed.
        mReadOnly = !EditEventHelper.setModelFromCalendarCursor(mModel, mCalendars)
                || !EditEventHelper.canModifyEvent(mModel);
        if (mOriginalModel != null) {
            // Gives the original the same calendar fields as the edit.
            EditEventHelper.setModelFromCalendarCursor(mOriginalModel, mCalendars);
        }
        createEvent.setModel(mModel, mCalendars, mColors);
        createEvent.findViewById(R.id.select).setEnabled(!mReadOnly);
        createEvent.findViewById(R.id.delete).setVisibility(
                mOriginalModel == null || mReadOnly ? View.GONE : View.VISIBLE);
        if (mDeleteOnLaunch && !mReadOnly) {
            // Cleared so that a later model load does not ask again.
            mDeleteOnLaunch = false;
            confirm(true);
        } else if (mEvent != null && mEvent.id != -1 && mEvent.isReschedule()) {
            // Rescheduling opens the start's date chooser.
            createEvent.showCalendar(false);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.select) {
            // A series first asks which occurrences; the answer saves.
            if (save()) {
                dismiss();
            }
        } else if (id == R.id.delete) {
            confirm(true);
        } else if (id == R.id.locate && mLocation == null) {
            mLocation = new AsyncLocationListener(getActivity(), 0, this);
            mLocation.start();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts only on key up, so one press closes the dialog once.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Saves the view's fields; false while the occurrences to change are still to be chosen. One
     * occurrence is saved without a rule, as an exception of its series.
     */
    private boolean save() {
        createEvent.prepareForSave();
        // A single event or a new one saves as all. A series waits for the user's choice, and
        // button() then calls save again.
        if (mModification == Utils.MODIFY_UNINITIALIZED) {
            if (mOriginalModel != null && !TextUtils.isEmpty(mOriginalModel.mRrule)) {
                confirm(false);
                return false;
            }
            mModification = Utils.MODIFY_ALL;
        }
        // The occurrence takes its series' sync id as its original and loses the rule, so it is
        // saved as an exception.
        if (mModification == Utils.MODIFY_SELECTED) {
            mModel.mRrule = null;
            mModel.mOriginalSyncId = mModel.mSyncId;
        }
        createEvent.saveReminderLed();
        // A false result from either step keeps the editor open.
        return mModel.normalizeReminders()
                && mHelper.saveEvent(mModel, mOriginalModel, mModification);
    }

    /**
     * Deletes the event, or of a series the occurrence (a cancelled exception), it and those
     * after it (the series ends before it) or all.
     */
    private void delete() {
        // Reached only from the choice dialog, which opens for an event that has an original.
        boolean series = !TextUtils.isEmpty(mOriginalModel.mRrule);
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, mOriginalModel.mId);
        if (series && mModification == Utils.MODIFY_SELECTED) {
            mModel.mRrule = null;
            mModel.mOriginalSyncId = mModel.mSyncId;
            mModel.mEventStatus = Events.STATUS_CANCELED;
            mHelper.saveEvent(mModel, mOriginalModel, Utils.MODIFY_SELECTED);
        } else if (series && mModification == Utils.MODIFY_ALL_FOLLOWING
                && !mModel.mIsFirstEventInSeries) {
            EventRecurrence er = new EventRecurrence();
            er.parse(mOriginalModel.mRrule);
            // COUNT is cleared because a rule may not carry both COUNT and UNTIL.
            er.count = 0;
            // Ends the series just before the opened occurrence.
            er.until = EditEventHelper.untilBefore(mOriginalModel, mModel.mOriginalStart);
            ContentValues v = new ContentValues();
            v.put(Events.RRULE, er.toString());
            // Token 0: the update is not waited for, and the editor closes at once.
            mHandler.startUpdate(0, null, uri, v, null, null);
        } else {
            mHandler.startDelete(0, null, uri, null, null);
        }
    }

    /** Asks which occurrences to change or delete; deleting a single event only asks to. */
    private void confirm(boolean delete) {
        // Read by configure and button when the choice dialog answers.
        mDeleting = delete;
        LayoutDialog.newInstance(R.layout.copy_event_dialog, this, R.id.discard, R.id.proceed)
                .show(getActivity().getFragmentManager(), "which");
    }

    @Override
    public int configure(LinearLayout parent) {
        boolean series = !TextUtils.isEmpty(mOriginalModel.mRrule);
        // As CopyEventHelper: "this event" only for a synced series, "and following" not from
        // its first occurrence; "all events" preselected.
        parent.findViewById(R.id.this_eventl).setVisibility(series
                && !TextUtils.isEmpty(mModel.mSyncId) ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.andFollowingl).setVisibility(series
                && !mModel.mIsFirstEventInSeries ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.allEvents).setVisibility(series ? View.VISIBLE : View.GONE);
        ((CompoundButton) parent.findViewById(R.id.allEvents)).setChecked(true);
        if (mDeleting) {
            ((TextView) parent.findViewById(R.id.topBar)).setText(series
                    ? R.string.delete_which_label : R.string.delete_event_label);
        }
        return -1;
    }

    @Override
    public boolean button(int id, LinearLayout parent) {
        // Discard leaves the choice open and the editor up.
        if (id == R.id.proceed && isAdded()) {
            // If neither option is checked, the choice falls through to all events.
            mModification = checked(parent, R.id.this_event) ? Utils.MODIFY_SELECTED
                    : checked(parent, R.id.andFollowing) ? Utils.MODIFY_ALL_FOLLOWING
                    : Utils.MODIFY_ALL;
            if (mDeleting) {
                delete();
            } else {
                // The result is not read; proceeding closes the editor either way.
                save();
            }
            dismiss();
        }
        return true;
    }

    private static boolean checked(View parent, int id) {
        return ((CompoundButton) parent.findViewById(id)).isChecked();
    }

    /** Stops the location request; false when none was running. */
    private boolean stopLocation() {
        // Returning false also makes a location callback that arrives after a stop do nothing.
        if (mLocation == null) {
            return false;
        }
        mLocation.stop();
        mLocation = null;
        return true;
    }

    @Override
    public void giveLocation(int value, double x, double y, double accuracy) {
        // The first fix is looked up as an address.
        if (stopLocation()) {
            new AddressLookup(getActivity(), this).execute(new AddressLookup.Request(x, y, 1, value));
        }
    }

    @Override
    public void sendError(int value, int e) {
        // Only a request that is still running reports its error.
        if (stopLocation()) {
            Toast.makeText(getActivity(), R.string.no_location, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void giveList(int requestId, List<Address> list) {
        // A lookup that finishes after the view is gone is dropped.
        if (createEvent == null) {
            return;
        }
        if (list == null || list.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        // Joins the first address's lines with ", ": "1 Main St" and "Springfield" give "1 Main
        // St, Springfield". An address with no lines gives an empty string.
        Address a = list.get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        }
        createEvent.setLocation(sb.toString());
    }
}
