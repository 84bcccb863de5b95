package com.android.calendar.planet;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants of the to-do provider of the sync adapter app: the content authority, the URIs of its
 * lists, items and alarms, and their column names.
 */
public class PlanetToDoContract
{
	/**
	 * Only constants; no instances.
	 */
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
		public static final String TITLE = "title";
	}

	/** Columns of the to-do table. */
	public interface ToDoColumns
	{
		/** Local _id of the list **/
		public static final String TODOLIST_ID = "todolist_id";
		/**
		 * Same column name as the list title, in a different table.
		 */
		public static final String TITLE = "title";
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
	public static class Alarm implements BaseColumns
	{
		/**
		 * This contract gives alarms no columns but those of BaseColumns.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALARMS)
			    .build();
	}
}
