/*
 * Renders each day cell of a Caldroid month grid. Besides today, adjacent-month, disabled and
 * selected states, it adds two highlights of its own. Selected days in the shown month get a
 * drawable from getBackgroundResource, so runs of consecutive selected days read as one band per
 * week row; firstDay and lastDay are the row's edge weekdays. A single extra date, stored in
 * extraData under EXTRA_DATE, gets a plain colour fill when it is not selected.
 */
package com.android.calendar;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pripla.gemagenda.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.Map;

public class MyCaldroidAdapter extends CaldroidGridAdapter
{

  /**
   * Caldroid weekday value of the grid's first column; lastDay is the weekday of the last column,
   * and extraColor fills the extra date.
   */
  int firstDay;
  int lastDay;
  int extraColor;
	public static final String EXTRA_DATE ="extra_date";
	
	public MyCaldroidAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData)
	{
		super(context, month, year, caldroidData, extraData);
		firstDay = getStartOfWeek(context);
		// lastDay is the day before firstDay, wrapped into 1 to 7 as the test against 7 implies:
		// with Monday as 2, 2 + 6 = 8 becomes 1, Sunday.
		lastDay = firstDay+6;
		if (lastDay > 7) lastDay -= 7;
		extraColor = context.getColor(R.color.create_event_start_day_reminder);
	}
	
	// Maps the app's first day of week (0 = Sunday) to the Caldroid constant
	private int getStartOfWeek(Context context)
	{
		int f = Utils.getFirstDayOfWeek(context);
		switch(f)
		{
			case 0: f = CaldroidFragment.SUNDAY;break;
			case 1: f = CaldroidFragment.MONDAY;break;
			case 2: f = CaldroidFragment.TUESDAY;break;
			case 3: f = CaldroidFragment.WEDNESDAY;break;
			case 4: f = CaldroidFragment.THURSDAY;break;
			case 5: f = CaldroidFragment.FRIDAY;break;
			case 6: f = CaldroidFragment.SATURDAY;break;
			// Any setting outside 0 to 6 gives -1, which makes lastDay 5 in the constructor.
			default: f = -1;break;
		}
		return f;
	}
	
	@Override
  public View getView(int position, View convertView, ViewGroup parent)
	{
		CellView cellView;
		// A recycled cell is reused as is. A new cell is inflated from the square or normal
		// layout, depending on the inherited squareTextViewCell flag, without attaching it to
		// parent.
		if (convertView == null)
		{
			int resource;
      if (squareTextViewCell) resource = com.pripla.gemagenda.R.layout.square_date_cell;
      else resource = com.pripla.gemagenda.R.layout.normal_date_cell;
      cellView = (CellView) localInflater.inflate(resource, parent, false);
    } 
		else cellView = (CellView) convertView;
		myCustomizeTextView(position, cellView);
		return cellView;
  }

  // Customize TextView
  protected void myCustomizeTextView(int position, CellView cellView)
  {
    // Padding is saved first because setting a background drawable can replace the view's padding
    // with the drawable's own; it is put back at the end.
    int topPadding = cellView.getPaddingTop();
    int leftPadding = cellView.getPaddingLeft();
    int bottomPadding = cellView.getPaddingBottom();
    int rightPadding = cellView.getPaddingRight();
    DateTime dateTime = datetimeList.get(position);
    // Both resets come first because cells are recycled; without them a cell would keep the
    // states, background and text colour of the date it showed before.
    cellView.resetCustomStates();
    myResetCustomResources(cellView);
    if (dateTime.equals(getToday()))
    {
      // Customize for today
      cellView.addCustomState(CellView.STATE_TODAY);
    }
    // Set state of the dates in previous / next month
    if (dateTime.getMonth() != month)
    {
      cellView.addCustomState(CellView.STATE_PREV_NEXT_MONTH);
    }
    // Customize for disabled dates and date outside min/max dates
    if ((minDateTime != null && dateTime.lt(minDateTime))
        || (maxDateTime != null && dateTime.gt(maxDateTime)))
    {
      cellView.addCustomState(CellView.STATE_DISABLED);
    }
    if (disableDates != null && disableDatesMap.containsKey(dateTime))
    {
      cellView.addCustomState(CellView.STATE_DISABLED);
    }
    // Customize for selected dates
    if (selectedDates != null && selectedDatesMap.containsKey(dateTime))
    {
    	cellView.addCustomState(CellView.STATE_SELECTED);
      // Only selected days of the displayed month get the band background; selected days from
      // neighbouring months keep just the selected state.
      if (dateTime.getMonth() == month)
      {
      	cellView.setBackgroundResource(getBackgroundResource(dateTime));
      }
    }
    else
    {
    	// The extra date is filled with extraColor only when it is not also selected, since this
    	// is the else of the selection test; isSameDayAs compares the day alone.
    	DateTime dt = (DateTime)extraData.get(EXTRA_DATE);
    	if (dt!=null && dt.isSameDayAs(dateTime))
      {
      	cellView.setBackgroundColor(extraColor);
      }
    }
    // Applies the custom states added above to the cell's drawables.
    cellView.refreshDrawableState();
    // Set text
    cellView.setText(String.valueOf(dateTime.getDay()));
    // Customize for extra data
    setCustomResources(dateTime, cellView, cellView);
    cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
  }

  private void myResetCustomResources(CellView cellView)
  {
    cellView.setBackgroundResource(defaultCellBackgroundRes);
    cellView.setTextColor(defaultTextColorRes);
  }
  
  /**
   * Picks a shape for a selected day from its neighbours. Left starts a run, right ends one,
   * square sits inside one, and full stands alone. Row edges (firstDay, lastDay) and month edges
   * (day 1, last day) cut runs. Example: selected 10th, 11th and 12th in mid-row give left, square
   * and right; a lone selected 10th gives full.
   */
  private int getBackgroundResource(DateTime dt)
  {
  	int res = R.drawable.caldroid_selected_square;
  	int dayofweek = dt.getWeekDay();
  	int num = dt.getNumDaysInMonth();
  	int dayinmonth = dt.getDay();
  	// A day in the first column begins a run; it is full if it is also the month's last day or the
  	// next day is not selected.
  	if (dayofweek == firstDay)
  	{
  		res = R.drawable.caldroid_selected_left;
  		if (dayinmonth == num) res = R.drawable.caldroid_selected_full;
  		else
  		{
  			DateTime temp = dt.plusDays(1);
  			boolean next = selectedDatesMap.containsKey(temp);
  			if (!next) res = R.drawable.caldroid_selected_full;
  		}
  	}
  	else if (dayinmonth == 1)
  	{
  		// The 1st of the month also begins a run, and is full if it falls in the last column or
  		// the 2nd is not selected.
  		res = R.drawable.caldroid_selected_left;
  		if (dayofweek == lastDay) res = R.drawable.caldroid_selected_full;
  		else
  		{
  			DateTime temp = dt.plusDays(1);
  			boolean next = selectedDatesMap.containsKey(temp);
  			if (!next) res = R.drawable.caldroid_selected_full;
  		}
  	}
  	else if (dayofweek == lastDay)
  	{
  		// A day in the last column ends a run, and is full when the day before is not selected.
  		res = R.drawable.caldroid_selected_right;
			DateTime temp = dt.minusDays(1);
			boolean prev = selectedDatesMap.containsKey(temp);
			if (!prev) res = R.drawable.caldroid_selected_full;
  	}
  	else if (dayinmonth == num)
  	{
  		// The month's last day likewise ends a run, judged only by the day before.
  		res = R.drawable.caldroid_selected_right;
			DateTime temp = dt.minusDays(1);
			boolean prev = selectedDatesMap.containsKey(temp);
			if (!prev) res = R.drawable.caldroid_selected_full;
  	}
  	else
  	{
  		// Inside a row both neighbours decide: neither selected gives full, only the next gives
  		// left, only the previous gives right, and both keep square.
  		DateTime temp = dt.minusDays(1);
			boolean prev = selectedDatesMap.containsKey(temp);
  		temp = dt.plusDays(1);
  		boolean next = selectedDatesMap.containsKey(temp);
  		if (!prev)
  		{
  			if (!next) res = R.drawable.caldroid_selected_full;
  			else res = R.drawable.caldroid_selected_left;
  		}
  		else if (!next) res = R.drawable.caldroid_selected_right;
    }
  	return res;
  }
    
  
  private void Log(String message)
  {
  	Log.d("xxx",message);
  }
}
