/*
 * Queries a content provider's sequence table through the ContentResolver taken from the Context
 * at construction, reading only the id and name columns of every row. dump logs each row, getList
 * turns each row into an Entry, and getDefault returns only the first row. Each method closes its
 * cursor in a finally block and logs any exception instead of rethrowing it. On failure, callers
 * therefore get nothing logged, an empty list or null.
 */
package com.android.calendar.planet;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.calendar.Logger;

import java.util.ArrayList;

public class LEDisonHelper
{

	public static final String AUTHORITY = "com.pripla.gemini.ledison";
	// path to the sequence table
	public static final String BASE_PATH = "sequence";
	
	// content Uri =content://authority/basepath
	public static final String URL = "content://" + AUTHORITY + "/" +  BASE_PATH;
	
	/**
	 * Parsed once at class load; every query below uses this directory URI with no selection, so
	 * all rows are returned.
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse(URL);
	
	// Column names 
	public static final String ID = "sequence_id";
	public static final String DURATION = "step_duration";
	public static final String NAME = "sequence_name";
	public static final String SEQUENCE_COLOR = "sequence_color";
	public static final String STEP_COLOR = "step_color";

	/**
	 * Column 0 is the id and column 1 the name; the getString(0) and getString(1) reads in dump,
	 * getList and getDefault depend on this order.
	 */
	private static final String[] PROJECTION = new String[] {ID,NAME};

	// Uri match codes: the whole sequence table, or a single sequence by id
	public static final int SEQUENCE = 1;
	public static final int SEQUENCE_ID = 2;

	public static final String EXTRA_MESSAGE_COMMAND = AUTHORITY + ".MESSAGE_CMD";
	public static final String EXTRA_MESSAGE_SEQ_ID = AUTHORITY + ".MESSAGE_ID";
	public static final String EXTRA_MESSAGE_TIMEOUT = AUTHORITY + ".MESSAGE_TIMEOUT";
	public static final int LEDISON_CMD_STOP = 0;
	public static final int LEDISON_CMD_START = 1;


	Context mContext;
	ContentResolver contentResolver;
	
	/**
	 * Caches the context's ContentResolver, which every query method uses, so c must not be null.
	 */
	public LEDisonHelper(Context c)
	{
		mContext = c;
		contentResolver = c.getContentResolver();
	}

	public void dump()
	{
		final Uri uri = BASE_CONTENT_URI;

		try
		{
			// A null cursor, which ContentResolver returns when the provider is unavailable, is
			// skipped without logging.
			Cursor c = contentResolver.query(uri, PROJECTION, null, null, null);
			if (c != null)
			{
				try
				{
					while (c.moveToNext()) {
						String id = c.getString(0);
						String display = c.getString(1);
						Logger.LogMessage(Logger.INFO1, "Got " + id + ":" + display);
					}
				} finally
				{
					c.close();
				}
			}
		} catch (Exception e)
		{
			Logger.LogMessage(Logger.INFO1, "Dump calenders threw " + e);
		}
	}

	/**
	 * Returns a new list with one Entry per row in cursor order; it is empty when there are no
	 * rows, the cursor is null or the query throws.
	 */
	public ArrayList<Entry> getList() {
		ArrayList<Entry> list = new ArrayList<Entry>();
		final Uri uri = BASE_CONTENT_URI;
		
		try {
			Cursor c = contentResolver.query(uri, PROJECTION, null, null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						String id = c.getString(0);
						String display = c.getString(1);
						Entry e = new Entry(id,display);
						list.add(e);
					}
				} finally {
					c.close();
				}
			}
		} catch (Exception e)
		{
			Logger.LogMessage(Logger.INFO1, "Dump calenders threw " + e);
		}		
		
		return list;
	}

	/**
	 * A non-static inner class, so every Entry keeps a reference to the helper that built it; the
	 * id stays the string read by getString.
	 */
	public class Entry {
		public String id;
		public String name;
		
		Entry(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
	}
	
	/**
	 * Return the first sequence offered by the provider, or null if there is none.
	 */
	public Entry getDefault()
	{
		final Uri uri = BASE_CONTENT_URI;

		try
		{
			Cursor c = contentResolver.query(uri, PROJECTION, null, null, null);
			if (c != null)
			{
				try
				{
					// The loop returns on its first row, and the finally block still closes the
					// cursor before that return completes.
					while (c.moveToNext())
					{
						String id = c.getString(0);
						String display = c.getString(1);
						return new Entry(id,display);
					}
				} finally
				{
					c.close();
				}
			}
		} catch (Exception e)
		{
			Logger.LogMessage(Logger.INFO1, "Dump calenders threw " + e);
		}

		// Reached when the table is empty, the cursor is null or the query threw.
		return null;
	}
	
}
