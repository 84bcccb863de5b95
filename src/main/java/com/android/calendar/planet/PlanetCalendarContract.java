package com.android.calendar.planet;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants related to the calendar sync adapter: the content authority,
 * URIs, MIME types, table and column names of the Planet calendar provider.
 */
public class PlanetCalendarContract
{
	/**
	 * Private constructor: the class only holds constants.
	 */
	private PlanetCalendarContract() {
	}

	/** Content provider authority */
	public static final String CONTENT_AUTHORITY = PlanetConstants.CALENDAR_CONTENT_AUTHORITY;
	/** Base URI. */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/** Path component for calendar resources. */
	public static final String PATH_CALENDARS = "calendars";

	/** Path component for event resources. */
	public static final String PATH_EVENTS = PATH_CALENDARS + ".events";

	/**
	 * Every table path hangs off "calendars" with a dot, e.g. "calendars.alarms", giving a single
	 * path segment under the authority.
	 */
	public static final String PATH_ALARMS = PATH_CALENDARS + ".alarms";
	public static final String PATH_INSTANCES = PATH_CALENDARS + ".instances";
	public static final String PATH_ATTENDEES = PATH_CALENDARS + ".attendees";

	/**
	 * Columns of the calendars table.
	 */
	public interface CalendarColumns
	{
		/** Text **/
		public static final String CALENDAR_TITLE = "title";
		/** integer **/		
		public static final String IS_SYNCED = "isSynced";
		// colour of calendar
		public static final String CALENDAR_COLOUR= "calendar_colour";
	}
	
	/**
	 * Columns of the event table; events are found by the pair CALENDAR_ID and EVENT_ID, not by
	 * _ID alone.
	 */
	public interface EventColumns
	{
		/** Text **/
		public static final String TITLE = "title";
		/** Natural key (from PLANET) **/		
		public static final String EVENT_ID = "event_id";
		/** Foreign key to calendars (from PLANET) **/		
		public static final String CALENDAR_ID = "calendar_id";
		/** Start time **/		
		public static final String DTSTART = "startDate";
		/** End time **/		
		public static final String DTEND = "endDate";
		/** Duration of an event **/		
		public static final String DURATION = "duration";
		/* Is this an all-day event (no start time or end time will be shown
		 */
		public static final String ALL_DAY = "allDay";
		/** has an alarm attached **/
		public static final String HAS_ALARM = "hasAlarm";
		/** Description **/		
		public static final String DESCRIPTION = "description";
		/** Location **/		
		public static final String LOCATION = "eventLocation";
		/** STATUS - 0=None, 1=Tentative, 2=Confirmed, 3=Cancelled **/
		public static final String STATUS = "eventStatus";
		/** has attendee data available **/
		public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
		/** organizer - could be none   **/
		public static final String ORGANIZER = "organizer";
		/** AVAILABAILITY - 0 means busy 1 means free **/
		public static final String AVAILABILITY = "availability";

		/** exdate **/
		public static final String EXDATE = "exdate";

		/** exrule (see Android documentation for exrule explanation) **/
		public static final String EXRULE = "exrule";
		/** count of repetitions **/
		public static final String RCOUNT = "rcount";
		/* repeat interval */
		public static final String RINTERVAL = "rint";
		/* 0=DAILY
		 * 1=WEEKLY
		 * 2=MONTHLY
		 * 3=YEARLY
		 */ 
		public static final String RFREQ = "rfreq";
		/** Time at which a repeat finishes, could be null for events that do not end **/
		public static final String LAST_DATE = "lastDate";
		/** Colour of the event */	
		public static final String EVENT_COLOR = "eventColor";	 
		/** Time zone of the event start */	
		public static final String EVENT_TIMEZONE = "eventTimezone";	 
		/**
		 * Time zone of the event end, alongside EVENT_TIMEZONE for the start.
		 */
		public static final String EVENT_END_TIMEZONE= "eventEndTimezone";    
		/* Time of this update 
		 */
		public static final String UPDATE_TIME = "updated";
	}
	
	/**
	 * Columns of the instances table, one row per occurrence of an event.
	 */
	public interface InstanceColumns
	{
		/** Numeric (long) **/
		public static final String BEGIN = "begin";
		/**
		 * END closes the span that BEGIN opens; the day and minute columns split the same start
		 * and end points.
		 */
		public static final String END = "end";
		public static final String START_DAY = "startDay" ;
		public static final String START_MINUTE = "startMinute" ;
		public static final String END_DAY = "endDay" ;
		public static final String END_MINUTE = "endMinute" ;		
		/** Foreign key to event (from PLANET) **/		
		public static final String EVENT_ID = "event_id";
	}
	
	/**
	 * Columns of the alarm table; rows are tied to an event through EVENT_ID and deleted by it.
	 */
	public interface AlarmColumns
	{
		/** Numeric (type, begin, end) **/
		public static final String ALARM_TIME = "alarmTime";
		/**
		 * BEGIN and END are numeric like ALARM_TIME, as the comment above notes.
		 */
		public static final String BEGIN = "begin";
		public static final String END = "end";
		/** Foreign key to event (from PLANET) **/		
		public static final String EVENT_ID = "event_id";
		/**
		 * TYPE, MINUTES and EXTRA line up with the fields of PlanetToDo.ReminderEntry.
		 */
		public static final String TYPE = "type";
		public static final String MINUTES= "minutes";

		public static final String EXTRA  = "extra";
	}
	
	/**
	 * Columns of the attendee table; rows are tied to an event through EVENT_ID and deleted by it.
	 */
	public interface AttendeeColumns
	{
		/** Natural key (from PLANET) **/		
		public static final String EVENT_ID = "event_id";
		/** Text **/
		public static final String ATTENDEE_NAME = "attendeeName";
		/**
		 * Text values that describe one attendee of the event.
		 */
		public static final String ATTENDEE_EMAIL = "attendeeEmail";	
		public static final String ATTENDEE_TYPE = "attendeeType";	
		public static final String ATTENDEE_STATUS = "attendeeStatus";	
		public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";	
	}
	
	
	/** repeat frequencies (anything else is REPEAT_INVALID) **/
	public static final int REPEAT_DAILY = 0;
	/**
	 * These match the values stored in EventColumns.RFREQ.
	 */
	public static final int REPEAT_WEEKLY = 1;
	public static final int REPEAT_MONTHLY = 2;
	public static final int REPEAT_YEARLY = 3;
	public static final int REPEAT_INVALID = -1;
	
	
	/**
	 * Calendars table contract
	 */
	public static class Calendar implements BaseColumns, CalendarColumns
	{
		/** content URI of the calendars table **/	
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CALENDARS)
			    .build();
		
		/** This is the MIME type of a directory of entries. **/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.planetsyncadapter.calendar.calendars";
		/** This is the MIME type associated with a single entry. **/
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.planetsyncadapter.calendar.calendar";
		
		/** The table name offered by this provider. **/
		public static final String TABLE_NAME = "calendar";
		
		// Our object id 
		public static final String CALENDAR_ENTRY_ID = "calendar_id";  
	}
	
	/**
	 * Event table contract
	 */
	public static class Event implements BaseColumns, EventColumns
	{
		/** content URI of the events table **/	
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENTS)
			    .build();

		/** This is the MIME type of a directory of entries. **/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.planetsyncadapter.calendar.calendars.events";
		/** This is the MIME type associated with a single entry. **/
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.planetsyncadapter.calendar.calendars.event";

		/** The table name offered by this provider. **/
		public static final String TABLE_NAME = "event";
	}
	
	/**
	 * Instance table contract
	 */
	public static class Instance implements BaseColumns, InstanceColumns
	{
		/** content URI of the instances table **/	
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_INSTANCES)
			    .build();

		/** This is the MIME type of a directory of entries. **/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.planetsyncadapter.calendar.calendars.instances";
		/** This is the MIME type associated with a single entry. **/
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.planetsyncadapter.calendar.calendars.instance";

		/** The table name offered by this provider. **/
		public static final String TABLE_NAME = "Instances";
	}
	
	/**
	 * Alarm table contract
	 */
	public static class Alarm implements BaseColumns, AlarmColumns
	{
		/** content URI of the alarms table **/	
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALARMS)
			    .build();

		/** This is the MIME type of a directory of entries. **/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.planetsyncadapter.calendar.calendars.alarms";
		/** This is the MIME type associated with a single entry. **/
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.planetsyncadapter.calendar.calendars.alarm";

		/** The table name offered by this provider. **/
		public static final String TABLE_NAME = "alarm";
	}
	
	/**
	 * Attendee table contract
	 */
	public static class Attendee implements BaseColumns, AttendeeColumns
	{
		/** content URI of the attendees table **/	
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ATTENDEES)
			    .build();

		/** This is the MIME type of a directory of entries. **/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.planetsyncadapter.calendar.calendars.attendees";
		/** This is the MIME type associated with a single entry. **/
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.planetsyncadapter.calendar.calendars.attendee";

		/** The table name offered by this provider. **/
		public static final String TABLE_NAME = "attendee";
	}

}
