package com.android.calendar.planet;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.android.calendar.Logger;

import java.util.ArrayList;
import java.util.Vector;

/** Helper for querying and updating the Planet calendar provider.
 */
public class PlanetCalendarHelper
{

	/** private list of the columns that we select from the database **/
	private static final String[] GET_ID_EVENT_PROJECTION = new String[] {PlanetCalendarContract.Event._ID};
	/**
	 * Single-column projections: callers read the value with getLong(0).
	 */
	private static final String[] GET_ID_CALENDAR_PROJECTION = new String[] {PlanetCalendarContract.Calendar._ID};
	private static final String [] EVENT_UPDATE_TIME_PROJECTION = new String [] {PlanetCalendarContract.Event.UPDATE_TIME };
	/**
	 * Column order fixes the indexes 0..7 that dumpDatabase and getEvents read.
	 */
	private static final String [] EVENT_DEBUG = new String [] {PlanetCalendarContract.Event.TITLE,PlanetCalendarContract.Event.EVENT_ID,PlanetCalendarContract.Event.CALENDAR_ID,
		PlanetCalendarContract.Event.DTSTART,PlanetCalendarContract.Event.DTEND,PlanetCalendarContract.Event.RCOUNT,PlanetCalendarContract.Event.RFREQ,PlanetCalendarContract.Event.RINTERVAL};
	
	Context mContext;
	ContentResolver contentResolver;
	
	/**
	 * The resolver is fetched once here and reused for every query.
	 */
	public PlanetCalendarHelper(Context context)
	{
		mContext = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * True only if the query returns at least one row; a null cursor counts as absent.
	 */
	public boolean haveEvent(long calendarId, long eventId)
	{
		Cursor c = getEventCursor(calendarId,eventId,GET_ID_EVENT_PROJECTION);
		boolean ret =  cursorHasEntries(c);
		if (c!=null)
			c.close();
		return ret;
	}
	
	/** return the _id of the given eventId in the supplied calendarId.
	*
	* @param
	*      calendarId - the id of the calendar that the event must be found within
	* @param eventId - the id of the event
	* @return the _id of the event, or -1 if not in Database
	*/
	public long getIDForEvent(long calendarId,long eventId)
	{
	   long id = -1;
	
	   Cursor c = getEventCursor(calendarId,eventId,GET_ID_EVENT_PROJECTION);
	   
	   if(c != null)
	   {
	      if(c.moveToFirst())
	      {
	    	  id = c.getLong(0);
	      }
	      c.close();
	   }
	
	   return id;
	}

	/**
	 * 
	 * @param calendarId
	 * @param eventId
	 * @param proj
	 * @return the cursor pointing to the event entry in the calendar, or null
	 * else
	 */
	private Cursor getEventCursor(long calendarId, long eventId,String [] proj)
	{
		final Uri uri = PlanetCalendarContract.Event.CONTENT_URI;
		// Ids are placed straight into the SQL text; both are longs, so the clause is always
		// numeric, e.g. "calendar_id=5 AND event_id=42".
		final String selection = PlanetCalendarContract.Event.CALENDAR_ID+ "=" + calendarId+ " AND " +PlanetCalendarContract.Event.EVENT_ID + "=" + eventId;
		Cursor c = contentResolver.query(uri, proj, selection, null, null);
		return c;	
	}
	
	/**
	 * 
	 * @param calendarId
	 * @param proj
	 * @return the cursor pointing to the calendar entry, or null
	 * else
	 */
	private Cursor getCalendarCursor(long calendarId,String [] proj)
	{
		final Uri uri = PlanetCalendarContract.Calendar.CONTENT_URI;
		// Matches on the calendar_id column, not _ID; getIDForCalendar maps the first to the
		// second.
		final String selection = PlanetCalendarContract.Calendar.CALENDAR_ENTRY_ID+ "=" + calendarId;
		Cursor c = contentResolver.query(uri, proj, selection, null, null);
		return c;	
	}
	
	
	/** return the _id of the given calendarId 
	*
	* @param
	*      calendarId - the id of the calendar entry
	* @return the _id of the calendar, or -1 if not in Database
	*/
	public long getIDForCalendar(long calendarId)
	{
	   long id = -1;
	
	   Cursor c = getCalendarCursor(calendarId,GET_ID_CALENDAR_PROJECTION);
	   
	   if(c != null)
	   {
	      if(c.moveToFirst())
	      {
	    	  id = c.getLong(0);
	      }
	      c.close();
	   }
	
	   return id;
	}
	
	/**
	 * Check if the cursor contains an entry
	 * @param c
	 * @return true if we have the event
	 */
	private boolean cursorHasEntries(Cursor c)
	{
		return c!=null && c.getCount()>0;
	}

	/** 
	 * Return the update time for the given event in the given calendar.
	 * @param   calendarId the calendar we're looking for
	 * @param   eventId - the event we're looking for
	 * @return the last update time (or -1 if we don't have it)
	 */
	public long getUpdateTimeForEvent(long calendarId, long eventId)
	{
	   long update = -1;
	
	   Cursor c = getEventCursor(calendarId,eventId, EVENT_UPDATE_TIME_PROJECTION);
	   
	   if(c != null)
	   {
	      if(c.moveToFirst())
	      {
	    	  update = c.getLong(0);
	      }
	      c.close();
	   }
	
	   return update;
	}

	/**
	 * 
	 * @param   calendarId the calendar we're looking for
	 * @param   eventId - the event we're looking for
	 * @param   time to compare the stored update time with
	 * @return the comparison, or -2 if we do not have the event
	 */
	public int compareTimeByPeersonaId(long calendarId, long eventId, JulianDateTime time)
	{
	   // Returns the result of JulianDateTime.compareDate on the stored update time; -2 means no
	   // row, or a null cursor.
	   Cursor c = getEventCursor(calendarId,eventId, EVENT_UPDATE_TIME_PROJECTION);
	   if(c != null)
	   {
	      if(c.moveToFirst())
	      {
	    	  long date = c.getLong(0);
	    	  c.close();
		      return time.compareDate(date);
	      }
	      else 
	      {
	    	  c.close();
	    	  
	      }
	
	   }
	   
	   return -2;
	}

	/**
	 * Get the alarm cursor for the event
	 * @param eventId
	 * @return the cursor over the event's alarms
	 */
	private Cursor getAlarmCursor(long eventId,String [] proj)
	{
		final Uri uri = PlanetCalendarContract.Alarm.CONTENT_URI;
		final String selection = PlanetCalendarContract.Alarm.EVENT_ID + "=" + eventId;
		Cursor c = contentResolver.query(uri, proj, selection, null, null);
		return c;
	}

	
	/**
	 * Get the attendee cursor for the event
	 * @param eventId
	 * @return the cursor over the event's attendees
	 */
	private Cursor getAttendeeCursor(long eventId,String [] proj)
	{
		final Uri uri = PlanetCalendarContract.Attendee.CONTENT_URI;
		// Uses the Alarm column constant; it names the same "event_id" column as
		// Attendee.EVENT_ID.
		final String selection = PlanetCalendarContract.Alarm.EVENT_ID + "=" + eventId;
		Cursor c = contentResolver.query(uri, proj, selection, null, null);
		return c;
	}
	
	/**
	 * Delete any attendees for the event
	 * @param eventId
	 * @return number of rows deleted
	 */
	public int deleteAttendees(long eventId)
	{
		final Uri uri = PlanetCalendarContract.Attendee.CONTENT_URI;
		final String selection = PlanetCalendarContract.Attendee.EVENT_ID + "=" + eventId;
		int cnt = contentResolver.delete(uri, selection, null);
		
		return cnt;
	}
	
	/**
	 * Delete any alarms for the event
	 * @param eventId
	 * @return number of rows deleted
	 */
	public int deleteAlarms(long eventId)
	{
		final Uri uri = PlanetCalendarContract.Alarm.CONTENT_URI;
		final String selection = PlanetCalendarContract.Alarm.EVENT_ID + "=" + eventId;
		int cnt = contentResolver.delete(uri, selection, null);
		
		return cnt;
	}

	
	/**
	 * Sends all operations to the given authority in a single applyBatch call; its exceptions
	 * reach the caller.
	 */
	public void applyBatch(String authority, ArrayList<ContentProviderOperation> batch) throws OperationApplicationException, RemoteException
	{
		Logger.LogMessage(Logger.INFO1, "Applying "+batch.size()+" operations for "+authority);
		contentResolver.applyBatch(authority, batch);

	}
	
	/**
	 * dump out entire calendar database at fixed debug level
	 */
	public void dumpDatabase() {
		final Uri uri = PlanetCalendarContract.Event.CONTENT_URI;
		
		try {
			Cursor c = contentResolver.query(uri, EVENT_DEBUG, null, null, null);
			
			if (c != null) {
				while (c.moveToNext()) {
					String title = c.getString(0);
					// Ids and times are read as longs; a null column reads as 0 here.
					long eid = c.getLong(1);
					long cid = c.getLong(2);
					long s = c.getLong(3);
					long e = c.getLong(4);
					long rc = c.getLong(5);
					long rf = c.getLong(6);
					long ri = c.getLong(7);
					Logger.LogMessage(Logger.INFO1, "Event "+eid+" from "+cid+" is "+title+" s:"+
							getTime(s)+"-- e:"+getTime(e)+" rec:"+rc+":"+rf+":"+ri);

				}
				c.close();
			}
		} catch(Exception e) {
			Logger.LogMessage(Logger.INFO1, "Dump calenders threw " + e);
		}	
	}
	
	
	/**
	 * Treats the stored long as a timestamp for JulianDateTime.fromTimeStamp.
	 */
	private String getTime (long time) {
		JulianDateTime jdt = JulianDateTime.fromTimeStamp(time);
		return jdt.toString();
	}
	
	/**
	 * Builds the same lines dumpDatabase logs, but returns them; on failure the list holds
	 * whatever was read before it.
	 */
	public Vector<String> getEvents() {
		final Uri uri = PlanetCalendarContract.Event.CONTENT_URI;
		Vector<String> list = new Vector<String>();
		try {
			Cursor c = contentResolver.query(uri, EVENT_DEBUG, null, null, null);
			
			if (c != null) {
				while (c.moveToNext()) {
					String title = c.getString(0);
					long eid = c.getLong(1);
					long cid = c.getLong(2);
					long s = c.getLong(3);
					long e = c.getLong(4);
					long rc = c.getLong(5);
					long rf = c.getLong(6);
					long ri = c.getLong(7);
					list.add("Event "+eid+" from "+cid+" is "+title+" s:"+
							getTime(s)+"-- e:"+getTime(e)+" rec:"+rc+":"+rf+":"+ri);

				}
				c.close();
			}
		} catch(Exception e) {
			Logger.LogMessage(Logger.INFO1, "Dump calenders threw " + e);
		}	
		return list;
	}

	
	
}
