/*
 * Reads and writes to-do lists, to-do items and their alarms through a content provider, using the
 * context's ContentResolver. Lookups, counts and simple inserts run synchronously on
 * contentResolver. Saves and deletes driven by the editor are built as ContentProviderOperation
 * batches and passed to the AsyncQueryService taken from the activity, so they only queue work and
 * return before it is applied. The cursor readers rely on the index constants matching the
 * projection arrays. Completion dates and the agenda visibility threshold are both whole UTC days
 * counted from the epoch.
 */
package com.android.calendar.planet;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendar.AbstractCalendarActivity;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarToDoModel;
import com.android.calendar.Logger;
import com.android.calendar.Utils;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class PlanetToDoHelper {
	public static final int TITLE_INDEX        = 0;
	public static final int ID_INDEX           = 1;
	public static final int LISTID_INDEX       = 2;
	public static final int PRIORITY_INDEX     = 3;
	public static final int STATUS_INDEX       = 4;
	public static final int HAS_ALARM_INDEX    = 5;
	public static final int DATED_INDEX        = 6;
	public static final int DUE_DATE_INDEX     = 7;
	public static final int SHOW_IN_AGENDA_INDEX = 8;
	public static final int SHOW_DATE_AS_INDEX = 9;
	public static final int TEXT_COLOUR_INDEX  = 10;
	public static final int TEXT_STYLE_INDEX   = 11;
	public static final int COMPLETION_DATE_INDEX = 12;
	public static final int DATA1_INDEX        = 13;
	public static final int DATA2_INDEX        = 14;
	public static final int DATAS1_INDEX       = 15;
	public static final int DATAS2_INDEX       = 16;
	/**
	 * Used for every synchronous query, insert, update and delete in this helper; set once from
	 * the constructor's context.
	 */
	ContentResolver contentResolver;
	/**
	 * Stays null when the context is not an AbstractCalendarActivity or the call throws;
	 * deleteToDo, deleteList and the model form of addToDo call it without checking, so they need
	 * a context for which it was set.
	 */
	private AsyncQueryService     mService;	
    private static final String[] GET_ID_TODO_PROJECTION = new String[] {
        "_id", // 0
    };
    private static final String[] GET_ID_TODOLIST_PROJECTION = new String[] {
        "_id", // 0
    };
	
	public static final String[] GET_ALL_TODOLIST_PROJECTION = new String[] {
	    "_id", // 0
	    "todolist_id", // 1
	    "title", // 2

	};
	
    private static final String[] TODO_DEBUG = new String[] {
    	"title",
        "todo_id",
        "todolist_id",
        "priority",
        "status",
        "has_alarm",
        "dated",
        "due_date",
    };
    
    public static final String [] TODO_ENTRY = new String [] {
    	"title", //0 title
    	"_id", //1 id
    	"todolist_id",//2 todo list id
    	"priority", //3 priority
    	"status", //4 status
    	"has_alarm", //5 'has alarm'
    	"dated", //6 has been dated
    	"due_date", //7 due date
    	"show_in_agenda", //8 show in agenda
    	"show_date_as", //9 how to show the date
    	"text_colour", //10
    	"text_style", //11
    	"completion_date", //12
    	"data1", //13
    	"data2", //14
    	"datas1", //15
    	"datas2", //16
    };
    
    public static final String [] TODO_STATUS = new String [] {
    	"status", //0 status
    };
	public static final String[] REMINDER_ENTRY = new String[] {
		"_id", //0
		"minutes", //1
		"type", //2
		"extra", //3
		"todo_id", //4
	};
	
    public static final int REM_ID_INDEX = 0;
    public static final int REM_MINUTE_INDEX = 1;
    public static final int REM_TYPE_INDEX = 2;
    public static final int REM_EXTRA_INDEX = 3;
    /**
     * The single placeholder is filled by a plain argument in saveReminders and by a back
     * reference in saveRemindersWithBackRef.
     */
    public static final String REMINDERS_WHERE = "todo_id=?";
	
    public static final String TODO_WHERE = "todolist_id=?";
    
    /**
     * Negative results from createDefaultToDoList; -1 is also what the getIDFor* lookups return
     * when no row matches.
     */
    public static final long GENERAL_ERROR = -1;
    public static final long SECURITY_ERROR = -2;
    public static final long ILLEGAL_ERROR = -3;
    /**
     * Values of the show_date_as column that getDescription checks; any other value leaves the
     * title without a date.
     */
    public static final int SHOW_DATE_AS_NONE = 0;
    public static final int SHOW_DATE_AS_DAY = 1;
    public static final int SHOW_DATE_AS_DATE = 2;
    private static final int SHOW_IN_AGENDA_MASK = 1;
    private static final int SHOW_DATE_AS_DIVIDER = 2;
    private static final int SHOW_DATE_AS_MASK = 6;
  
    /**
     * Milliseconds in a day; dividing and multiplying epoch millis by it truncates a time to the
     * preceding UTC midnight.
     */
    private static final long ONE_DAY = 86400000L;

    // completed items are still shown while their completion date is after the threshold
    public static final String TODO_UNCOMPLETE_WHERE =
			"(((status != 4) OR ((status = 4) AND (completion_date >? )))AND (show_in_agenda=1))";
    
    /**
     * Earliest due date first; undated items are stored with due_date 0, so they sort ahead of
     * dated ones.
     */
    public static final String TODO_UNCOMPLETE_SORT = "due_date ASC";
	Context mContext;

    private static final long ONE_HOUR = 3600*1000L;
    /**
     * Shared by getCursorDate, which empties the builder before each use and turns the result into
     * a String before returning.
     */
    StringBuilder mStringBuilder;
    Formatter mFormatter;
    
	/**
	 * The try/catch absorbs the cast failure when the context is not an AbstractCalendarActivity,
	 * leaving mService null while the synchronous methods still work.
	 */
	public PlanetToDoHelper(Context context) {
		mContext = context;
		contentResolver = context.getContentResolver();
		mService = null;
		try {
		    mService = ((AbstractCalendarActivity) context).getAsyncQueryService();
		}
		catch (Exception e)
		{
			
		}
        mStringBuilder = new StringBuilder(50);
        mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

	}
	
	public boolean haveToDo(long listId, long todoId) {
		Cursor c = getToDoCursor(listId, todoId, GET_ID_TODO_PROJECTION);
		boolean ret = cursorHasEntries(c);
		if (c != null)
			c.close();
		return ret;
	}
	
	/**
	 * Returns the local _id of the first row for that list and remote item pair, or -1 when none
	 * is found or the query returns null.
	 */
	public long getIDForToDo(long listId, long todoId) {
		long id = -1;
		Cursor c = getToDoCursor(listId, todoId, GET_ID_TODO_PROJECTION);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	/**
	 * Both ids are long values joined straight into the selection, so no selection arguments are
	 * needed.
	 */
	private Cursor getToDoCursor(long listId, long todoId,
			String[] projection) {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		String selection = "todolist_id=" + listId +
				" AND todo_id=" + todoId;
		Cursor c = contentResolver.query(uri, projection, selection, null, null);
		return c;
	}
	
	private Cursor getToDoListCursor(long listId, String[] projection) {
		Uri uri = PlanetToDoContract.ToDoList.CONTENT_URI;
		String selection = "todolist_id=" + listId;
		Cursor c = contentResolver.query(uri, projection, selection, null, null);
		return c;
	}
	
	/**
	 * A list counts as existing when at least one row has that local _id; a null cursor is
	 * reported as not existing.
	 */
	private boolean toDoListExists(long listId) {
		boolean ret = false;
		Uri uri = PlanetToDoContract.ToDoList.CONTENT_URI;
		String selection = "_id=" + listId;
		Cursor c = contentResolver.query(uri, GET_ID_TODOLIST_PROJECTION, selection, null, null);
		if (c != null)
		{
			if (c.getCount() != 0)
				ret = true;
			else
			    ret = false;
			c.close();
		}
		return ret;
		
	}
	
	/**
	 * The title goes in as a selection argument; a null title becomes the text "null" through
	 * String.valueOf.
	 */
	private Cursor getToDoListCursor(String title, String[] projection) {
		Uri uri = PlanetToDoContract.ToDoList.CONTENT_URI;
		String selection = "title=?";
		String[] selectionArgs = new String[] { String.valueOf(title) };
		Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, null);
		return c;
	}


	public long getIDForToDoList(long listId) { //given the remote list ID return the local ID
		long id = -1;
		Cursor c = getToDoListCursor(listId, GET_ID_TODOLIST_PROJECTION);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	public long getIDForToDoList(String title) { //given the title for new list return its ID
		long id = -1;
		Cursor c = getToDoListCursor(title, GET_ID_TODOLIST_PROJECTION);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	/**
	 * Null-tolerant test; it does not move or close the cursor.
	 */
	private boolean cursorHasEntries(Cursor c) {
		return c != null && c.getCount() > 0;
	}
	
	private Cursor getAlarmCursor(long todoId, String[] projection) {
		Uri uri = PlanetToDoContract.Alarm.CONTENT_URI;
		String selection = "todo_id=" + todoId;
		Cursor c = contentResolver.query(uri, projection, selection, null, null);
		return c;
	}
	
	public int deleteAlarms(long eventId) {
		Uri uri = PlanetToDoContract.Alarm.CONTENT_URI;
		String selection = "todo_id=" + eventId;
		return contentResolver.delete(uri, selection, null);
	}
	
	/**
	 * Runs the batch synchronously on the calling thread, unlike the startBatch calls elsewhere,
	 * and lets provider failures propagate to the caller.
	 */
	public void applyBatch(String authority, ArrayList<ContentProviderOperation> batch)
			throws OperationApplicationException, RemoteException {
		Logger.LogMessage(Logger.INFO1, "Applying " + batch.size() + " operations for " + authority);
		contentResolver.applyBatch(authority, batch);
	}
	
	private static void Log(String message)
	{
		Logger.LogMessage(Logger.INFO1, message);
	}
	
	/**
	 * Inserts a list row marked as synced and returns the local id taken from the last path
	 * segment of the returned row URI.
	 */
	public long addToDoList(String title, long listid) {
		Uri uri = PlanetToDoContract.ToDoList.CONTENT_URI;
		ContentValues args = new ContentValues();
		args.put("todolist_id", listid);
		args.put("title", title);
		args.put("isSynced", true);
		Uri res = contentResolver.insert(uri,  args);
		long id = ContentUris.parseId(res);
		return id;
		
	}
	/**
	 * Lookup by title, insert with remote list id 0 if missing, then look up again so the returned
	 * id is the stored _id. A SecurityException gives -2 and an IllegalArgumentException gives -3;
	 * any other exception keeps whatever id was already held, usually -1.
	 */
	public long createDefaultToDoList(String name) {
		long id = -1;
		try {
			id = getIDForToDoList(name);
			if (id == -1) {
				addToDoList(name, 0);
				id = getIDForToDoList(name);
			}
		}
		catch (SecurityException ex) {
			Log("Threw " + ex + " creating todo");
			id = SECURITY_ERROR;
		}
		catch (IllegalArgumentException ie) {
			Log("Threw " + ie + " creating todo");
			id = ILLEGAL_ERROR;
		}
		catch (Exception e) {
			Log("Threw " + e + " creating todo");
		}
		return id;
	}
	/**
	 * Logs one line per to-do row; an exception raised partway leaves the cursor open and ends the
	 * dump with a log line.
	 */
	public void dumpDatabase() {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		try {
			Cursor c = contentResolver.query(uri, TODO_DEBUG,null,null,null );
			if (c != null) {
				while (c.moveToNext()) {
					String title = c.getString(TITLE_INDEX);
					long tid = c.getLong(ID_INDEX);
					long tlid = c.getLong(LISTID_INDEX);
					long priority = c.getLong(PRIORITY_INDEX);
					int status = c.getInt(STATUS_INDEX);
					int hasAlarm =  c.getInt(HAS_ALARM_INDEX);
					int dated= c.getInt(DATED_INDEX);
					long dueDate =  c.getLong(DUE_DATE_INDEX);
					Logger.LogMessage(Logger.INFO1,"ToDo " + tid + " from " + tlid + " is " + title + " d:" + getTime(dueDate) + " s:" + status + " p:" + priority );
				}
				c.close();
			}
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Dump calenders threw " + e);
		}
	}
	
	

	private String getTime(long time) {
		return JulianDateTime.fromTimeStamp(time).toString();
	}

	/**
	 * Idempotent per list and remote item: an existing row's _id is returned unchanged without
	 * updating the title, priority or status. A new row is undated, has due_date 0, shows in the
	 * agenda and has no alarm.
	 */
	public long addToDo(long listId, long tid, String title, int priority, int status) {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		long id = getIDForToDo(listId, tid);
		if (id == -1) {
			ContentValues args = new ContentValues();
			int dated = 0; //dated
			int showDateAs = 0; //show date as
			int showInAgenda = 1; //show in agenda
			args.put("todo_id", tid);
			args.put("todolist_id", listId);
			args.put("title", title);
			args.put("priority", priority);
			args.put("dated", dated);
			args.put("due_date", 0);
			args.put("show_date_as", showDateAs);
			args.put("show_in_agenda", showInAgenda);
			args.put("status", status);
			args.put("has_alarm", 0);
			Uri res = contentResolver.insert(uri, args);
			id = ContentUris.parseId(res);

		}
		return id;
	
	}
	
	/**
	 * Any query failure yields an empty list rather than an exception.
	 */
	public ArrayList<PlanetToDo> getToDos() {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		ArrayList<PlanetToDo> list;
		try {
			Cursor c = contentResolver.query(uri, TODO_ENTRY, null, null, null);
			list = getToDos(c);
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todos threw " + e);
			list = new ArrayList<PlanetToDo>();
		}
		return list;
	}
	
	/**
	 * Counts every to-do row whatever its status; errors and a null cursor give 0.
	 */
	public int getToDoCount() {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		int count = 0;
		try {
			Cursor c = contentResolver.query(uri, TODO_STATUS, null, null, null);
			if (c !=null) {
				count = c.getCount();
				c.close();
			}
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todos threw " + e);
		}
		return count;
	}

	/**
	 * Delegates to the two-argument form, which closes the cursor.
	 */
	public static ArrayList<PlanetToDo> getToDos(Cursor c) {
		ArrayList<PlanetToDo> list = new ArrayList<PlanetToDo>();
		getToDos(c, list);
		return list;

	}
	
	/**
	 * Closes the cursor when done.
	 */
	public static void getToDos(Cursor c, ArrayList<PlanetToDo> list) {
		// A null cursor leaves the list unchanged.
		if (c != null) {
			while (c.moveToNext()) {
				String title = c.getString(TITLE_INDEX);
				long tid = c.getLong(ID_INDEX);
				long tlid = c.getLong(LISTID_INDEX);
				int priority = c.getInt(PRIORITY_INDEX);
			    int status = c.getInt(STATUS_INDEX);
			    int hasAlarm =  c.getInt(HAS_ALARM_INDEX);
			    int dated= c.getInt(DATED_INDEX);
			    long dueDate =  c.getLong(DUE_DATE_INDEX);
			    int showInAgenda = c.getInt(SHOW_IN_AGENDA_INDEX);
			    int showDateAs = c.getInt(SHOW_DATE_AS_INDEX);
			    int tc = c.getInt(TEXT_COLOUR_INDEX);
			    int ts = c.getInt(TEXT_STYLE_INDEX);
			    
				// Integer flag columns become booleans by a nonzero test; completion date and the
				// data columns are not carried into PlanetToDo.
				list.add(new PlanetToDo(tlid, tid, title, status, priority, dated != 0,
						dueDate, showInAgenda != 0, showDateAs, tc, ts, hasAlarm != 0));
			}
			c.close();
		}
	}

	/**
	 * tid is the local _id. Every status change also stamps completion_date with today's UTC
	 * midnight, and the result is the number of rows updated.
	 */
	public long updateStatus(long tid, int status) {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		ContentValues args = new ContentValues();
		long date = getCompletionDate();
		Log("Setting status " + status + " for item " + tid + " " + getDate(date));
		args.put("status", status);
		args.put("completion_date", date);
		String selection = "_id=" + tid;
		return contentResolver.update(uri, args, selection, null);
	}

	public ArrayList<CalendarToDoModel.ReminderEntry> getReminders() {
		Uri uri = PlanetToDoContract.Alarm.CONTENT_URI;
		ArrayList<CalendarToDoModel.ReminderEntry> list = new ArrayList<CalendarToDoModel.ReminderEntry>();
		try {
			Cursor c = contentResolver.query(uri, REMINDER_ENTRY, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					long id = c.getLong(REM_ID_INDEX);
					int minutes = c.getInt(REM_MINUTE_INDEX);
					int type = c.getInt(REM_TYPE_INDEX);
					String extra = c.getString(REM_EXTRA_INDEX);
					long reminderToDoId =  c.getLong(4);
					Log("Got reminder " + minutes + " id " + id + " type " + type + " todo=" + reminderToDoId);
					list.add(CalendarToDoModel.ReminderEntry.valueOf(minutes, type, extra));
					
				}
				c.close();
			}
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todolist threw " + e);
		}
		return list;
	}
	
	/**
	 * Any query failure is logged and an empty list returned.
	 */
	public ArrayList<PlanetToDoList> getToDoLists() {
		Uri uri = PlanetToDoContract.ToDoList.CONTENT_URI;
		ArrayList<PlanetToDoList> list;
		try {
			Cursor c = contentResolver.query(uri, GET_ALL_TODOLIST_PROJECTION, null, null, null);
		    list = getToDoLists(c);

		}
		catch (Exception e) {
			list = new ArrayList<PlanetToDoList>();
			Logger.LogMessage(Logger.INFO1,"Get todolist threw " + e);
		}
		return list;
	}
	

	public static ArrayList<PlanetToDoList> getToDoLists(Cursor c) {
		ArrayList<PlanetToDoList> list = new ArrayList<PlanetToDoList>();
		if (c != null) {
		    while (c.moveToNext())
			{
				long tlid = c.getLong(0);
				long plid = c.getLong(1);
			    String title = c.getString(2);
			    list.add(new PlanetToDoList(title, tlid, plid));
			}
		    c.close();
		}
	    return list;

		
	}

	/**
	 * Builds a CalendarToDoModel object from a cursor if it contains exactly one
	 * todo. Does not close the cursor
	 *
	 * The cursor must be from a query with {@link #TODO_ENTRY}.
	 *
	 * @param model the CalendarToDoModel object to set data from
	 * @param cursor the cursor containing the query
	 */
	public static void setModelFromCursor(
			CalendarToDoModel model, Cursor cursor) {
		// Zero or several rows leave the model untouched; the cursor's position is moved but it is
		// never closed here.
		if (model == null || cursor == null || cursor.getCount() != 1) {
			Log("Attempted to build non-existent model or from an incorrect query.");
			return;
		}

		// Clearing first keeps fields that are not read from the cursor, such as reminders, from
		// keeping values from an earlier item.
		model.clear();

		cursor.moveToFirst();

		model.mNewEvent = false;
		// mId is the local _id, which writeModelValues and the update path later use to identify
		// the row.
		model.mId = cursor.getInt(ID_INDEX);
		model.mTitle = cursor.getString(TITLE_INDEX);
		model.mToDoListId = cursor.getInt(LISTID_INDEX);
		model.mPriority = cursor.getInt(PRIORITY_INDEX);
		model.mStatus = cursor.getInt(STATUS_INDEX);
		model.mHasAlarms = getBoolean(cursor, HAS_ALARM_INDEX);
		model.mDated = getBoolean(cursor, DATED_INDEX);
		model.mDueDate = cursor.getLong(DUE_DATE_INDEX);
		model.mShowInAgenda = getBoolean(cursor, SHOW_IN_AGENDA_INDEX);
		model.mShowDateAs = cursor.getInt(SHOW_DATE_AS_INDEX);
		model.mTextColour = cursor.getInt(TEXT_COLOUR_INDEX);
		model.mTextStyle = cursor.getInt(TEXT_STYLE_INDEX);
		model.mCompletionDate = cursor.getLong(COMPLETION_DATE_INDEX);
		model.mData1 =  cursor.getLong(DATA1_INDEX);
		model.mData2 =  cursor.getLong(DATA2_INDEX);


		model.mDatas1 = cursor.getString(DATAS1_INDEX);
		model.mDatas2 = cursor.getString(DATAS2_INDEX);

	}
	
	private static boolean getBoolean(Cursor cursor, int index) {
		return cursor.getInt(index) != 0;
	}

	public boolean addToDo(CalendarToDoModel mModel, CalendarToDoModel mOriginal) {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		ArrayList<ContentProviderOperation> ops =
			    new ArrayList<ContentProviderOperation>();
		boolean ret = false;
		if (toDoListExists(mModel.mToDoListId)) {
			ContentValues args = new ContentValues();
			if (mModel.mNewEvent)
			{

				writeModelValues(args, mModel);
				args.put("todo_id", 0);
				args.put("status", PlanetToDo.STATUS_NONE);
				Log("New event ");
			     // insert the new todo; the reminders refer back to this operation
		         int eventIdIndex = ops.size();

			     // The insert's position in ops, recorded just before, is what the alarm
			     // operations refer back to.
			     ops.add(ContentProviderOperation.newInsert(uri)
				         .withValues(args)
				     .build());


			     ArrayList<CalendarToDoModel.ReminderEntry> reminders = mModel.mReminders;
		    	 ArrayList<CalendarToDoModel.ReminderEntry> originalReminders;

			     // With no original model the reminders are compared with an empty list, but
			     // forceSave is true so they are written either way.
			     if (mOriginal != null)
				     originalReminders = mOriginal.mReminders;
			     else
			    	 originalReminders = new ArrayList<CalendarToDoModel.ReminderEntry>();

		    	 // Adds one delete and one insert per reminder after the item insert, all in the
		    	 // same batch.
		    	 saveRemindersWithBackRef(ops, eventIdIndex, reminders, originalReminders, true);
			     mService.startBatch(mService.getNextToken(), null, PlanetToDoContract.CONTENT_AUTHORITY, ops, 0);
			     ret = true;
		    		
		    		
			}
			else {
				writeModelValues(args, mModel);
				// Only logged; the update itself targets mUri, which addresses the row directly.
				String selection = "_id=" + mModel.mId;
				Log("Update " + selection + " " + mModel.mUri);
				if (mModel.mUri != null) {
					uri = Uri.parse(mModel.mUri);
					ops.add(ContentProviderOperation.newUpdate(uri)
					         .withValues(args)
					     .build());
					ArrayList<CalendarToDoModel.ReminderEntry> reminders = mModel.mReminders;
				    ArrayList<CalendarToDoModel.ReminderEntry> originalReminders;

					if (mOriginal != null)
					     originalReminders = mOriginal.mReminders;
					else
					     originalReminders = new ArrayList<CalendarToDoModel.ReminderEntry>();
					// The item id for the alarm rows comes from the last path segment of mUri.
					long eventId = ContentUris.parseId(uri);

				     saveReminders(ops, eventId, reminders, originalReminders, true);
				     mService.startBatch(mService.getNextToken(), null, PlanetToDoContract.CONTENT_AUTHORITY, ops, 0);
				     ret = true;
				     Log("Got " + ret + " returned from todo update");
				}
			}
		}
	    return ret;
	}


	private void writeModelValues(ContentValues args, CalendarToDoModel model) {
		args.put("todolist_id", model.mToDoListId);
		args.put("title", model.mTitle);
		args.put("priority", model.mPriority);
		args.put("dated", model.mDated ? 1 : 0);
		if (model.mDated)
			args.put("due_date", model.mDueDate);
		else
			args.put("due_date", 0);
		args.put("show_date_as", model.mShowDateAs);
		args.put("show_in_agenda", model.mShowInAgenda ? 1 : 0);
		args.put("text_colour", model.mTextColour);
		args.put("text_style", model.mTextStyle);
		if (model.mHasAlarms)
			args.put("has_alarm", 1);
		else
			args.put("has_alarm", 0);
		args.put("completion_date", model.mCompletionDate);
		args.put("data1", model.mData1);
		args.put("data2", model.mData2);
		args.put("datas1", model.mDatas1);
		args.put("datas2", model.mDatas2);
	}
	
	public static boolean saveRemindersWithBackRef(
			ArrayList<ContentProviderOperation> ops, int eventIdIndex,
			ArrayList<CalendarToDoModel.ReminderEntry> reminders,
			ArrayList<CalendarToDoModel.ReminderEntry> originalReminders, boolean forceSave) {
		boolean saved = false;
			if (reminders.equals(originalReminders) && !forceSave) {
				Log("Not saving reminders");
				return saved; // nothing to save
			}
			else {
				Logger.LogMessage(Logger.INFO1, "Saving reminder with index" + eventIdIndex);
				ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(PlanetToDoContract.Alarm.CONTENT_URI);
				// The one-slot array supplies selection argument 0, which the back reference on
				// the next line replaces with the id produced by the referenced operation.
				b.withSelection(REMINDERS_WHERE, new String[1]);
				b.withSelectionBackReference(0, eventIdIndex);
			    ops.add(b.build());
	
			ContentValues values = new ContentValues();
			int len = reminders.size();
			for (int i = 0; i < len; i++) {
				CalendarToDoModel.ReminderEntry re = reminders.get(i);
				// One ContentValues is reused, so it is cleared on each pass before this
				// reminder's fields are put in.
				values.clear();
				values.put("minutes", re.getMinutes());
				values.put("type", re.getType());
				values.put("extra", re.getExtra());
				b = ContentProviderOperation
						.newInsert(PlanetToDoContract.Alarm.CONTENT_URI)
						.withValues(values);
			    b.withValueBackReference(
			    	      "todo_id", eventIdIndex);
			    Log("Adding Alarm insert for alarms");

				ops.add(b.build());
			}
			saved = true;
		}
		return saved;
	}
	/**
	 * Queues a batch that deletes the to-do row with this local _id and always returns true; the
	 * batch contains no operation on alarm rows.
	 */
	public boolean deleteToDo(long id) {
		ArrayList<ContentProviderOperation> ops =
			    new ArrayList<ContentProviderOperation>();
		String where = "_id=?";
		String[] args = new String[] {Long.toString(id)};
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(PlanetToDoContract.ToDo.CONTENT_URI);
        b.withSelection(where, args);
	    ops.add(b.build()); //delete the item
	    
		 mService.startBatch(mService.getNextToken(), null, PlanetToDoContract.CONTENT_AUTHORITY, ops, 0);
		 return true;
	}
	

	/**
	 * Same steps as saveRemindersWithBackRef, but for an item whose id is already known, so the id
	 * is written into the selection and into each alarm row directly.
	 */
	public static boolean saveReminders(ArrayList<ContentProviderOperation> ops,
			long eventId, ArrayList<CalendarToDoModel.ReminderEntry> reminders,
			ArrayList<CalendarToDoModel.ReminderEntry> originalReminders, boolean forceSave) {
		boolean saved = false;
		if (reminders.equals(originalReminders) && !forceSave) {
			Log("Not saving unchanged");
			return saved;
			// nothing to save
		}
		
		Log("Saving reminders for " + eventId);

		// The delete removes every existing alarm of the item before the current set is inserted,
		// so after the batch the stored alarms match the reminders list.
		String where = REMINDERS_WHERE;
		String[] args = new String[] { Long.toString(eventId) };

		// Delete all the existing reminders for this event
		ContentProviderOperation.Builder b = ContentProviderOperation
				.newDelete(PlanetToDoContract.Alarm.CONTENT_URI);
		b.withSelection(where, args);
		ops.add(b.build());

		ContentValues values = new ContentValues();
		int len = reminders.size();
		for (int i = 0; i < len; i++) {
			CalendarToDoModel.ReminderEntry re = reminders.get(i);
			values.clear();
			values.put("minutes", re.getMinutes());
			values.put("type", re.getType());
			values.put("extra", re.getExtra());
			values.put("todo_id", eventId);
			ops.add(ContentProviderOperation
					.newInsert(PlanetToDoContract.Alarm.CONTENT_URI)
					.withValues(values).build());
		}

		saved = true;
		return saved;
	}
	public boolean deleteList(long listid) {
		ArrayList<ContentProviderOperation> ops =
			    new ArrayList<ContentProviderOperation>();
		String where = "_id=?";
		String[] args = new String[] {Long.toString(listid)};
		// delete a list and its items

        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(PlanetToDoContract.ToDoList.CONTENT_URI);
        b.withSelection(where, args);
	    ops.add(b.build()); //delete the list
	    
	    
		String where2 = "todolist_id=?";
		//now need to remove the items in the list 
        b = ContentProviderOperation.newDelete(PlanetToDoContract.ToDo.CONTENT_URI);
        b.withSelection(where2, args);
	    ops.add(b.build());
	    
		 mService.startBatch(mService.getNextToken(), null, PlanetToDoContract.CONTENT_AUTHORITY, ops, 0);
		 return true;
	}
	/**
	 * Adds a date or a day count to the title according to show_date_as; SHOW_DATE_AS_NONE and
	 * unknown values return the bare title.
	 */
	public String getDescription(PlanetToDo item) {
		String output = item.getTitle();
		
		int show = item.getShowDateAs();
		if (show == SHOW_DATE_AS_DATE)
		{
			
			String date = getCursorDate(mContext, item.getDueDate());
			output = mContext.getResources().getString(R.string.todolist_item_date, output, date);
				
			
		}
	    else if (show == SHOW_DATE_AS_DAY)
	    {
	    	// Difference in local calendar days; an item due tomorrow gives 1 and picks the
	    	// singular string, while 0, negatives and larger counts use the plural string.
	    	int days = getDay(item.getDueDate()) - getDay(System.currentTimeMillis());
	    	if (days == 1)
	    		output = mContext.getResources().getString(R.string.todolist_item_day1, output, days);
	    	else
	    		output = mContext.getResources().getString(R.string.todolist_item_days, output, days);
	    		
	    }
	    return output;
	}
	/**
	 * Formats with mContext and the shared formatter; equal start and end times give a single date
	 * with its year, in the current time zone.
	 */
	String getCursorDate(Context context, long time) {
		int flags = DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_YEAR;
		mStringBuilder.setLength(0);
		String date = DateUtils.formatDateRange(mContext, mFormatter, time, time, flags, Time.getCurrentTimezone()).toString();
		return date;
	}
	/**
	 * Julian day of the instant in the local zone, using that instant's own offset so that
	 * daylight-saving changes shift the day boundary correctly.
	 */
	public static int getDay(long time) {
		Time t = new Time();
		t.set(time);
		 return Time.getJulianDay(time, t.gmtoff);
	}
	/**
	 * Selects items shown in the agenda that are either not in status 4, or were completed after
	 * the threshold, ordered by due date.
	 */
	public ArrayList<PlanetToDo> getUnCompleteToDos() {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		ArrayList<PlanetToDo> list;
		long time = getCompletionThreshold();
		Log("Getting todos from   " + getDate(time));
		try {
			String[] remArgs = new String[] { Long.toString(time)};
			Cursor c = contentResolver.query(uri, TODO_ENTRY, TODO_UNCOMPLETE_WHERE, remArgs, TODO_UNCOMPLETE_SORT);
			list = getToDos(c);
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todos threw " + e);
			list = new ArrayList<PlanetToDo>();
		}
		return list;
	}

	/**
	 * Same query as above but appends to the caller's list; on failure the list keeps whatever was
	 * added before the error.
	 */
	public void getUnCompleteToDos(ArrayList<PlanetToDo> list) {
		Uri uri = PlanetToDoContract.ToDo.CONTENT_URI;
		long time = getCompletionThreshold();
		Log("Getting todos from   " + getDate(time));
		try {
			String[] remArgs = new String[] { Long.toString(time)};
			Cursor c = contentResolver.query(uri, TODO_ENTRY, TODO_UNCOMPLETE_WHERE, remArgs, TODO_UNCOMPLETE_SORT);
			getToDos(c, list);
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todos threw " + e);
		}
	}
	public ArrayList<PlanetToDo.ReminderEntry> getReminders(long toDoId) {
		return getReminders(contentResolver, toDoId);		
	}
	/**
	 * Static so it can be called with any resolver; a failure is logged and the entries read so
	 * far are returned.
	 */
	public static ArrayList<PlanetToDo.ReminderEntry> getReminders(ContentResolver cr, long toDoId) {
		Uri uri = PlanetToDoContract.Alarm.CONTENT_URI;
		ArrayList<PlanetToDo.ReminderEntry> list = new ArrayList<PlanetToDo.ReminderEntry>();
		try {
			String selection = "todo_id=" + toDoId;
			Cursor c = cr.query(uri, REMINDER_ENTRY, selection, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					long id = c.getLong(REM_ID_INDEX);
					int minutes = c.getInt(REM_MINUTE_INDEX);
					int type = c.getInt(REM_TYPE_INDEX);
					String extra = c.getString(REM_EXTRA_INDEX);
					long reminderToDoId =  c.getLong(4);
					Log("Got reminder " + minutes + " id " + id + " type " + type + " todo=" + reminderToDoId);
					list.add(new PlanetToDo.ReminderEntry(minutes, type, extra));
					
				}
				c.close();
			}
		}
		catch (Exception e) {
			Logger.LogMessage(Logger.INFO1,"Get todolist threw " + e);
		}
		return list;
	}
	/**
	 * Indexed by reminder type; types 0 and 1 share the alarm icon, type 2 uses mail and type 3 a
	 * notification icon.
	 */
	private static final int reminderImageDark[] = new int[] { R.mipmap.icon_alarms_white_1x,
		R.mipmap.icon_alarms_white_1x, R.mipmap.mail_white_1x,
		R.mipmap.notification_white_1x };

	private static final int reminderImageLight[] = new int[] { R.mipmap.icon_alarms_1x,
		R.mipmap.icon_alarms_1x, R.mipmap.mail_1x,
		R.mipmap.notification_1x };
	
	public static int getAlarmIcon(int type, boolean isDark)
	{
		int ires;
		
		// Any type outside 0 to 3 falls back to entry 0; both arrays have four entries, so the
		// bound checked against the dark array also covers the light one.
		if (type < 0 || type >= reminderImageDark.length)
			type = 0;
		
		if (isDark)
			ires = reminderImageDark[type];
		else
			ires = reminderImageLight[type];
		return ires;
	}
	
	/**
	 * Truncates now to UTC midnight; for example 129600000 ms, a day and a half after the epoch,
	 * becomes 86400000.
	 */
	public static long getCompletionDate() {
		long time = System.currentTimeMillis();
		return  (time/ONE_DAY) * ONE_DAY;
	}
	/**
	 * Today's UTC midnight minus Utils.getToDoThreshHold() whole days; with a value of 3 that is
	 * midnight minus 259200000 ms. Items completed after this time still appear in the uncompleted
	 * query.
	 */
	public static long getCompletionThreshold() {
		long time = System.currentTimeMillis();
		time = (time/ONE_DAY) * ONE_DAY;
		long back = Utils.getToDoThreshHold() * ONE_DAY;
		return time-back;
	}
	/**
	 * Date.toString in the default time zone, used only in log messages.
	 */
	public static String getDate(long date) {
		return new Date(date).toString();
	}

}
