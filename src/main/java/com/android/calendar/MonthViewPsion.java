package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.MonthViewDayEventListAdapter.MonthEvent;
import com.android.calendar.MonthViewPsionGrid.SmallEvent;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoHelper;
import com.android.calendar.planet.PlanetToDoLoader;
import com.android.calendar.planet.PlanetToDoLoader2;
import com.pripla.gemagenda.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthViewPsion extends LinearLayout implements View.OnClickListener, YearTimeSetter, AdapterView.OnItemClickListener, PlanetToDoLoader.callback,  MonthViewDayEventListAdapter.ToDoListener {

    /**
     * Receives times from passTime, which forwards them here instead of calling this view's own
     * setTime.
     */
    private YearTimeSetter timeSetter;


	private static String TAG="XXX";
	private static boolean DEBUG=false;
	/**
	 * Request codes passed through requestToDos to doCallback: NOTHING only stores the list,
	 * EVENTS_CHANGED then calls the grid's eventsChanged, and LOAD_EVENTS calls the grid's
	 * loadEvents(2).
	 */
	private static final int NOTHING=0;
	private static final int EVENTS_CHANGED=100;
	private static final int LOAD_EVENTS=200;
    private CalendarController mController;
    /**
     * Holds the first of the month after the constructor or setMonth, but the selected day at
     * 12:00 after setTime.
     */
    Calendar mYear;
    protected EventLoader mEventLoader;
    /**
     * Length of the agenda window in days, used both to build the list in setTime and for the
     * overlap test in checkForAgenda.
     */
    private static final int AGENDA_DAYS=7;
    PlanetToDoHelper helper;

    float mAnimationDistance;
    /**
     * Null means not loaded or invalidated; requestToDos does nothing while this is non-null, so
     * eventsChanged and setMonth clear it first.
     */
    ArrayList<PlanetToDo> toDos=null;
    /**
     * True from the start of a background load until its Runnable runs.
     */
    boolean toDoLoading=false;
    MonthViewPsionGrid monthGrid;
    private int mMaxViewStartY;
    private int mViewHeight;
    int startOfWeek;
    int backColour;
    int textColour;
    boolean showAgenda;
    LinearMonth months[];
    private static int sCounter=0;
    StateListDrawable selector=new StateListDrawable();
    private int mViewWidth;
    private int mViewStartY;
    private int mViewStartX=0;
    /**
     * True while keys go to the grid, false while they move the highlight in the agenda list.
     */
    boolean keySide=true;
    /**
     * Adapter position of the highlighted list row, or -1 when none has been chosen since Tab last
     * moved focus to the list.
     */
    int currentEvent=-1;
 	int headerColour;
 	int scale;
 	private static int[] rows=new int[0];
    PlanetToDoLoader2 mToDoLoader;
	String mTimezone;
	ViewSwitcher mViewSwitcher;
	LinearLayout month;
	int orientation;
	String weekdays[];
	
	
    /**
     * The Activity must be an AllInOneActivity because it is cast to read the scale.
     */
    public MonthViewPsion(Activity c, long time, CalendarController controller, ViewSwitcher viewSwitcher, EventLoader eventLoader, String timeZone, YearTimeSetter ts) {
        super(c);
        startOfWeek=Utils.getFirstDayOfWeek(c);
        timeSetter=ts;
        this.mEventLoader=eventLoader;
        mToDoLoader=new PlanetToDoLoader2(c);
        // Stopped again in cleanup, so cleanup must be called when the view is discarded.
        mToDoLoader.startBackgroundThread();
        
        mTimezone=timeZone;
        mController=controller;
        orientation=this.getResources().getConfiguration().orientation;
        mViewSwitcher=viewSwitcher;
        
        scale=((AllInOneActivity)c).getScale();
        DateFormatSymbols dfs = new DateFormatSymbols();
        weekdays=dfs.getShortWeekdays();
		LayoutInflater l = LayoutInflater.from(c);
		helper = new PlanetToDoHelper(getContext());
		
		int layout=R.layout.month_psion;
		
		// Inflated and added before any findViewById call below, because configureText,
		// setBackColour and setText look the widgets up among this view's children.
		month= (LinearLayout)l.inflate(layout, null);
		
		LayoutParams lp;
		lp=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		
		this.addView(month,lp);
	
		// Runs before monthGrid is created, so the null check in setAgendaVisibility skips the
		// recalibrate on this first call.
		setAgendaVisibility();
		
        // Only the text colour differs between the themes; the back and header colours are the
        // same in both branches.
        if (Utils.getTheme(c).equals( "dark")){
        	backColour=c.getResources().getColor(R.color.psion_weekday_colour);
       	textColour=c.getResources().getColor(R.color.psion_month_text_dark);
       	headerColour=c.getResources().getColor(R.color.psion_year_month_back);
        }
        else{

        	textColour=c.getResources().getColor(R.color.psion_month_text_light);
        	headerColour=c.getResources().getColor(R.color.psion_year_month_back);


       	backColour=c.getResources().getColor(R.color.psion_weekday_colour);
        }
		mYear= Calendar.getInstance();
		mYear.setTimeInMillis(time);
	
		mYear.set(Calendar.DATE,1);
		
		configureText(R.id.year_and_week);
		configureText(R.id.day);
		configureText(R.id.dayOfWeek);
		configureText(R.id.month);
		configureText(R.id.dateText);
		setBackColour(R.id.dateHeader,headerColour);
		setBackColour(R.id.dateHolder,headerColour);
		setBackColour(R.id.events,backColour);
		
		// includeDay false leaves the day number blank while only a month is shown.
		showDate(mYear,false);
	
		String year=Integer.toString(mYear.get(Calendar.YEAR));
		year=c.getResources().getString(R.string.psion_year_header,year);
		 setText(R.id.header,year);
		Log.d("XXX","Making psion year for "+year);

	    // The grid gets the raw time, not the first of the month held in mYear, and is inserted at
	    // child index 2 with weight 1 so it fills the space the other rows leave.
	    monthGrid= new MonthViewPsionGrid(c,time,mController,mEventLoader,mTimezone,this,mViewSwitcher);

	     LayoutParams ylp=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		   float w=(float) 1.0;
		  ylp.weight=w;
		float mm=1;
		int dp=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mm, getResources().getDisplayMetrics());
	
		month.addView(monthGrid,2,ylp);
	
		monthGrid.setCursorPosition(time);
		Log("MVP date is "+new Date(time));
	
	  

    }
    
    /**
     * Ids not found in the layout are skipped silently, here and in the two helpers below.
     */
    private void configureText(int id){
    	TextView tx=(TextView) findViewById(id);
    	if (tx!=null){
    		tx.setTextColor(textColour);
    		tx.setTypeface(CalendarApplication.getTypeface());
    	}
    }
    
    private void setBackColour(int id, int colour){
    	View tx=findViewById(id);
    	if (tx!=null)
    		tx.setBackgroundColor(colour);
    }
    
    private void setText(int id, String t){
    	TextView tx=(TextView) findViewById(id);
    	if (tx!=null)
    		tx.setText( t);
    }
    
    
   
    
    private void setListener(LinearLayout parent, int id){
    	View v = parent.findViewById(id);
    	if (v!=null) v.setOnClickListener(this);
    }

	@Override
    public void onClick(View v){
    	int id=v.getId();
    }
    
   
    /**
     * Stops the to-do loader thread, then lets the grid release its own resources.
     */
    public void cleanup(){
    	if (mToDoLoader!=null) mToDoLoader.stopBackgroundThread();
	    monthGrid.cleanUp();
	   
    }
    

    /**
     * Returns the 0-based Calendar month, or -1 whenever the grid reports that its time has
     * changed.
     */
    public int getMonth(){
    	if (monthGrid.timeChanged()) return(-1);
    	return(mYear.get(Calendar.MONTH));	
    }

    
    /**
     * Moves mYear by whole years while keeping its month and day, then redraws the header and
     * re-lays and reloads the grid from mYear.
     */
    public void adjustYear(int add){
    	mYear.add(Calendar.YEAR, add);
    	showDate(mYear,true);
    	relay(this.getContext());
 
    }
    
    /**
     * Re-reads the agenda preference, drops the cached to-dos and reloads them with
     * EVENTS_CHANGED, so the grid's eventsChanged runs only after the new list has arrived.
     */
    public void eventsChanged() {
    	setAgendaVisibility();
    	this.toDos=null;
    	requestToDos(EVENTS_CHANGED);

    }

	public void loadEvents(int where) {
		monthGrid.loadEvents(where);
		}
    
	private void Log(String str){
		Logger.LogMessage(Logger.INFO1,str);
	}

	public int compareToVisibleTimeRange(Time goToTime) {
		// negative if goToTime lies before the shown month, 0 if inside it,
		// positive if after it (difference in years, otherwise in months)
		int tyear=goToTime.year;
		int ourYear=mYear.get(Calendar.YEAR);
		Log("Comparing years ours="+ourYear+" with "+tyear);
		// Years are compared first: a target two years later returns 2 whatever its month; in the
		// same year, target month 5 against shown month 2 returns 3.
		if (tyear!=ourYear) return(tyear-ourYear);
		int tmonth=goToTime.month;
		int ourMonth=mYear.get(Calendar.MONTH);

		Log("Comparing months ours="+ourMonth+" with "+tmonth);

		
		return(tmonth-ourMonth);
	}


    
    /**
     * Replaces mYear with a fresh Calendar at the first of the month, shows a single placeholder
     * row in place of the agenda, requests the to-dos with NOTHING, then re-lays the grid.
     */
    public void setMonth(long time){
    	Context c = getContext();
    	mYear=Calendar.getInstance();
    	mYear.setTimeInMillis(time);
    	mYear.set(Calendar.DATE,1);
    	showDate(mYear,true);
    	c=this.getContext();
    	setList(null);
    	Logger.LogMessage(Logger.INFO1,"Month set to "+mYear.getTime().toString());
    	this.toDos=null;
    	requestToDos(NOTHING);
    	
    	relay(this.getContext());
    	
    }
    
    
    /**
     * Moves the grid to mYear and asks it to load events with argument 4; the Context parameter is
     * not used.
     */
    private void relay(Context c){
    	monthGrid.relay(mYear.getTimeInMillis());
    	monthGrid.loadEvents(4);
    }
    
	@Override
	public void setTime(long time){
		setTime(time,true);
	}
	
	   /**
	    * Rebuilds the agenda from the selected day. For julian day J it lists J's events without a
	    * header and with the to-dos if J is today, then a header plus events for each of J+1 to
	    * J+6.
	    */
	   public void setTime(long time,boolean changeCursor){
		   	mYear.setTimeInMillis(time);
		   	// mYear keeps the selected day at noon, while temp below walks forward from the
		   	// unchanged time.
		   	mYear.set(Calendar.HOUR_OF_DAY, 12);
		   	Log("MonthViewPsion setTime "+mYear.getTime()+" "+changeCursor);
		   	showDate(mYear,true);
		   	ArrayList<MonthEvent> el=new ArrayList<MonthEvent>();
		   	Calendar temp=Calendar.getInstance();
		   	temp.setTimeInMillis(time);
		   	// jday is stepped in parallel with temp so each day's julian number is passed to
		   	// addEntries and used to reorder its events.
		   	int jtoday=this.getJulian(System.currentTimeMillis());
		   	int jday=getJulian(time);
		   	Log("Got "+jday+" as julian day for "+temp.getTime());
		  
		   	for (int i=0;i<AGENDA_DAYS;i++){
		   		ArrayList<SmallEvent> list=monthGrid.getEvents(temp.getTimeInMillis());
		   		moveNotThisDayToStart(list,jday);
		   		int day=temp.get(Calendar.DATE);
		   		String dayOfWeek=temp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
			   	addEntries(el,day, dayOfWeek,list,i!=0,jday==jtoday,jday);
			
			   	temp.add(Calendar.DATE, 1);
			   	jday++;
		   	}
		   	setAdapterList(el);
		   	// A new adapter has just been set, so the old index may now sit on a day header;
		   	// checkHighlight moves it back onto an item.
		   	checkHighlight();
		   	// With changeCursor, focus returns to the grid and the list highlight is cleared;
		   	// otherwise a list-side highlight is set again on the rebuilt list.
		   	if (changeCursor){
				 if (!keySide){
					 keySide=true;
					setHighlight(false);
				 }
		    }
			else {
				 if (!keySide){
					 setHighlight(true);
				 }
				  
			 }
			

		   	
	   }


	/**
	 * Null or empty input gives one placeholder row with a null event, so the list is never empty.
	 */
	private void setList(ArrayList<SmallEvent> events){
		   	
		   	ArrayList<MonthEvent> el=new ArrayList<MonthEvent>();
		
	   		if (events!=null && events.size()!=0){
	   		
	   		for (int i=0;i<events.size();i++){
		   		SmallEvent e=events.get(i);
		   		MonthEvent ei=new MonthEvent(e.event,0);
		   		
		   		el.add(ei);
		   		}
	   	
	   		}
	   		else {
	   	
	   	
	   			MonthEvent dummy=new MonthEvent((Event) null,0);
	    	   	el.add(dummy);
	   		}
	   		setAdapterList(el);
	   }
	
	/**
	 * The first day gets no header, and it gets the cached to-dos only when it is today and they
	 * are loaded. A day with no events still gets one null-event placeholder row, so every day
	 * header is followed by at least one row.
	 */
	private void addEntries(ArrayList<MonthEvent> el,int day, String dayOfWeek, ArrayList<SmallEvent> events, boolean addDayHeader,boolean isToday, int julianDay){
		if (addDayHeader) el.add(new MonthEvent(day, dayOfWeek));
		else {
			if (toDos!=null && isToday) {
				Log("Adding "+toDos.size()+" todos ");
				for (int i=0;i<toDos.size();i++){
					MonthEvent todo=new MonthEvent(toDos.get(i));
		    		el.add(todo);
		    	}
			}
			else Log("No todos");
		}
		if (events.size()==0){
   	
   			MonthEvent dummy=new MonthEvent((Event) null,0);
    	   	el.add(dummy);
		}
		else {
			for (int i=0;i<events.size();i++){
		   		SmallEvent e=events.get(i);
		   		MonthEvent ei=new MonthEvent(e.event,julianDay);
		   		el.add(ei);
		   	}
		}
		

	}
	

	/**
	 * A new adapter is built on each call with the current scale. The empty StateListDrawable
	 * replaces the list's default selector, so row highlighting comes only from the adapter's
	 * setEventSelected.
	 */
	private void setAdapterList(ArrayList<MonthEvent> el ){
		MonthViewDayEventListAdapter listAdapter = new MonthViewDayEventListAdapter(getContext(), 0,
                el,mTimezone,scale,this,helper);
    
        ListView eventList = (ListView) findViewById(R.id.events);
        if (eventList!=null){
        	eventList.setDivider(null);
        	eventList.setSelector(selector);
        	eventList.setAdapter(listAdapter);
        	eventList.setOnItemClickListener(this);
        }
        else Log("Could not find event list  widget");
		
	}

	/**
	 * With the agenda shown, percent becomes the scale for the current adapter and for adapters
	 * built later, and on the list side the highlighted row is selected again; otherwise the grid
	 * handles it.
	 */
	public void giveSeek(long percent) {
		if (showingAgenda()){
			scale=(int) percent;
    		ListView eventList = (ListView) findViewById(R.id.events);
    		if (eventList!=null){
    			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
    			listAdapter.setScale((int)percent);
    			if (!keySide) eventList.setSelection(currentEvent);
    		}
		}
		else monthGrid.giveSeek( percent);
	}
	
	
	   
	   /**
	    * Fills the header fields from cal; the week number follows Calendar.WEEK_OF_YEAR under the
	    * default locale's rules.
	    */
	   private void showDate(Calendar cal, boolean includeDay){
		   String day;
		   if (includeDay)
		   	day=String.format("%d",cal.get(Calendar.DATE));
		   else day="";
		   setText(R.id.day,day);
		   setText(R.id.dayOfWeek, cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		   String month=cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());	
		   setText(R.id.month,month);
	       Resources r = getResources();
	       int year=cal.get(Calendar.YEAR);
	       setText(R.id.header,r.getString(R.string.psion_year_header,Integer.toString(year)));
	       int week=cal.get(Calendar.WEEK_OF_YEAR);
	       String yearAndWeek=r.getString(R.string.monthview_year_and_week, week,year);
	       setText(R.id.year_and_week,yearAndWeek);
	       String date=getDate(cal);
	       setText(R.id.dateText,date);
	 
		   
	   }
	   
	   
	   /**
	    * Formats a zero-length range at cal's instant with a fixed set of flags passed to
	    * Utils.formatDateRange.
	    */
	   private String getDate(Calendar cal){
	        long millis = cal.getTimeInMillis();
	    	int flags=52;
	        return Utils.formatDateRange(getContext(), millis, millis, flags);

	   }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			 Log("Item "+position+" clicked ");
			 try {
				 	// Moving the cursor first hands key focus to the list even when the row's tag
				 	// turns out not to be an item; any exception is logged and not rethrown.
				 	moveCursor(position);
				 	Object e=view.getTag();
				 	handleListItemClick(e);
			 }
			 catch (Exception ex){
				 Log("Threw "+ex+ " on item click");
			 }
			
		}
		

	/**
	 * An Event tag is opened at its start time and a PlanetToDo tag is edited; null or any other
	 * tag is ignored.
	 */
	private void handleListItemClick(Object e){
		if (e!=null){
		
			 if (e instanceof Event){
	        	Event ev=(Event) e;
				editEvent(ev,ev.getStartMillis());
	        
	        }
	        else if (e instanceof PlanetToDo){
	        	PlanetToDo t=(PlanetToDo) e;
	        	this.editToDo(t, 0);
	        }
		}
	}
		
		private void editEvent(Event e, long time){
			Log("Month edit Event");
			  mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, e, time);
	
		}
		
		/**
		 * The time is wrapped in a Time used as both start and end of the request, which carries
		 * the to-do's id.
		 */
		public void editToDo(PlanetToDo t,long time){
			Log("Would edit event "+t.getTitle());
	        Time dummy=new Time();
			dummy.set(time);
			mController.sendToDoEvent(this, 65536L, dummy,dummy,t.getTodoId(),0 );
			
		}
		
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent e){
			boolean result=true;
			int keyCode=e.getKeyCode();
			int keyAction=e.getAction();
			int mod=e.getModifiers();
			
			Log("Got key "+e.getKeyCode()+" action "+e.getAction()+" "+keySide);
			
			if (keyAction==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_TAB){
	 		
				if (keySide) {
					keySide=false;
					currentEvent=-1;
					moveHighlight(true);
					monthGrid.setCursor(false);
				}
				else {
				
					keySide=true;
					setHighlight(false);
					monthGrid.setCursor(true);

				}
			}
			else{
				if ((mod & KeyEvent.META_FUNCTION_ON) != 0){
					if (keyAction==KeyEvent.ACTION_DOWN){
						if (keyCode==KeyEvent.KEYCODE_DPAD_UP){
							monthGrid.swipe(false);
							return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
							monthGrid.swipe(true);
							return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
							monthGrid.swipe(true);
							return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
							monthGrid.swipe(false);
							return true;
						}
					}
				}
				else if (keySide){
					// Keys the grid neither consumes nor flags GO_LEFT fall through to the
					// superclass below.
					byte flag=monthGrid.giveKeyEvent(e);
					// the grid has consumed the key itself
					if ((flag  & MonthViewPsionGrid.GO_LEFT)!=0 ||(flag  & MonthViewPsionGrid.CONSUMED)!=0)
						return true;
				}
				else {
					// On the list side the matching ACTION_UP events are swallowed too, so the
					// superclass never sees half of a handled key; left and right do nothing.
					if (keyAction==KeyEvent.ACTION_DOWN){
						if (keyCode ==KeyEvent.KEYCODE_DPAD_UP ){
							Log("Up");
							moveHighlight(false);
							return true;
						}
						else if (keyCode ==KeyEvent.KEYCODE_DPAD_DOWN ){
							Log("Down");
							moveHighlight(true);
							return true;
						}
						else if (keyCode ==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode ==KeyEvent.KEYCODE_DPAD_LEFT){
							
						  	return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_ENTER){
							handleEnter();
							return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_SPACE){
							handleSpace();
							return true;
						}
						else if (keyCode==KeyEvent.KEYCODE_DEL){
							doDelete();
							return true;
						}
					}
					else if (keyAction==KeyEvent.ACTION_UP){ // up
						if (keyCode ==KeyEvent.KEYCODE_DPAD_UP || keyCode ==KeyEvent.KEYCODE_DPAD_DOWN ||
								keyCode ==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode ==KeyEvent.KEYCODE_DPAD_LEFT 
								||
								keyCode==KeyEvent.KEYCODE_ENTER ||  
								keyCode==KeyEvent.KEYCODE_SPACE || 
								keyCode==KeyEvent.KEYCODE_DEL 
								) 
						{
							return true;
						}
					}
				}
					result= super.dispatchKeyEvent(e);
			}
	
			
			return(result);
		}


		/**
		 * Down steps forward past day-header rows and stops at the last index. Up steps back past
		 * headers and restores the old index if it ends on a header or null. Example: rows [event,
		 * header, event] with index 2, up passes the header at 1 and lands on 0.
		 */
		private void moveHighlight(boolean down){
			ListView eventList = (ListView) findViewById(R.id.events);
			if (eventList==null) return;
			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
			if (listAdapter==null) return;
			int count = listAdapter.getCount();
			if (count ==0) return;

			boolean changed=false;
			int oldEvent=currentEvent;
			if (down){
				if (currentEvent<count-1){
					MonthEvent me;
					do {
						currentEvent++;
						me=listAdapter.getItem(currentEvent);
					} while (currentEvent <count-1 && me!=null && me.type==MonthEvent.TYPE_DAY);
					changed=true;
				}
			}
			else {
				if (currentEvent!=0){
					MonthEvent me;
					int saveEvent=currentEvent;
					do {
						currentEvent--;
						me=listAdapter.getItem(currentEvent);
					} while (currentEvent> 0 && me!=null && me.type==MonthEvent.TYPE_DAY);
					if ( me==null || me.type==MonthEvent.TYPE_DAY){
						currentEvent=saveEvent;
					}
					else changed=true;
				}
				
			}
			
			if (changed){
				// Only the previous row is cleared, so at most one row stays highlighted when
				// moves go through here.
				if (oldEvent !=-1) listAdapter.setEventSelected(oldEvent, false);
				listAdapter.setEventSelected(currentEvent, true);
				checkScroll(eventList,currentEvent);
			}
			
		
			
		}
		


		/**
		 * Positions out of range or on a day header are ignored; otherwise the row is highlighted,
		 * the old one cleared and key focus moves from the grid to the list.
		 */
		private void moveCursor(int position){
			ListView eventList = (ListView) findViewById(R.id.events);
			if (eventList==null) return;
			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
			
			int count = listAdapter.getCount();
			if (position<0 || position>=count) return;
			
			MonthEvent me=listAdapter.getItem(position);
			if (me.type==MonthEvent.TYPE_DAY) return;
			int oldEvent=currentEvent;
			currentEvent=position;
			if (oldEvent !=-1) listAdapter.setEventSelected(oldEvent, false);
			listAdapter.setEventSelected(currentEvent, true);
			keySide=false;
			monthGrid.setCursor(false);
		
		}

		
		/**
		 * Sets or clears the highlight on currentEvent without moving it.
		 */
		private void setHighlight(boolean state){
			ListView eventList = (ListView) findViewById(R.id.events);
			if (eventList==null) return;
			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
			if (listAdapter==null) return;
			int count = listAdapter.getCount();
			
		
			if (count ==0) return;
		
			
			listAdapter.setEventSelected(currentEvent, state);

		}
		
		/**
		 * Returns the Event or PlanetToDo of the highlighted row, or null when there is no list,
		 * no rows or no highlighted row at currentEvent.
		 */
		Object getCurrentEvent(){
		
			ListView eventList = (ListView) findViewById(R.id.events);
			if (eventList==null) return(null);
			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
			if (listAdapter==null) return(null);
			int count = listAdapter.getCount();
			
		
			if (count ==0) return(null);
			// getItem gives null for -1; a row left at currentEvent counts only while it is highlighted.
			MonthEvent e=listAdapter.getItem(currentEvent);
			if (e!=null && e.selected){
				if (e.isEvent()) return(e.getEvent());
				return(e.getToDo());
			}
			return(null);
			
		}

		
		private void handleEnter(){
			Object e=getCurrentEvent();
        	if (e!=null)  handleListItemClick(e);
		}
		
		/**
		 * Open passes the current item through the same path as a click, where null is ignored;
		 * delete dispatches by the item's type.
		 */
		public void handleMenu(long item){
			Log("Handle menu "+this.getResources().getResourceName((int)item));
			Object e=getCurrentEvent();
			if (item==(long)R.id.open){
				handleListItemClick(e);
			}
			else  if (item==R.id.delete){
				if (e!=null){
					if (e instanceof Event) deleteEvent((Event) e);
					else if (e instanceof PlanetToDo) deleteToDo((PlanetToDo) e);
				}
			}
		}

		
		/**
		 * Sends the to-do's id to the controller with a zero time range.
		 */
		private void deleteToDo(PlanetToDo tdo){
		   	long id=tdo.getTodoId();
		   	Log("Would delete todo "+tdo.getTitle());
		   	mController.sendEventRelatedEvent(this, 131072L, id, 0, 0, 0, 0,-1);
		   	
		   	
	    }

		/**
		 * Sends the event's id together with its start and end millis to the controller.
		 */
		private void deleteEvent(Event e){
			
		   	long begin=e.startMillis;
		   	long end=e.endMillis;
		   	long id=e.id;
		   	Log("Would delete event "+e.title.toString());
		   	mController.sendEventRelatedEvent(this, 16L, id, begin, end, 0, 0, -1);
		   	
		   	
	    }

		
		/**
		 * Each setCursorPosition variant gives keys back to the grid before moving its cursor; the
		 * list highlight is left as it is.
		 */
		public void setCursorPosition(int x, int y) {
			keySide=true;
			monthGrid.setCursorPosition(x,y);
		

		}

		public void setCursorPosition() {
			keySide=true;
			monthGrid.setCursorPosition();
		}

		public void setCursorPosition(long time) {
			keySide=true;
			monthGrid.setCursorPosition(time);
		}

		
		/**
		 * Hands the grid's cursor to another MonthViewPsion through its grid.
		 */
		public void sendCursorPosition(MonthViewPsion newView) {
			monthGrid.sendCursorPosition(newView);
		}
		
		/**
		 * The agenda and dateHolder panes are shown alternately, and the grid is recalibrated once
		 * it exists, since the space left to it changes.
		 */
		public void setAgendaVisibility(){
			showAgenda=Utils.getShowMonthAgenda(this.getContext());
			this.setVisibility(R.id.monthAgenda, showAgenda);
			this.setVisibility(R.id.dateHolder, !showAgenda);
			if (monthGrid!=null){
				monthGrid.recalibrate();
			}
		}
		
		/**
		 * Looks the view up in the inflated layout, not in the whole window.
		 */
		private void setVisibility(int id, boolean show){
			View v=month.findViewById(id);
			if (v!=null){
				v.setVisibility(show?View.VISIBLE:View.GONE);
			}
		}
		
		public boolean showingAgenda(){
			return(showAgenda);
		}
		
		public void passTime(long time) {
			timeSetter.setTime(time);
		
		}

		/**
		 * Rebuilds the agenda only when the day range [firstJulian, firstJulian+numdays-1]
		 * overlaps [firstAgenda, firstAgenda+6]. Example: agenda from 100 covers 100 to 106;
		 * firstJulian 107 with 3 days returns at once, while 105 with 3 days overlaps and triggers
		 * setTime with changeCursor false.
		 */
		public void checkForAgenda(int firstJulian,	int numdays) {
		
		 	Time t = new Time(mTimezone);
		 	long time=mYear.getTimeInMillis();
			t.set(time);
			
			final int firstAgenda = Time.getJulianDay(time, t.gmtoff);
			final int endAgenda=(firstAgenda+(AGENDA_DAYS)-1);
			int lastJulian=(firstJulian+numdays-1);
			if (firstJulian>endAgenda ||
					lastJulian<firstAgenda) return;
			Log("**** UPDATING ****");
			this.setTime(mYear.getTimeInMillis(),false);
			
		}

		   /**
		    * Only the final smoothScrollToPosition scrolls the list; the positions worked out
		    * before it are only logged.
		    */
		   private void checkScroll(ListView l, int event) {
			    int first = l.getFirstVisiblePosition();
			    int last = l.getLastVisiblePosition();
			    View fc=l.getChildAt(first);
			    View lc=l.getChildAt(last);
			    View ec=l.getChildAt(event);
			    int top=0;
			    if (ec==null)
			    	top=0;
			    else top=ec.getTop()-l.getPaddingTop();
			    int bottom=top+((ec==null?0:ec.getHeight()));
			    Log("First ="+first+" last="+last+" event="+event+" "+ec);
			    Log("Event y="+top +" bottom="+bottom+" height is "+l.getHeight());
			
			    l.smoothScrollToPosition(event);

		   }

    
		/**
		 * Same deletion dispatch as the delete menu item, driven by the Del key.
		 */
		private void doDelete(){
			Object e=getCurrentEvent();
			if (e!=null){
				if (e instanceof Event) deleteEvent((Event)e);
				else if (e instanceof PlanetToDo) deleteToDo((PlanetToDo) e);
			}
			
		}

		/**
		 * Stores the list even when null, then acts on the grid according to the request code
		 * carried from requestToDos.
		 */
		@Override
		public void doCallback(int id, ArrayList<PlanetToDo> list) {
			Log("ToDo callback "+id);
			toDos=list;
			
			if (list!=null) Log("Got "+list.size()+" uncomplete todos ");
			
			if (id==LOAD_EVENTS){
				monthGrid.loadEvents(2);
			}
			 else if (id==EVENTS_CHANGED){
				monthGrid.eventsChanged();
			}
		}

		private void requestToDos(final int where) {
			Log("Requesting todos "+where);
			if (this.toDos!=null){
				Log("Already got todos");
				return;
			}
			// A request that only stores the list rides on the load running; others load again.
			if (toDoLoading && where==NOTHING) return;
			toDoLoading=true;
			final ArrayList<PlanetToDo> mToDos=new ArrayList<PlanetToDo>();
			mToDoLoader.startBackgroundThread();
			Log("Loading todos new");
			mToDoLoader.loadToDosInBackgroundNoSkip(mToDos, new Runnable(){

				@Override
				public void run() {
					Log("Callback "+mToDos.size());
					toDoLoading=false;
					doCallback(where,mToDos);
				}}, null);
		}

		/**
		 * Toggles completion on the in-memory to-do, then writes its new status through the helper
		 * by id.
		 */
		@Override
		public void toDoClicked(PlanetToDo it) {
			it.toggleComplete();
			int status=it.getStatus();
			helper.updateStatus(it.getTodoId(),status);
			
		}

		/**
		 * Space acts only on to-dos; the adapter is then notified so rows redraw from the same
		 * list without rebuilding it.
		 */
		private void handleSpace() {
			Object e=getCurrentEvent();
			
			if (e!=null){
	        	
				if (e instanceof Event){
					return;
		        	
		        }
		        else if (e instanceof PlanetToDo){
		        	PlanetToDo td=(PlanetToDo)e;
		        	this.toDoClicked(td);
		        	refreshAgenda();
		        }
	        
			}
		}

		private void refreshAgenda() {
			ListView eventList = (ListView) findViewById(R.id.events);
			if (eventList==null) return;
			MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
	
			listAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Compares time's julian day in mTimezone with the given day number.
		 */
		private boolean isToday(long time, int todayDay){
			 return(this.getJulian(time)==todayDay);
		}

		/**
		 * Uses the GMT offset of mTimezone at that instant, so the day boundary follows that zone
		 * and not the device zone.
		 */
		private int getJulian(long time) {
		 	Time t = new Time(mTimezone);
			t.set(time);
			 return(Time.getJulianDay(time, t.gmtoff));
		}
		 /**
		  * On the list side, an index that now points at a day header is walked back to the
		  * nearest earlier item, stopping at 0. Example: index 3 now a header with an event at 2
		  * moves to 2 and scrolls to it.
		  */
		 private void checkHighlight() {
			 if (this.keySide) return;
			 	ListView eventList = (ListView) findViewById(R.id.events);
				if (eventList==null) return;
				MonthViewDayEventListAdapter listAdapter= (MonthViewDayEventListAdapter) eventList.getAdapter();
				if (listAdapter==null) return;
				int count = listAdapter.getCount();
				
				if (currentEvent <0 ||currentEvent>=count) return;
				
				MonthEvent me=listAdapter.getItem(currentEvent);
				Log("Checking highlight "+currentEvent+" type "+(int)me.type);
				
				boolean changed=false;
				int oldEvent=currentEvent;
				while (me.type==MonthEvent.TYPE_DAY && currentEvent>0){
					changed=true;
					currentEvent--;
					me=listAdapter.getItem(currentEvent);
				}
	
				if (changed){
				if (oldEvent !=-1) listAdapter.setEventSelected(oldEvent, false);
				listAdapter.setEventSelected(currentEvent, true);
				checkScroll(eventList,currentEvent);
			}

			}

		// All-day events go to the front, events that started on an earlier day follow them
		public void moveNotThisDayToStart(ArrayList<SmallEvent> events, int firstJulian){
			// Each event's startDay is compared with the julian day passed in, which setTime sets
			// to the day being listed. Example: [A timed that day, B all-day, C started earlier]
			// becomes [B, C, A], because C is inserted at afterAllDay, which counts the all-day
			// events moved so far.
			int afterAllDay=0;
			for (int index=0;index<events.size();index++){
				SmallEvent e=events.get(index);
				if (e.event.allDay){
					events.remove(index);
					events.add(0,e);
					afterAllDay++;
				}
				else if (e.event.startDay<firstJulian){
					events.remove(index);
					events.add(afterAllDay,e);
				}
			}
		}

			
}
