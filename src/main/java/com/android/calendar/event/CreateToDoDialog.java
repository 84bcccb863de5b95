/*
 * A dialog fragment that creates a new to-do or edits an existing one, shown in a CreateToDoView.
 * A newInstance factory calls an init overload, which stores the start date and either an icon and
 * title or an EventInfo naming the to-do, its list and its title. onAttach builds the model and
 * the async QueryHandler, and onCreateView builds the view, wires its rows and calls startQuery.
 * startQuery either marks a new model ready at once or queries the to-do row and then its alarms.
 * Each finished step clears a bit in mOutstandingQueries, and setModelIfDone hands the model, or
 * one restored from saved state, to the view once no bits remain. Saving runs through
 * prepareForSave into PlanetToDoHelper.addToDo, and onSaveInstanceState carries the model and edit
 * state across recreation.
 */
package com.android.calendar.event;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarToDoModel;
import com.android.calendar.Logger;
import com.android.calendar.Utils;
import com.android.calendar.planet.PlanetToDoContract;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class CreateToDoDialog extends DialogFragment implements View.OnClickListener,
		CreateToDoView.onCreateToDoListener, DialogInterface.OnKeyListener {

	private static final boolean DEBUG = true;
	protected static final String TAG = "xxx";
	public static final boolean SHOW_SPINNER = false;
	CreateToDoView createToDo;

	private AppCompatActivity mContext;
	private static final String BUNDLE_KEY_EVENT = "key_event";
	private static final String BUNDLE_KEY_MODEL = "key_model";
	private static final String BUNDLE_KEY_READ_ONLY = "key_read_only";
	private static final String BUNDLE_KEY_SHOW_COLOR_PALETTE = "show_color_palette";
	private static final String BUNDLE_KEY_EDIT_ON_LAUNCH = "key_edit_on_launch";
	private static final String BUNDLE_KEY_EDIT_STATE = "key_edit_state";
	/**
	 * Query tokens are single bits so they can be cleared one at a time from mOutstandingQueries;
	 * TOKEN_ALL is 1 | 4 = 5, the two queries needed to load an existing to-do.
	 */
	private static final int TOKEN_TODO = 1 << 0;
	private static final int TOKEN_REMINDERS = 1 << 2;
	private static final int TOKEN_ALL = TOKEN_TODO | TOKEN_REMINDERS;
	private static final int TOKEN_TODOLIST = 1 << 4;
	private static final int TOKEN_CALENDARS = 1 << 3;
	/**
	 * Bit 31 is the int sign bit, so the initial value is nonzero and setModelIfDone cannot reach
	 * zero until startQuery replaces it with 0 or TOKEN_ALL.
	 */
	private static final int TOKEN_UNITIALIZED = 1 << 31;
	private CalendarController.EventInfo mEvent = null;
	private InputMethodManager mInputMethodManager;
	QueryHandler mHandler;

	CalendarToDoModel mModel;
	CalendarToDoModel mOriginalModel;
	CalendarToDoModel mRestoreModel;
	EditEventHelper mHelper;
	PlanetToDoHelper helper;
	Calendar mCalendar;
	String title;
	int icon;

	private static final String KEY_ICON_ID = "key_icon";
	private static final String KEY_DATE_ID = "key_date";
	private static final String KEY_TITLE_ID = "key_title";

	/**
	 * Runs the content queries asynchronously, and onQueryComplete chains the alarm query after
	 * the to-do query.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null cursor returns without clearing its token bit, so the model is never handed
			// to the view.
			if (cursor == null) {
				return;
			}

			Activity activity = getActivity();
			// If the host is gone or finishing, the cursor is still closed so it does not leak.
			if (activity == null || activity.isFinishing()) {
				cursor.close();
				return;
			}
			switch (token) {
			case TOKEN_TODO:
				// With no matching row, mOriginalModel stays null, so isEmptyNewEvent later judges
				// the to-do by mModel alone.
				if (cursor.getCount() == 0) {
					cursor.close();
				} else {
					// Both models are filled from the same row; mOriginalModel is the baseline
					// that prepareForSave passes to addToDo alongside the edited mModel.
					mOriginalModel = new CalendarToDoModel();
					PlanetToDoHelper.setModelFromCursor(mModel, cursor);
					PlanetToDoHelper.setModelFromCursor(mOriginalModel, cursor);
					mModel.mUri = mUri.toString();
					mOriginalModel.mUri = mUri.toString();
					cursor.close();
				}
				// Clears only the to-do bit: 5 & ~1 leaves 4, so the view waits for the reminders
				// step.
				setModelIfDone(TOKEN_TODO);
				// Without alarms, no second query runs and the reminders bit is cleared directly:
				// 4 & ~4 = 0 delivers the model.
				if (mModel.mHasAlarms) {
					Uri rUri = PlanetToDoContract.Alarm.CONTENT_URI;
					String remArgs[] = new String[] { Long.toString(mModel.mId) };
					Log("Doing reminder " + rUri + " " + remArgs[0]);
					mHandler.startQuery(TOKEN_REMINDERS, null, rUri,
							PlanetToDoHelper.REMINDER_ENTRY,
							"todo_id=?", remArgs,
							null);
				} else
					setModelIfDone(TOKEN_REMINDERS);

				break;
			case TOKEN_REMINDERS:
				try {
					while (cursor.moveToNext()) {
						// Columns 1 to 3 are read by position, so they must match the order of
						// PlanetToDoHelper.REMINDER_ENTRY.
						int minutes = cursor.getInt(1);
						int type = cursor.getInt(2);
						String extra = cursor.getString(3);
						Log("Adding reminder " + minutes + " " + type
								+ " for " + mModel.mId);
						CalendarToDoModel.ReminderEntry re = CalendarToDoModel.ReminderEntry
								.valueOf(minutes, type, extra);
						// The same ReminderEntry object goes into both lists.
						mModel.mReminders.add(re);
						mOriginalModel.mReminders.add(re);
					}
					// Both lists are sorted so the edited and original reminders are in the same
					// order.
					Collections.sort(mModel.mReminders);
					Collections.sort(mOriginalModel.mReminders);
				} finally {
					cursor.close();
				}
				setModelIfDone(TOKEN_REMINDERS);
				break;
			default:
				cursor.close();
				break;
			}
		}
	}

	/**
	 * Bitmask of token bits still pending; guarded by synchronized in setModelIfDone.
	 */
	private int mOutstandingQueries = TOKEN_UNITIALIZED;

	int mModification = Utils.MODIFY_UNINITIALIZED;
	private final Intent mIntent = null;
	private Uri mUri;
	private long mBegin;
	private long mEnd;
	/**
	 * Passed to CreateToDoView; its run() copies the view's modification mode back into this
	 * dialog.
	 */
	private final Done mOnDone = new Done();
	private boolean mEventColorInitialized = false;
	private int mEventColor;
	private long mCalendarId = -1;
	private boolean mSaveOnDetach = true;
	private boolean mIsReadOnly = false;
	public boolean mShowModifyDialogOnLaunch = false;
	private ArrayList<CalendarToDoModel.ReminderEntry> mReminders;

	/**
	 * Builds a dialog from a date, icon and title only; mEvent stays null, so startQuery skips the
	 * EventInfo branch.
	 */
	public static CreateToDoDialog newInstance(long startDate, int icon,
			String title) {
		CreateToDoDialog d = new CreateToDoDialog();
		d.init(startDate, icon, title);
		// Not cancelable, so back and outside touches do not close the dialog; back and escape
		// reach onKey instead, and cancelling needs confirmCancel.
		d.setCancelable(false);
		return d;
	}

	public static CreateToDoDialog newInstance(long todoId, long listId,
			long startMillis, long endMillis, StringBuffer title) {
		CreateToDoDialog d = new CreateToDoDialog();
		d.init(todoId, listId, startMillis, endMillis, title);
		d.setCancelable(false);
		return d;
	}

	/**
	 * Always a new to-do; allDay and anniversary are encoded in EventInfo.extraLong by init.
	 */
	public static CreateToDoDialog newInstance(long startMillis, long endMillis,
			boolean allDay, boolean anniversary, StringBuffer title,
			long calendarId) {
		CreateToDoDialog d = new CreateToDoDialog();
		d.init(startMillis, endMillis, allDay, anniversary, title, calendarId);
		d.setCancelable(false);
		return d;
	}

	private void init(long startDate, int icon, String title) {
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(startDate);
		this.title = title;
		this.icon = icon;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes, so fields such as mModel outlive
		// the view; onDestroyView depends on this.
		setRetainInstance(true);
		Log("CDD Dialog created");
		Activity activity = getActivity();
		// Keeps the soft keyboard hidden for the host window.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		createToDo = null;
		Log("***CDD onCreate " + savedInstanceState);
		// Restores what onSaveInstanceState wrote; onCreateView calls restoreModel again with its
		// own bundle, which only reassigns the same fields.
		if (savedInstanceState != null) {
			long startDate = savedInstanceState.getLong(KEY_DATE_ID);
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(startDate);
			title = savedInstanceState.getString(KEY_TITLE_ID);
			icon = savedInstanceState.getInt(KEY_ICON_ID);
			restoreModel(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log("CDD onSaveInstance");
		// mCalendar must already be set by init or by this restore, or this line throws.
		outState.putLong(KEY_DATE_ID, mCalendar.getTimeInMillis());
		outState.putString(KEY_TITLE_ID, title);
		outState.putInt(KEY_ICON_ID, icon);
		// Pushes the view's current input into mModel before it is serialized, so the view must
		// exist when state is saved.
		createToDo.prepareForSave();
		outState.putSerializable(BUNDLE_KEY_MODEL, mModel);
		outState.putInt(BUNDLE_KEY_EDIT_STATE, mModification);

		// The bundle is built once from mEvent and reused on later saves; start and end stay -1
		// when the Time is null.
		if (mEventBundle == null && mEvent != null) {
			mEventBundle = new EventBundle();
			mEventBundle.id = mEvent.id;
			mEventBundle.listid = mEvent.calendarId;
			if (mEvent.startTime != null) {
				mEventBundle.start = mEvent.startTime.toMillis(true);
			}
			if (mEvent.endTime != null) {
				mEventBundle.end = mEvent.endTime.toMillis(true);
			}
		}
		outState.putBoolean(BUNDLE_KEY_EDIT_ON_LAUNCH, mShowModifyDialogOnLaunch);
		outState.putSerializable(BUNDLE_KEY_EVENT, mEventBundle);

		outState.putBoolean(BUNDLE_KEY_READ_ONLY, mIsReadOnly);
	}

	/**
	 * Serializable snapshot of the to-do's id, list and times; -1 marks an unset field.
	 */
	private static class EventBundle implements Serializable {
		private static final long serialVersionUID = 1L;
		long id = -1;
		long start = -1;
		long end = -1;
		long listid = -1;
	}

	private EventBundle mEventBundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature must be requested before the dialog's content is set, so this runs
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		createToDo = new CreateToDoView(getActivity(), title, icon,
				getChildFragmentManager(), getLoaderManager(), mOnDone);
		createToDo.setId(R.id.create_event);
		createToDo.setOnKeyListener(this);

		// Each row found by id gets this fragment as click listener; ids not found in the view are
		// skipped.
		addListener(createToDo, R.id.select);
		addListener(createToDo, R.id.cancel);
		addListener(createToDo, R.id.text);
		addListener(createToDo, R.id.people);
		addListener(createToDo, R.id.alarms);
		addListener(createToDo, R.id.location);

		if (savedInstanceState != null) {
			restoreModel(savedInstanceState);
		}

		// From API 23 on, reading calendars needs the runtime permission; without it only a toast
		// is shown, startQuery does not run and the view never receives a model.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (ContextCompat.checkSelfPermission(mContext,
						Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(mContext, R.string.calendar_permission_not_granted,
					Toast.LENGTH_LONG).show();
		} else {
			startQuery();
		}
		return createToDo;
	}

	private void addListener(View v, int id) {
		// The cast assumes each listed id is a LinearLayout; another view type with that id throws
		// ClassCastException.
		LinearLayout button = (LinearLayout) v.findViewById(id);
		if (button != null) {
			button.setOnClickListener(this);
			// Blocking descendant focus lets the row take focus and clicks as one unit.
			button.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
	}

	private void Log(String str) {
		Log.d(TAG, str);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Transparent background on the dialog
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		Dialog d = getDialog();
		// Routes dialog key events to onKey, which forwards back, escape and enter to the view.
		d.setOnKeyListener(this);

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Log(id + " was selected");
		if (id == R.id.cancel) {
			// canChangeMiddle gates cancel and select; while it returns false the click is
			// ignored.
			if (createToDo.canChangeMiddle()) {
				selectButton(R.id.cancel, true, true);
				handleEscape();
			}
			return;
		}
		if (id == R.id.select) {
			if (createToDo.canChangeMiddle()) {
				// The dialog closes only when the to-do was actually stored; otherwise it stays
				// open for correction.
				if (prepareForSave()) {
					selectButton(R.id.select, true, true);
					dismiss();
				}
			}
			return;
		}
		if (id == R.id.text) {
			showText();
			return;
		}
		if (id == R.id.people) {
			showPeople();
			return;
		}
		if (id == R.id.alarms) {
			showAlarms();
			return;
		}
		if (id == R.id.location) {
			showLocation();
			return;
		}
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message of a retained dialog so it is not sent
		// when the view is destroyed.
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		if (createToDo != null) {
			createToDo.close();
		}

		super.onDestroyView();
	}

	/**
	 * Enter saves and dismisses, returning true even if the save fails; back and escape highlight
	 * cancel and ask for confirmation but return false, as do all other keys.
	 */
	public boolean onKeyDown(CreateToDoView ce, int keyCode, KeyEvent e) {
		boolean handled = true;
		Log("Got key " + keyCode + " " + e.isCtrlPressed() + " " + e.getAction());
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (prepareForSave()) {
				dismiss();
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
				selectButton(R.id.cancel, true, true);
				handleEscape();
			}
			handled = false;
		}
		return handled;
	}

	private void showText() {
		createToDo.showTextMiddle();
	}

	private void showPeople() {
		createToDo.showPeopleMiddle();
	}

	private void showAlarms() {
		createToDo.showAlarmMiddle();
	}

	private void showLocation() {
	}

	/**
	 * handleEscape is called when the user presses cancel or the back/escape
	 * key. This gives the user a chance to confirm their cancelation.
	 */
	private void handleEscape() {
		// When confirmCancel returns false, the dialog stays open.
		if (createToDo.confirmCancel()) {
			dismiss();
		}
	}

	/*
	 * Dismisses the dialog on -1 and clears the cancel highlight on 1.
	 */
	@Override
	public void onAction(int action) {
		if (action == DialogInterface.BUTTON_POSITIVE) {
			dismiss();
		} else if (action == 1) {
			selectButton(R.id.cancel, false, false);
		}
	}

	private void selectButton(int id, boolean selected, boolean submenu) {
		createToDo.highlightButton(id, selected, submenu);
	}

	public void test() {
	}

	/**
	 * Only back, escape and enter are forwarded, for both down and up actions; returning true
	 * keeps the dialog's own handling of these keys from running.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Note this doesn't do all the work one would have to to forward the
		// event
		// to the window in question.
		boolean handled = false;
		Log("Dialog onKey " + keyCode + " " + event.getAction());
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_ENTER) {
			createToDo.dispatchKeyEvent(event);
			handled = true;
		}
		return handled;
	}

	/**
	 * onAttach() called when the DialogFragment is attached to its host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires an AppCompatActivity host; any other activity throws
		// ClassCastException here.
		mContext = (AppCompatActivity) activity;
		mHelper = new EditEventHelper(activity, null);

		mHandler = new QueryHandler(activity.getContentResolver());
		// A fresh model is built on every attach; mIntent is always null here.
		mModel = new CalendarToDoModel(activity, mIntent);
		mInputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Clears the finished token's bits under the object lock; when none remain, a restored model
	 * takes precedence over the queried one. For a new to-do, startQuery sets 0 and calls this
	 * with 0, and 0 & ~0 = 0 delivers the model at once.
	 */
	private void setModelIfDone(int queryType) {
		Logger.LogMessage(Logger.INFO1,
				" SetModel " + queryType);
		synchronized (this) {
			mOutstandingQueries &= ~queryType;
			if (mOutstandingQueries == 0) {

				if (mRestoreModel != null)
				{
					mModel = mRestoreModel;
					createToDo.setModel(mModel);
					createToDo.setupCalendars();
				}
				else
				{
					createToDo.setModel(mModel);
					try
					{
						// Exceptions from setModification are logged and swallowed, so the dialog
						// keeps running with the model already set.
						createToDo.setModification(mModification);
					}
					catch (Exception e)
					{
						Log("Threw " + e + " in to do setMod");
					}
				}

			} else {
				Log(Integer.toHexString(mOutstandingQueries)
						+ " still outstanding");
			}
		}
	}

	/**
	 * mOriginalModel is non-null only after the to-do query returned a row, so an edited to-do is
	 * never treated as empty.
	 */
	boolean isEmptyNewEvent() {
		boolean ret;
		// Always keep it if we are editing.
		if (mOriginalModel != null)
			ret = false;
		else {
			ret = mModel.isEmpty();
			Log("Returning " + ret + " for isEmpty");
		}
		return ret;
	}

	protected void displayEditWhichDialog() {
		Log("Add ask to edit which events");
	}

	/**
	 * Sets up the model from the event info: a new to do gets its list and
	 * title directly, an existing one is loaded with a query.
	 */
	private void startQuery() {
		mUri = null;
		mBegin = -1;
		mEnd = -1;
		// The helper is created here, so getDefaultListID and prepareForSave depend on startQuery
		// having run first.
		helper = new PlanetToDoHelper(this.getContext());
		if (mEvent != null) {
			Logger.LogMessage(Logger.INFO1, " startQuery tid=" + mEvent.id + " all " + mEvent.extraLong + " title=" + mEvent.eventTitle
							+ " model " + mModel);
			// An id other than -1 means an existing to-do, loaded through a URI built by appending
			// the id to the to-do content URI.
			if (mEvent.id != -1) {
				mModel.mNewEvent = false;
				mModel.mId = mEvent.id;
				mUri = ContentUris.withAppendedId(
						PlanetToDoContract.ToDo.CONTENT_URI, mEvent.id);
				Log("URI is " + mUri);
			} else {
				mModel.mNewEvent = true;
				mModel.mId = -1;
				// List id -1 falls back to getDefaultListID, which asks the helper for a default
				// list with the localized name.
				if (mEvent.calendarId != -1)
					mModel.mToDoListId = mEvent.calendarId;
				else
					mModel.mToDoListId = getDefaultListID();
				if (mEvent.eventTitle != null) {
					mModel.mTitle = mEvent.eventTitle.toString();
					// The title is copied and then the caller's StringBuffer is emptied in place.
					mEvent.eventTitle.delete(0, mEvent.eventTitle.length());
					Log("Set model title to " + mModel.mTitle);
				}
			}
		}
		if (mReminders != null) {
			mModel.mReminders = mReminders;
		}
		// New to-dos need no query, so the mask is zeroed; existing ones set TOKEN_ALL before the
		// query starts so the two completions clear it.
		if (mModel.mNewEvent) {
			mOutstandingQueries = 0;
			setModelIfDone(0);
		} else {
			mOutstandingQueries = TOKEN_ALL;
			mHandler.startQuery(TOKEN_TODO, null, mUri,
					PlanetToDoHelper.TODO_ENTRY, null, null, null);
		}

	}

	// Saves everything in the model; returns whether the to do was stored.
	private boolean prepareForSave() {
		// Takes the view's current modification mode before saving.
		int oldMode = mModification;
		mModification = createToDo.mModification;
		Log("Got modification " + mModification + " from creatdialog was " + oldMode);
		boolean ret;
		// The view first writes its fields into mModel; an empty new to-do or reminders that fail
		// normalizeReminders return false without writing.
		if (createToDo.prepareForSave()) {
			if (isEmptyNewEvent() || !mModel.normalizeReminders())
				ret = false;
			else {
				Log("Would save " + mModel
						+ " omod=" + mOriginalModel + " new=" + mModel.mNewEvent
						+ " eid=" + mModel.mId + " ");
				// addToDo receives the original model as baseline; for a new to-do that baseline
				// is null.
				ret = helper.addToDo(mModel, mOriginalModel);
			}
		} else
			ret = false;
		return ret;
	}

	private long getDefaultListID() {
		String defname = getResources().getString(R.string.todo_defname);
		return helper.createDefaultToDoList(defname);
	}

	/**
	 * endMillis -1 leaves endTime null, so a saved EventBundle keeps end at -1.
	 */
	private void init(long todoId, long listId, long startMillis,
			long endMillis, StringBuffer title) {
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(startMillis);
		CalendarController.EventInfo info = new CalendarController.EventInfo();
		Log("CDD Init todoId=" + todoId + " list=" + listId);
		info.id = todoId;
		info.calendarId = listId;
		info.startTime = new Time();
		info.startTime.set(startMillis);
		if (endMillis != -1) {
			info.endTime = new Time();
			info.endTime.set(endMillis);
		}
		info.eventTitle = title;
		mEvent = info;
	}

	private void init(long startMillis, long endMillis, boolean allDay,
			boolean anniversary, StringBuffer title, long calendarId) {
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(startMillis);
		CalendarController.EventInfo info = new CalendarController.EventInfo();
		Log("CDD Init allDay=" + allDay + " anniversary=" + anniversary);
		info.id = -1;
		info.startTime = new Time();
		// The timezone is set to UTC before set(), so the millis are read as UTC fields for
		// all-day to-dos.
		if (allDay)
			info.startTime.timezone = Time.TIMEZONE_UTC;
		info.startTime.set(startMillis);
		if (endMillis != -1) {
			info.endTime = new Time();
			if (allDay)
				info.endTime.timezone = Time.TIMEZONE_UTC;
			info.endTime.set(endMillis);
		}
		info.calendarId = calendarId;

		// 16 marks an all day to do, 32 an anniversary
		if (allDay)
			info.extraLong = 16;
		// Anniversary is assigned last, so when both flags are true extraLong ends as 32.
		if (anniversary)
			info.extraLong = 32;
		mEvent = info;
		mEvent.eventTitle = title;
	}

	class Done implements EditEventHelper.EditDoneRunnable {
		private int mCode = -1;

		public void setDoneCode(int code) {
			Logger.LogMessage(Logger.INFO1,
					" set done code to " + code);
			mCode = code;
		}

		/**
		 * Clears mSaveOnDetach and takes the view's modification mode into this dialog.
		 */
		public void run() {
			mSaveOnDetach = false;

			int oldMode = mModification;
			mModification = createToDo.mModification;
			Log("Got modification " + mModification + " from createvent was " + oldMode);
			// MODIFY_UNINITIALIZED is replaced by MODIFY_ALL once the view reports done.
			if (mModification == Utils.MODIFY_UNINITIALIZED) {
				mModification = Utils.MODIFY_ALL;
			}


		}
	};

	/**
	 * Reads only the keys present; a restored model is kept in mRestoreModel and replaces mModel
	 * when setModelIfDone finds no queries left.
	 */
	private void restoreModel(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Log("\n");
			Log("\n");
			Log("Restore Model");
			if (savedInstanceState.containsKey(BUNDLE_KEY_MODEL)) {
				mRestoreModel = (CalendarToDoModel) savedInstanceState
						.getSerializable(BUNDLE_KEY_MODEL);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_EDIT_STATE)) {
				mModification = savedInstanceState.getInt(BUNDLE_KEY_EDIT_STATE);
			}

			if (savedInstanceState.containsKey(BUNDLE_KEY_EDIT_ON_LAUNCH)) {
				mShowModifyDialogOnLaunch = savedInstanceState.getBoolean(BUNDLE_KEY_EDIT_ON_LAUNCH);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_EVENT)) {
				mEventBundle = (EventBundle) savedInstanceState.getSerializable(BUNDLE_KEY_EVENT);
			}
			if (savedInstanceState.containsKey(BUNDLE_KEY_READ_ONLY)) {
				mIsReadOnly = savedInstanceState.getBoolean(BUNDLE_KEY_READ_ONLY);
			}
		}
	}
}
