/*
 * Holds one to-do item's fields plus an optional reminder list that is attached after
 * construction. Status is an int compared against the byte STATUS constants. toggleComplete,
 * setCompleted and the static getStatus switch only between completed (4) and none (0). Reminders
 * are exposed only while hasAlarms is true and a list has been set, and getDueDate hides the
 * stored date for undated items. isSame compares the ids, status, priority, showDateAs, due date
 * and title. It does not compare dated, showInAgenda, colour, style, hasAlarms or reminders.
 */
package com.android.calendar.planet;

import java.util.ArrayList;

public class PlanetToDo
{
	// task status values
	public static final byte STATUS_NONE 		= 0;
	public static final byte STATUS_TENTATIVE 	= 1;
	public static final byte STATUS_CONFIRMED 	= 2;
	public static final byte STATUS_CANCELLED 	= 3;
	public static final byte STATUS_COMPLETED 	= 4;
	public static final byte STATUS_IN_PROCESS 	= 5;
	
	/** different ways to show date **/
	public static final int SHOW_DATE_AS_NONE= 0;
	public static final int SHOW_DATE_AS_DAY = 1;
	public static final int SHOW_DATE_AS_DATE = 2;

	private long listId;
	private long todoId;
	private String title;
	private int status;
	private int priority;
	private boolean dated;
	private long dueDate;
	private boolean showInAgenda;
	private int showDateAs;
	
	private int textColour;
	private int textStyle;
	private boolean hasAlarms;
	private ArrayList<ReminderEntry> reminderEntries;
		
	
	public PlanetToDo( long listId, long tid, String title, int status, int priority, boolean dated, long due, boolean showInA, int showDateA, int textColour, int textStyle,
			boolean hasAlarms)
	{
		this.listId = listId;
		this.todoId = tid;
		this.title = title;
		this.status = status;
		this.priority = priority;
		this.dated = dated;
		this.dueDate = due;
		this.showInAgenda = showInA;
		this.showDateAs = showDateA;
		this.textColour = textColour;
		this.textStyle = textStyle;
		this.hasAlarms = hasAlarms;
		// Reminders start as null, so getReminderSize returns 0 until setReminders is called.
		this.reminderEntries = null;
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list are seen through
	 * this object.
	 */
	public void setReminders(ArrayList<ReminderEntry> s)
	{
		this.reminderEntries = s;
	}
	
	public int getReminderSize()
	{
		// Example: with hasAlarms false and a three-entry list set, this still returns 0.
		return (hasAlarms && reminderEntries!=null) ? reminderEntries.size() : 0; 
	}
	
	public ReminderEntry getReminder(int i)
	{
		// An out-of-range index returns null instead of throwing; for example, i=3 on a
		// three-entry list gives null.
		return (hasAlarms && reminderEntries!=null && i>=0 && i<reminderEntries.size()) ? reminderEntries.get(i) : null;
	}
	
	public boolean hasAlarms() { return hasAlarms; }
	
	public String getTitle()
	{
		return title;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public int getTextColour()
	{
		return this.textColour;
	}
	
	public int getTextStyle()
	{
		return this.textStyle;
	}
	
	
	public boolean isCompleted()
	{
		return status == STATUS_COMPLETED;
	}
	
	public int getStatus() { return status; }
	
	/**
	 * Any status other than completed, such as tentative (1) or in process (5), becomes completed;
	 * completed goes back to none, not to the earlier value.
	 */
	public void toggleComplete()
	{
		if (status == STATUS_COMPLETED)
		{
			status = STATUS_NONE;
		}
		else
		{
			status = STATUS_COMPLETED;
		}
	}

	public void setCompleted(boolean completed)
	{
		status = completed ? STATUS_COMPLETED:STATUS_NONE;		
	}

	public void setStatus(int s)
	{
		status = s;
	}
	
	public boolean getDated()
	{
		return dated;
	}
	
	public long getDueDate()
	{
		// An undated item reports -1 whatever dueDate holds.
		return dated ? dueDate: -1;
	}
	
	public long getListId()
	{
		return listId;
	}
	
	/**
	 * Return the id of the todo object
	 * @return the todo id
	 */
	public long getTodoId()
	{
		return todoId;
	}
	
	/**
	 * Maps a completion flag to a status value: true gives 4, false gives 0.
	 */
	public static int getStatus(boolean s) { return s ? STATUS_COMPLETED : STATUS_NONE; }
	
	/**
	 * Null-aware string equality: two nulls match, and a null never matches a non-null string.
	 */
	private boolean isSame(String a, String b)
	{
		boolean result = false;
		
		if (a == null)
		{
			if (b == null)
			{
				result = true;
			}
		}
		else
		{
			if (b != null)
			{
				result = a.equals(b);
			}
		}		
		return result;
	}
	
	
	public boolean isSame(PlanetToDo other)
	{
		// reminder entries are not compared
		return other.listId == this.listId && other.todoId == this.todoId &&
			   other.status == this.status && other.priority == this.priority &&
			   other.showDateAs == this.showDateAs && other.dueDate == this.dueDate && isSame(other.title, this.title);

	}
	
	@Override 
	public String toString()
	{
		// The r: field is followed by the reminder count, or by null when no list has been set.
		String output = title + " id:" + todoId + " lid:" + listId +
			   " st:"+ status + " p:" + priority + " r:"; 
		
		if (reminderEntries != null)
		{
			output += reminderEntries.size();
		}
		else
		{
			output += "null"; 
		}
		
		return output;
	}

	public int getShowDateAs()
	{
		return showDateAs;
	}

	
	
	/**
	 * Immutable: every field is final and set only in the constructor.
	 */
	public static class ReminderEntry
	{
		private final int mMinutes;
		private final int mType;
		private final String mExtra;
		
		public ReminderEntry(int minutes, int type, String extra)
		{
			mMinutes = minutes;
			mType = type;
			mExtra = extra;
		}
		
		public int getType() { return mType; 	}
		public int getMinutes() { return mMinutes; }
	}
	
}
