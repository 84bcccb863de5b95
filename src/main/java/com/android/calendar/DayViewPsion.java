/*
 * Shows one calendar day as two DayViewPsionPart panels, the first covering hours 5 to 13 and the
 * second 14 to 23, under a date header. setDay and loadEvents fetch three days of events in the
 * background and hand the same list to both parts. To-dos are fetched only when the shown day is
 * today, and they go to the first part. The field side marks which part holds the keyboard cursor:
 * dispatchKeyEvent moves the cursor within and between parts and turns keys into create, edit,
 * delete, copy and paste requests sent through CalendarController. cleanup stops the to-do loader
 * thread that the constructor starts.
 */
package com.android.calendar;

import android.app.Activity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.event.CopyEventHelper;
import com.android.calendar.planet.JulianDateTime;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoLoader;
import com.android.calendar.planet.PlanetToDoLoader2;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DayViewPsion extends LinearLayout
	implements View.OnClickListener, PlanetToDoLoader.callback {
	private static final boolean DEBUG = false;
	/**
	 * Builds the layout and both parts, then places the cursor. If the day is today, the cursor
	 * goes to the current hour in whichever part contains it. For example, at 15:00 it goes to
	 * part2 at hour 15. On any other day it goes to the first hour of part1.
	 */
	public DayViewPsion(Activity c, long time, CalendarController controller,
			ViewSwitcher viewSwitcher, EventLoader eventLoader, String timez,
			YearTimeSetter ts, int scale) {
		super(c);
		mScale = scale;
		mEventLoader = eventLoader;
		mToDoLoader = new PlanetToDoLoader2(getContext());
		mToDoLoader.startBackgroundThread();
		mController = controller;
		mTimezone = timez;
		mTime = Calendar.getInstance();
		mTemp = Calendar.getInstance();
		mTime.setTimeInMillis(time);
		// Only the hour is forced to 12; the minutes and seconds of the given time stay, and
		// setDay and loadEvents compare the whole millisecond value.
		mTime.set(Calendar.HOUR_OF_DAY,12);
		Log("### In DayViewPsion tz=" + mTimezone);
		LayoutInflater ll = LayoutInflater.from(c);
		parent = (LinearLayout)ll.inflate(R.layout.day_psion, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
		addView(parent, lp);
		String themes = Utils.getTheme(c);
		// Both branches use the same background and header colours; only the text colour depends
		// on the theme.
		if(themes.equals("dark")) {
			backColour = c.getResources().getColor(R.color.psion_day_background);
			textColour = c.getResources().getColor(R.color.psion_month_text_dark);
			headerColour = c.getResources().getColor(R.color.psion_day_header);
		} else {
			textColour = c.getResources().getColor(R.color.psion_month_text_light);
			headerColour = c.getResources().getColor(R.color.psion_day_header);
			backColour = c.getResources().getColor(R.color.psion_day_background);
		}
		// configureText must run after the inflated layout has been added, because findViewById
		// searches this view's children.
		configureText(R.id.date).setBackgroundColor(headerColour); 
		setBackColour(R.id.partDay1,backColour);
		setBackColour(R.id.partDay2,backColour);
		showDate();
		// The parts are built after the colours and date are set, and before setToday and
		// setCursor, which need part1 and part2 to exist.
		part1 = addDayPart(R.id.partDay1,c, time, 
				PART1_START_HOUR, PART1_END_HOUR, PART1_VIEW_START_HOUR, PART1_VIEW_END_HOUR, PART1_MAX,
				PART1_THRESHOLD, 
				controller, eventLoader,timez,viewSwitcher);
		part2 = addDayPart(R.id.partDay2,c, time,
				PART2_START_HOUR, PART2_END_HOUR, PART2_VIEW_START_HOUR, PART2_VIEW_END_HOUR, PART2_MAX,
				PART2_THRESHOLD, 
				controller, eventLoader,timez,viewSwitcher);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		long now = System.currentTimeMillis();
		if (setToday()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			Log("Dayview Hour is " + hour );
			if(hour<PART2_START_HOUR) {
				side = part1;
				part1.setCursor(hour,0,false);
			} else {
				side = part2;
				part2.setCursor(hour,0,false);
			}
		} else {
			side = part1;
			part1.setCursor(PART1_START_HOUR,0,false);
		}
	}
	/**
	 * Returns the TextView after applying the text colour and the app typeface. It returns null if
	 * the id is not in the layout, so chaining a call on the result needs that id present.
	 */
	private TextView configureText(int id) {
		TextView tx = (TextView)findViewById(id);
		if(tx != null) {
			tx.setTextColor(textColour); 
			tx.setTypeface(CalendarApplication.getTypeface());
			
		}
		return tx;
	}
	private void setBackColour(int id, int colour) {
		View tx = findViewById(id);
		if(tx != null) {
			tx.setBackgroundColor(colour);
			
		}
	}
	private void setText(int id,String t) {
		TextView tx = (TextView)findViewById(id);
		if(tx != null) {
			tx.setText(t);
		}
	}
	private void setListener(LinearLayout parent, int id) {
		View v = parent.findViewById(id);
		if(v != null) {
			v.setOnClickListener(this);
		}
	}
	/**
	 * Every id falls to the empty default, so clicks do nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			default:
		}
	}
	/**
	 * Stops the loader thread started in the constructor and again by each loadToDos call.
	 */
	public void	cleanup() {
		if(mToDoLoader != null) {
			mToDoLoader.stopBackgroundThread();
		}
	}
	/**
	 * Setting eventTime to -1 makes the next loadEvents or setDay see a changed day and reload.
	 * With menu false, nothing reloads until one of those is called.
	 */
	public void eventsChanged(boolean menu) {
		eventTime = -1;
		if(menu) {
			loadEvents(1);
		}
	}
	
	/**
	 * Returns the distance in Julian days from this view's day to goToTime. For example, a
	 * goToTime on the following day gives 1, and the previous day gives -1.
	 */
	public int	compareToVisibleTimeRange(Time goToTime) {
		long gotoDay = getJulianDay(goToTime.normalize(true));
		long ourDay = getJulianDay(mTime.getTimeInMillis());
				
		Log("Comparing " + ourDay + " with " + gotoDay + " " + goToTime + " " + mTime.getTime());
		return (int)gotoDay - (int)ourDay;
	}
	/**
	 * Moves the view to the day of time. It refreshes isToday and the header before any reload,
	 * because loadEvents calls requestToDos, which reads isToday.
	 */
	public void setDay(long time) {
		mTime.setTimeInMillis(time);
		mTime.set(Calendar.HOUR_OF_DAY,12);
		setToday();
		showDate();
		// Parts are cleared and reloaded only when the new noon time differs from the last loaded
		// one, the same test loadEvents makes.
		if(mTime.getTimeInMillis() != eventTime) {
			part1.setTime(time);
			part2.setTime(time);
			part1.clearEvents();
			part2.clearEvents();
			loadEvents(2);
		}
	}

	public int getSeek() {
		return mScale;
	}
	/**
	 * Stores the new scale and passes it to both parts; the long is cut to int.
	 */
	public void giveSeek(long percent) {
		Log("See is " + percent);
		mScale = (int)percent;
		if(part1 != null) {
			part1.scaleChange((int)percent);
		}
		if(part2 != null) {
			part2.scaleChange((int)percent);
		}
	}
	/**
	 * The target time is the cursor's hour on the shown day, or the stored noon time when the
	 * cursor is on no hour (-1). The copy and cut branches base their time on the event's start
	 * hour instead.
	 */
	public void handleMenu(long item) {
		Event e = side.getCursorEvent();
		int hour = side.getCursorHour();
		long time;
		if(hour != -1) {
			time = getHourToTime(hour);
		} else {
			time = getTime();
		}

		if(item == R.id.psion_new) {
			if(e != null) {
				editEvent(e, e.startTime/60);
			}
		} else if(item == R.id.psion_delete) {
			if(e != null) {
				deleteEvent(e);
			}
		} else if(item == R.id.psion_copy || item == R.id.psion_cut) {
			if(e != null) {
				time = getHourToTime(e.startTime/60);
				Log("Start " + getDate(e.startMillis) + " end=" + getDate(e.endMillis));
				mController.saveCopyCutEvent(e.id,time,item == R.id.psion_copy ? R.id.copy : R.id.cut, e.startMillis, e.endMillis);
			}
		} else if(item == R.id.paste) {
			int op = mController.getCopyCut();
			long base = mController.getCopyCutBase();
			long eid = mController.getCopyCutEvent();
			long offset = time - base;
			long st = mController.getCopyCutStart();
			long end = mController.getCopyCutEnd();
			if((op == R.id.copy) || (op == R.id.cut && offset != 0)) {
				CopyEventHelper hh = new CopyEventHelper((Activity)getContext());
				Log("Would do " + getResources().getResourceName(op) + " from " + getDate(st) +" to " + getDate(time));
				hh.startOperation(op == R.id.copy,eid,offset,st,end);
			} else {
				Log("Bad operation " + op + "--" + offset);
			}
		}
	}
	/**
	 * Sends the controller a related-event request carrying the event's id and its start and end
	 * millis.
	 */
	private void deleteEvent(Event e) {
		long begin = e.startMillis;
		long end = e.endMillis;
		long id = e.id;
		mController.sendEventRelatedEvent(this, 16L, id, begin, end, 0, 0, -1L);
	}
	/**
	 * Holds the typed characters that become the title of an event created by typing.
	 */
	StringBuffer keyBuffer = new StringBuffer();
	
	private String getDate() {
		int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
		long millis = mTime.getTimeInMillis();
		return Utils.formatDateRange(getContext(), millis, millis,flags);
	}
	private String getDate(long time) {
		Date d = new Date(time);
		return d.toString();
	}
	private void showDate() {
		String dt = getDate();
		setText(R.id.date,dt);
	}
	/**
	 * Creates a part with its hour range, visible range, max and threshold, and adds it to the
	 * FrameLayout with the given id. That id must exist in day_psion, or the cast result is null.
	 */
	private DayViewPsionPart addDayPart(int id, Activity c,long time,
			int startHour,int endHour,
			int viewHourStart, int viewHourEnd, int max, int threshhold, 
			CalendarController controller, EventLoader eventLoader,String timez,ViewSwitcher vs) {
		DayViewPsionPart dp = new DayViewPsionPart(c,time,startHour, endHour, viewHourStart, viewHourEnd, max, threshhold, controller, eventLoader,timez,
				this,vs, mScale);
		FrameLayout fl = (FrameLayout)findViewById(id);
		fl.addView(dp);
		return dp;
	}
	private static final long ONE_DAY = JulianDateTime.MS_PER_DAY;
	private static final long ONE_HOUR = JulianDateTime.MS_PER_HOUR;

	ArrayList<Event> mEvents;
	EventLoader mEventLoader;
	PlanetToDoLoader2 mToDoLoader;
	Calendar mTime;
	String mTimezone;
	/**
	 * Noon time of the day whose events were last delivered. The default 0 and the -1 set by
	 * eventsChanged never match a real day, so either one forces a reload.
	 */
	long eventTime;
	CalendarController mController;
	private int mScale;
	public static final int PART1_START_HOUR = 5;
	public static final  int PART1_END_HOUR = 13;
	public static final  int PART2_START_HOUR = 14;
	public static final  int PART2_END_HOUR = 23;
	public static final  int PART1_VIEW_END_HOUR = 13;
	public static final  int PART1_VIEW_START_HOUR = 5;
	public static final  int PART2_VIEW_END_HOUR = 22;
	public static final  int PART2_VIEW_START_HOUR = 14;
	public static final int PART1_MAX = 12;
	public static final int PART2_MAX = 14;

	/**
	 * Integer arithmetic gives 12*1/2 = 6.
	 */
	public static final int PART1_THRESHOLD = PART1_MAX *1/2 ;
	public static final int PART2_THRESHOLD = -1;

	LinearLayout parent;
	
	int backColour;
	int textColour;
	int headerColour;
	
	DayViewPsionPart part1;
	DayViewPsionPart part2;
	/**
	 * Points at part1 or part2, whichever currently owns the keyboard cursor. Every key and menu
	 * action reads the cursor from it.
	 */
	DayViewPsionPart side;
	
    /**
     * Always refreshes to-dos, but reloads events only when the day differs from eventTime. It
     * loads three Julian days starting the day before the shown one.
     */
    public void loadEvents(int where) {
		requestToDos();
		long time = mTime.getTimeInMillis();

		Log(where + " Loading events for " + getDate(time) + 
				" eventTime is " + getDate(eventTime));
		if(time != eventTime) {
			int numDays = 3;
			mEvents = new ArrayList<Event>();
			int firstJulianDay = getJulianDay(time) - 1;
			if(mEventLoader != null) {
				mEventLoader.loadEventsInBackgroundNoSkip(numDays, mEvents, firstJulianDay, new Runnable() {
						public void run() {
							// eventTime is recorded only when the load completes, so a cancelled
							// load leaves the old value and the next call retries.
							eventTime = time;
							handleEvents();
						}
					}, mCancelCallback);
			}
		}
	}
	private final Runnable mCancelCallback = new Runnable() {
		public void run() {
			handleCancel();
		}
	};
	private void handleCancel() {
		Logger.LogMessage(Logger.INFO1, "Cancel called");
	}
	/**
	 * Both parts get the same list. Any exception is logged and shown rather than passed back to
	 * the loader's callback.
	 */
	private void handleEvents() {
		try {
			Log("Got events " );
			part1.acceptEvent(mEvents);
			part2.acceptEvent(mEvents);
			Log("Done events");
		} catch(Exception e) {
			Log("Threw " + e + "in DayView handleEvents");
			ErrorHandler.showError(e);
		}
	}
	private void Log(String str) {
		DayViewPsionPart.Log(str);
	}
	/**
	 * Keeps the cursor at the same offset below the first visible hour. For example, part2 first
	 * visible at 14 with cursor at 17 gives offset 3, and part1 first visible at 5 then gives 8.
	 */
	private int translate2to1() {
		int vhour = part2.getfirstVisible(); 
		int chour = part2.getCursorHour();
		Log("First visible is " + vhour + " cursor is " + chour);
		int vhour1 = part1.getfirstVisible();
		int chour1 = chour - vhour + vhour1;
		return chour1;
	}
	private int translate1to2() {
		int vhour = part1.getfirstVisible(); 
		int chour = part1.getCursorHour();
		Log("First visible is " + vhour + " cursor is " + chour);
		int vhour1 = part2.getfirstVisible();
		int chour1 = chour - vhour + vhour1;
		return chour1;		
	}
	/**
	 * Handles key-down for cursor moves and actions. Key-up for the same keys is also consumed, so
	 * no other handler sees half of a press.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		int action = e.getAction();
		int code = e.getKeyCode();
		int mod = e.getModifiers();
		if(action == KeyEvent.ACTION_DOWN) {
			Log("Key " +code + " pressed");
			if(code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) {
				int ret = side.offerKey(code);
				// bit 8: cursor left the bottom of the part, bit 4: cursor left the top
				if((ret & DayViewPsionPart.BOTTOM) != 0) {
					// Leaving the bottom of part1 enters part2 at its start hour; leaving the
					// bottom of part2 does nothing more.
					if(side == part1) {
						int chour1;
						side = part2;
						chour1 = part2.startHour;
						part2.setCursor(chour1,0,true);
						part1.clearCursor();
					}
				} else if((ret & DayViewPsionPart.TOP) != 0){
					if(side == part2) {
						int chour1;
						side = part1;
						chour1 = part1.endHour;
						// Entering part1 from below puts the cursor at its end hour and passes the
						// largest int as the second setCursor argument, where other calls pass 0.
						part1.setCursor(chour1,Integer.MAX_VALUE,true);
						part2.clearCursor();
					}
				}
					
				return true;
			} else if(code == KeyEvent.KEYCODE_DPAD_LEFT) {
				// With the function modifier, the current part swipes in place at its own cursor
				// hour, and side does not change.
				if((mod & KeyEvent.META_FUNCTION_ON) != 0) {
					side.swipe(false, side == part1 ? R.id.side1 : R.id.side2, side.getCursorHour());
				} else if(side == part1) {
					Log("Would scroll left");
					int hour = translate1to2();
					side.swipe(false,R.id.side2,hour);
					side = part2;
				} else {
					int chour1 = 0;
					side = part1;
					chour1 = translate2to1();
					part1.setCursor(chour1,0,true);
					part2.clearCursor();
				}
				return true;
			} else if(code == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if((mod & KeyEvent.META_FUNCTION_ON) != 0) {
					side.swipe(true, side == part1 ? R.id.side1 : R.id.side2, side.getCursorHour());
				} else if(side == part2) {
					Log("Would scroll right");
					int hour = translate2to1();
					side.swipe(true,R.id.side1,hour);
					side = part1;
				} else {
					int chour1 = 0;
					side = part2;
					chour1 = translate1to2();
					part2.setCursor(chour1,0,true);
					part1.clearCursor();
				}
				return true;
			} else if(code == KeyEvent.KEYCODE_ENTER) {
				Event ce = side.getCursorEvent();
				if(ce != null) {
					editEvent(ce,ce.startTime/60);
				} else {
					PlanetToDo td = side.getCursorToDo();
					if(td != null) {
						// Was a todo
						editToDo(td,0);
					}else {
						int hour = side.getCursorHour();
						if(hour != -1) {
							addEvent(hour);
						}
					}
				} 
			}else if(code == KeyEvent.KEYCODE_SPACE) {
				Event ce = side.getCursorEvent();
				if(ce != null) {
					editEvent(ce,ce.startTime/60);
				} else {
					PlanetToDo td = side.getCursorToDo();
					if(td != null) {
						side.toDoClicked(td);
					}else {
						int hour = side.getCursorHour();
						if(hour != -1) {
							addEvent(hour);
						}
					}
				} 
			} else if(code == KeyEvent.KEYCODE_DEL) {
				handleDelete();
				return true;
			} else {
				// Any other key is tried first as a menu shortcut and then as a printable
				// character that starts or extends a typed event.
				int menu = WeekView.convertKeyToMenu(e);
				if(menu != -1) {
					handleMenu(menu);
					return true;
				} else {
					char c = WeekView.isTypingKey(e);
					if(c != 0) {
						handleTextKey(c);
						return true;
					}
				}
			}

		}
		else if(action == KeyEvent.ACTION_UP) {
			if(code == KeyEvent.KEYCODE_DPAD_DOWN) { return true;
			} else if(code == KeyEvent.KEYCODE_DPAD_UP) { return true;
			} else if(code == KeyEvent.KEYCODE_DPAD_LEFT) { return true;
			} else if(code == KeyEvent.KEYCODE_DPAD_RIGHT) { return true;
			} else if(code == KeyEvent.KEYCODE_ENTER) { return true;
			} else if(code == KeyEvent.KEYCODE_SPACE) { return true;
			} else if(code == KeyEvent.KEYCODE_DEL) { return true;
			} else {
				int menu = WeekView.convertKeyToMenu(e);
				if(menu != -1) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Builds the given hour, with zero minutes and seconds, on the date of mTime using the default
	 * zone; toMillis(false) lets the Time object's DST flag apply.
	 */
	private long getHourToTime(int hour) {
		Time t = new Time();
		t.set(mTime.getTimeInMillis());
		t.second = 0;
		t.minute = 0;
		t.hour = hour;
		return t.toMillis(false);
	}
	public void editEvent(Event e,int hour) {
		long time = getHourToTime(hour);
		Log("Would edit event " + e.title.toString());
		mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, e, time);
	}
	public void editToDo(PlanetToDo t, int hour) {
		long time = getHourToTime(hour);
		Log("Would edit event " + t.getTitle());
		Time dummy = new Time();
		dummy.set(time);
		// Start and end are the same Time, set at the requested hour of the shown day.
		mController.sendToDoEvent(this, 65536L, dummy, dummy, t.getTodoId(), 0);
	}
	public void addEvent(int hour) {
		long time = mTime.getTimeInMillis();
		Time t = new Time(mTimezone);
		t.set(time);
		t.second = 0;
		t.minute = 0;
		t.hour = hour;
		Log("Would create new event at " + getDate(t.toMillis(false)));
		mController.sendEventRelatedEventWithExtra(this, EventType.CREATE_EVENT, 
				-1, t.toMillis(true), 0, 0, 0, 0, -1);
	}
	/**
	 * When tz differs from the view's zone, both the hour and the base time are moved by the zone
	 * offset. The hour shift is whole hours, truncated toward zero: for example, an offset of
	 * 5,400,000 ms moves the hour by 1. A null tz leaves both unchanged.
	 */
	private void addEvent(int hour,StringBuffer text, String tz) {
		long time = mTime.getTimeInMillis();
		if(tz != null) {
			if(!tz.equals(mTimezone)) {
				long offset = Event.getTimeOffset(mTimezone,tz);
				int oh = (int)(offset/JulianDateTime.MS_PER_HOUR);
				Log("Applying " + oh + " for timezone " + tz + " from " + mTimezone);
				hour += oh;
				time += offset;
			}
		}
		Time t = new Time(mTimezone);
		t.set(time);
		t.second = 0;
		t.minute = 0;
		t.hour = hour;
		Log("Would create new event at " + getDate(t.toMillis(false)));
		mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this, EventType.CREATE_EVENT, 
				-1, t.toMillis(true), 0, 0, 0, 0, -1, text, -1, tz);
	}
	public long getTime() {
		return mTime.getTimeInMillis();
	}

	public void claimCursor(DayViewPsionPart part) {
		if(part != side) {
			side.clearCursor();
			side = part;
		}
	}
	public void selectSide(int side, int hour) {
		if(side == R.id.side1) {
			this.side = part1;
			if(hour != -1) {
				part1.setCursor(hour,0,true);
				part2.clearCursor();
			}
		} else if(side == R.id.side2) {
			this.side = part2;			
			if(hour != -1) {
				part2.setCursor(hour,0,true);	
				part1.clearCursor();
			}	
		}
	}
	/**
	 * Only the first character, typed while the buffer is empty, sends a create request, using the
	 * buffer as the title. Later characters are only appended to the same buffer. Nothing happens
	 * when the cursor is on no hour.
	 */
	private void handleTextKey(char c) {
		int hour = side.getCursorHour();
		if(hour != -1) {
			if(keyBuffer.length() == 0) {
				Log("New event " + c);
				keyBuffer.append(c);
				String timezone = null;
				Event e = side.getCursorEvent();
				if(e == null) {
					e = side.getNextEventTimezone();
				}
				Log("Returned " + e + " for cursor type");
				// A zone comes from the cursor event or the next event in this part. If that zone
				// is UTC, the next event in this part is tried and, failing that, part2 when the
				// cursor is in part1. If no zone is found, the event is created in the view's own
				// zone.
				if(e != null) {
					timezone = e.timezone;
					if(timezone.equals("UTC")) {
						timezone = null;
						e = side.getNextEventTimezone();
						if(e != null) {
							timezone = e.timezone;
						} else {
							if(side == part1) {
								e = part2.getNextEventTimezone();
							}
							if(e != null) {
								timezone = e.timezone;
							}
						}
					}
				} else {
					if(side == part1) {
						e = part2.getNextEventTimezone();
					}
					if(e != null) {
						timezone = e.timezone;
					}
				}
				addEvent(hour,keyBuffer,timezone);
			} else {
				Log("Appending " + c);
				keyBuffer.append(c);
			}
		}
	}
	private void handleDelete() {
		Event e = side.getCursorEvent();
		if(e != null) {
			deleteEvent(e);
		}
	}
	/**
	 * Only part1 receives to-dos, anchored at its start hour. A null list leaves part1 with the
	 * to-dos cleared by requestToDos.
	 */
	public void doCallback(int id, ArrayList<PlanetToDo> array) {
		Log("ToDo callback");
		if(array != null) {
			Log("Got " + array.size() + " uncomplete todos ");
			part1.attachToDos(PART1_START_HOUR,array);
		}
	
	}

	boolean isToday;
	/**
	 * Old to-dos are always cleared; new ones are loaded only when isToday, which setToday keeps
	 * current.
	 */
	private void requestToDos() {
		Log("Requesting todos " + isToday);
		if(part1 != null) {
			part1.clearToDos();
		}
		if(isToday) {
			loadToDos();
		}
	}
	private boolean setToday() {
		int today = getJulianDay(System.currentTimeMillis());
		int ourDay = getJulianDay(mTime.getTimeInMillis());
		isToday = (today == ourDay);
		Log("Set today " + isToday +  " for " + mTime.getTime().toString() 
				+ " today="+ today + " ourDay " + ourDay);
		return isToday;
	}
	Calendar mTemp;
	/**
	 * Uses mTemp as scratch: it moves the time to hour 12 of its day in the default calendar zone,
	 * then takes the Julian day using mTimezone's GMT offset at that moment.
	 */
	private int getJulianDay(long time) {
		mTemp.setTimeInMillis(time);
		mTemp.set(Calendar.HOUR_OF_DAY,12);
		long timeInMillis = mTemp.getTimeInMillis();
		Time t = new Time(mTimezone);
		t.set(timeInMillis);
		return Time.getJulianDay(timeInMillis,t.gmtoff);
    }
	/**
	 * Restarts the loader thread before each request, then fills a fresh list. The list reaches
	 * doCallback only when the load completes; no cancel callback is given.
	 */
	private void loadToDos() {
		final ArrayList<PlanetToDo> todos = new ArrayList<PlanetToDo>();
		mToDoLoader.startBackgroundThread();

		Log("Loading todos new");

		mToDoLoader.loadToDosInBackgroundNoSkip(todos, new Runnable() {
				public void run() {
					Log("Callback " + todos.size());
					doCallback(0,todos);
				}
			}, null);
	}
}
