/*
 * Shows one calendar year: a header holding the year number above a grid view that draws the
 * year's content, built in the constructor from a supplied time. The view keeps its own Calendar
 * set to January 1 of the shown year and forwards time changes, cursor moves, seek requests, event
 * reloads and cleanup to that grid. The paths that change the year (setYear, adjustYear) first
 * update the Calendar and the header, then ask the grid to relay from the new start of year.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pripla.gemagenda.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class YearViewPsion extends YearBaseView  implements View.OnClickListener, YearTimeSetter {

	private static String TAG = "XXX";
	private static boolean DEBUG = false;

	static private int sCounter = 0;
	private static int [] rows = {};

	/**
	 * Normally January 1 of the displayed year, since construction and setYear both reset month
	 * and day; adjustYear keeps that date and only moves the year.
	 */
	Calendar mYear;
	int textColour;
	int backColour;
	int orientation;
	String [] weekdays;
	private CalendarController mController;
	protected EventLoader mEventLoader;
	String mTimezone;
	ViewSwitcher mViewSwitcher;
	YearViewPsionGrid yearGrid;
	LinearLayout year ;
	LinearMonth [] months;

	private YearTimeSetter timeSetter;
	private int mViewStartX = 0;

	int startOfWeek; 		// 0=sunday, 1=monday etc
	private int mMaxViewStartY;
	private int mViewHeight;
	private int mViewStartY;
	private int mViewWidth;
	float mAnimationDistance;
	

	public YearViewPsion(Activity act, long time, CalendarController controller, ViewSwitcher viewSwitcher, 
	EventLoader eventLoader, String timezone, YearTimeSetter setter)
	{
		super(act);
		startOfWeek = Utils.getFirstDayOfWeek(act);
		timeSetter = setter;
		mEventLoader = eventLoader;
		mTimezone = timezone;
		mController = controller;
		orientation = getResources().getConfiguration().orientation;

		mViewSwitcher = viewSwitcher;

		weekdays = new DateFormatSymbols().getShortWeekdays();
		LayoutInflater inflater = LayoutInflater.from(act);
		// The inflated layout holds the header TextView; the year grid is inserted into it at
		// child index 1 below.
		this.year = (LinearLayout) inflater.inflate(R.layout.year_psion, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		addView(this.year,  lp);

		if( Utils.getTheme( act ).equals( "dark" ) ) {
			textColour = act.getResources().getColor(R.color.psion_month_text_dark); 
			backColour = act.getResources().getColor(R.color.psion_year_month_back); 
		} else {
			textColour = act.getResources().getColor(R.color.psion_month_text_light); 
			backColour = act.getResources().getColor(R.color.psion_year_month_back); 
		}

		mYear = Calendar.getInstance();
		mYear.setTimeInMillis(time);
		// Only month and day are reset, so the time of day from the input time remains in mYear.
		mYear.set(Calendar.MONTH,  0);
		mYear.set(Calendar.DAY_OF_MONTH, 1);

		configureText(R.id.header);
		String year = java.lang.Integer.toString(mYear.get(Calendar.YEAR));
		year = act.getResources().getString(R.string.psion_year_header, year);
		setText(R.id.header, year);
		

		Log.d( TAG,  "Making psion year for " + year );
		yearGrid = new YearViewPsionGrid( act, time, mController, mEventLoader, mTimezone, 
				this, mViewSwitcher);
		LinearLayout.LayoutParams ylp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		ylp.weight = 1;
		// px is one density-independent pixel in screen pixels, so at density 2.0 the 4dp margins
		// become 8 pixels each.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 1, getResources().getDisplayMetrics());
		ylp.topMargin = (int) (4 * px);
		ylp.bottomMargin = (int) (4 * px);

		this.year.addView(yearGrid, 1,  ylp);
	}


	/**
	 * Does nothing when the id is not in this view's hierarchy; setText follows the same rule.
	 */
	private void configureText(int id) {
		TextView tx = (TextView) findViewById(id);
		if ( tx == null )
			return;
		tx.setBackgroundColor(backColour);
		tx.setTextColor( textColour );
		tx.setTypeface(CalendarApplication.getTypeface());

	}

	private void setText(int id, String t) {
		TextView tx = (TextView) findViewById(id);
		if ( tx == null )
			return;
		tx.setText(t);
	}



	private void showAll( Context context)
	{
		addHeader(context, false);
		addMonths(context,false);
	}

	private void addHeader( Context context,  boolean relay )
	{
		String days = getDaysList();
		LinearMonth header = new LinearMonth(context);
		header.setDayList(days);
	}

	private void addView( int id, View view, boolean relay )
	{
		// Child 0 of each month row holds the month name (see setMonthText) and child 1 holds the
		// month view, so a relay removes the old view at 1 before inserting the new one.
		TableRow row = (TableRow) findViewById( id );
		if ( row != null )
		{
			if ( relay )
				row.removeViewAt(1);
			row.addView(view,  1 );
		}
	}
	private void setMonthText( int id, String text )
	{
		TableRow row = (TableRow) findViewById( id );
		if ( row != null )
		{
			TextView txt = (TextView) row.getChildAt(0);
			if (txt != null)
				txt.setText(text);
		}


	}
	private void addMonths( Context context,  boolean relay) {


		months = new LinearMonth[12];
		int lastFirst = -1;
		int lastDays = -1;
		for (int i = 0; i< 12; i++)
		{
			int id = rows[i];
			String month = mYear.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault() );
			setMonthText(id, month);
			int dayOfWeek = mYear.get( Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 and then startOfWeek gives
			// the column. With a Wednesday start (4) and startOfWeek 1, this gives 2, the third
			// column.
			dayOfWeek -= 1;
			dayOfWeek -= startOfWeek;
			if (dayOfWeek < 0 )
				dayOfWeek += 7; // start of week should now be zero
			// Column of Sunday: with startOfWeek 1 it is -1, wrapped to 6; Saturday is then 6 - 1
			// = 5, already in range for startOfWeek 0 to 6.
			int sunday = 0 - startOfWeek;
			if (sunday < 0)
				sunday += 7;
			int saturday = 6 - startOfWeek;
			Log.d( TAG, "day of week for " + month + " is " + dayOfWeek + 
					" sunday=" + sunday + " saturday=" + saturday );
			long time = mYear.getTimeInMillis();
			int numDays = mYear.getActualMaximum( Calendar.DAY_OF_MONTH);
			// Each month also receives the previous month's start column and length (-1 for
			// January) and whether it is December.
			LinearMonth m = new LinearMonth(context, dayOfWeek, numDays, lastFirst, lastDays, 
					i == 11, saturday, sunday, mEventLoader, mTimezone, time );
			lastFirst = dayOfWeek;
			lastDays = numDays;
			addView( id, m,  relay);
			mYear.add(Calendar.MONTH,  1 );
		}
		// The loop advanced twelve months, so subtracting one year returns mYear to January 1 of
		// the year it started in.
		mYear.add(Calendar.YEAR, -1 ); //screwed calendar up by adding 12 months

	}


	private void setListener(LinearLayout parent, int id) {
		View view = parent.findViewById(id);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}


	private char dayOfWeek( int day )
	{
		// getShortWeekdays is indexed by the Calendar day constants (SUNDAY = 1), so callers pass
		// 1 to 7; anything out of range yields a space.
		return day >= 0 && day < weekdays.length ? weekdays[day].charAt(0) : ' ';
	}

	String getDaysList()
	{
		StringBuilder s = new StringBuilder();
		// one initial per day, starting from the first day of the week
		for (int i=0; i < 37; i++)
		{
			int dow = startOfWeek + i;
			dow = dow % 7;
			dow = dow + 1; //calendar.SUNDAY = 1;
			char ch =  dayOfWeek(dow);
			s.append(ch);
		}

		return s.toString();
	}

	@Override
	public void cleanup() {
		yearGrid.cleanUp();

	}
	
	@Override
	public int getYear() {
        // Returns -1 when the grid reports its time has changed; otherwise it returns the year
        // held here.
        return yearGrid.timeChanged() ? -1 : mYear.get( Calendar.YEAR);
    }

	@Override
    public void adjustYear(int add) {
        mYear.add( Calendar.YEAR, add);
        // The header shows the new year, as in setYear.
        setText(R.id.header, getResources().getString(R.string.psion_year_header, Integer.toString(mYear.get(Calendar.YEAR))));
        relay( getContext() );
    }

	@Override
	public void eventsChanged() {
		yearGrid.eventsChanged();
		
	}


	@Override
	public int compareToVisibleTimeRange(Time goToTime) {
		int tyear = goToTime.year;
		int ourYear = mYear.get(Calendar.YEAR);
		Log.d( TAG,  "Comparing ours=" + ourYear + " with " + tyear );
		// Positive when the target year is after the shown year, zero when it is the same,
		// negative when it is before.
		return tyear - ourYear;
	}



	@Override
	public void setYear(long time) {
		mYear = Calendar.getInstance();
		mYear.setTimeInMillis(time);
		mYear.set(Calendar.MONTH,  0);
		mYear.set(Calendar.DAY_OF_MONTH, 1);
		String year = java.lang.Integer.toString(mYear.get(Calendar.YEAR));
		Context context = getContext();
		year = context.getResources().getString(R.string.psion_year_header, year);
		setText(R.id.header, year);
		Logger.LogMessage(Logger.INFO1, "Year set to " + mYear.get(Calendar.YEAR));
		relay( getContext() );
		// The grid is relaid to the start of the year first, then its cursor is placed at the
		// exact time given; setCursor passes true for the same call.
		yearGrid.setCursorTime(time,  false);


	}
	
	private void relay( Context context)
	{
		// The context argument is not used; the grid is driven only by the current mYear millis.
		yearGrid.relay( mYear.getTimeInMillis() );
	}

	@Override
	public void setTime(long time) {
		// Unlike setYear, this takes the time as given without resetting to January 1 and without
		// updating the header or the grid.
		mYear.setTimeInMillis(time);
		Log.d("xxx", "Set time to "+mYear.get(Calendar.YEAR)+" in PY");
	}

	@Override
	public void giveSeek(long percent) {
		yearGrid.giveSeek(percent);
		
	}


	@Override
	public void setCursor(long time) {
		yearGrid.setCursorTime(time, true);
		
	}


}
