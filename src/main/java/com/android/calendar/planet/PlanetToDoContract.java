package com.android.calendar.planet;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants of the to-do provider of the sync adapter app: the content authority, the URIs of its
 * lists, items and alarms, and their column names.
 */
public class PlanetToDoContract
{
	private PlanetToDoContract() {
	}

	/** Content provider authority */
	public static final String CONTENT_AUTHORITY = PlanetConstants.TODOLIST_CONTENT_AUTHORITY;
	/** Base URI. */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/** Path components: one segment per table; an item URI appends the row's _id. */
	public static final String PATH_TODOLISTS = "todolists";
	public static final String PATH_TODOS = "todos";
	public static final String PATH_ALARMS = "alarms";

	/** Columns of the list table. */
	public interface ToDoListColumns
	{
		/** Remote (PLANET) list id **/
		public static final String TODOLIST_ID = "todolist_id";
		public static final String TITLE = "title";
		public static final String IS_SYNCED = "isSynced";
	}

	/** Columns of the to-do table. */
	public interface ToDoColumns
	{
		/** Remote (PLANET) id, 0 for items made here **/
		public static final String TODO_ID = "todo_id";
		/** Local _id of the list **/
		public static final String TODOLIST_ID = "todolist_id";
		public static final String TITLE = "title";
		public static final String PRIORITY = "priority";
		/** PlanetToDo.STATUS_ values, 4 = completed **/
		public static final String STATUS = "status";
		public static final String HAS_ALARM = "has_alarm";
		public static final String DATED = "dated";
		/** ms, 0 when not dated **/
		public static final String DUE_DATE = "due_date";
		public static final String SHOW_IN_AGENDA = "show_in_agenda";
		public static final String SHOW_DATE_AS = "show_date_as";
		public static final String TEXT_COLOUR = "text_colour";
		public static final String TEXT_STYLE = "text_style";
		/** ms at the start of the UTC day the status was set **/
		public static final String COMPLETION_DATE = "completion_date";
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATAS1 = "datas1";
		public static final String DATAS2 = "datas2";
	}

	/** Columns of the alarm table. */
	public interface AlarmColumns
	{
		/** Minutes before the due date **/
		public static final String MINUTES = "minutes";
		public static final String TYPE = "type";
		public static final String EXTRA = "extra";
		/** Local _id of the to-do **/
		public static final String TODO_ID = "todo_id";
	}

	/** To-do list table contract */
	public static class ToDoList implements BaseColumns, ToDoListColumns
	{
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TODOLISTS)
			    .build();
	}

	/** To-do table contract */
	public static class ToDo implements BaseColumns, ToDoColumns
	{
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TODOS)
			    .build();
	}

	/** Alarm table contract */
	public static class Alarm implements BaseColumns, AlarmColumns
	{
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALARMS)
			    .build();
	}
}
