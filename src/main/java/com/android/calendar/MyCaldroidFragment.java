/*
 * Customises the Caldroid calendar fragment. It shows one-letter weekday headers and can swap the
 * library's title bar for a layout given by resource id, with its text recoloured. It hands
 * incoming focus on to another view and supplies MyCaldroidAdapter as the grid adapter. The title
 * field is set only in onCreateView, so setMyTitle and getTitleView need the view to exist, while
 * setTitleBackground ignores earlier calls. addExtraDate passes a highlight date to the adapter
 * through extra data.
 */
package com.android.calendar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldroid.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MyCaldroidFragment extends CaldroidFragment
{

	int resId, textColour;
	LinearLayout title;
	View nextFocus = null;
	
	public MyCaldroidFragment()
	{
		// -1 marks that the library's own title view is kept.
		resId = -1;
	}
	
	public MyCaldroidFragment(int resource, int tc)
	{
		resId = resource;
		textColour = tc;
	}
	
	@Override
	protected ArrayList<String> getDaysOfWeek()
	{
		ArrayList<String> list = new ArrayList<String>();
		SimpleDateFormat fmt = new SimpleDateFormat("EEE", Locale.getDefault());
		
		// A fixed Sunday is the base. Adding startDayOfWeek - SUNDAY moves it to the first
		// column's weekday, for example 1 day on to a Monday when the week starts on Monday.
		DateTime sunday = new DateTime(2013, 2, 17, 0, 0, 0, 0);
		DateTime nextDay = sunday.plusDays(startDayOfWeek - SUNDAY);
		for (int i = 0; i < 7; i++)
		{
			Date date = CalendarHelper.convertDateTimeToDate(nextDay);
			// Keeps only the first letter of the uppercased abbreviated name in the default
			// locale, so "Mon" becomes "M".
			list.add("" + fmt.format(date).toUpperCase().charAt(0));
			nextDay = nextDay.plusDays(1);
		}
		return list;
	}

	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log("CaldroidFragment Create View");
    // The casts rely on the library's root being a LinearLayout whose child 0 is the title bar.
    LinearLayout parent = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
    if (resId == -1) title = (LinearLayout)parent.findViewById(R.id.calendar_title_view);
    else
    {
    	title = (LinearLayout)inflater.inflate(resId, null);
    	configureText(title);
    	// The custom title replaces child 0 in place. Its month/year TextView is handed to the
    	// library so the month heading keeps being written there.
    	parent.removeViewAt(0);
			parent.addView(title, 0);
			TextView t = (TextView)title.findViewById(com.pripla.gemagenda.R.id.calendar_month_year_textview);
			setMonthTitleTextView(t);
    }
    int barHeight = getResources().getDimensionPixelSize(com.pripla.gemagenda.R.dimen.create_event_bar_height);
		title.setMinimumHeight(barHeight);
		GridView weekdayGrid = getWeekdayGridView();
		int topPadding = (int)getResources().getDimension(com.pripla.gemagenda.R.dimen.create_event_calendar_padding_top);
		// The extra top padding is added to whatever padding the weekday grid already has.
		weekdayGrid.setPadding(weekdayGrid.getPaddingLeft(), weekdayGrid.getPaddingTop()+topPadding, weekdayGrid.getPaddingRight(), weekdayGrid.getPaddingBottom());
		// The root is made focusable below so it can take focus at all; when it does, focus is
		// passed straight on to nextFocus if one was set.
		parent.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Log("Shifting Focus to "+nextFocus+" in MyCal");
					if (nextFocus != null)
					{
						nextFocus.requestFocus();
					}
				}
			}
		});
		parent.setFocusable(true);
		parent.setFocusableInTouchMode(true);
    return parent;
  }

	
	public void setNextFocus(View v)
	{
		nextFocus = v;
	}
	
	public void setTitleBackground(int color)
	{
		if (title != null) title.setBackgroundColor(color);
	}
	
	private void Log(String message)
	{
		Log.d("xxx", message);
	}
	
	/**
	 * Recolours TextViews among the direct children and recurses only into RelativeLayout
	 * children; other container types are not searched.
	 */
	private void configureText(LinearLayout parent)
	{
		if (parent != null)
		{
			for(int i=0;i<parent.getChildCount();i++)
			{
				View v = parent.getChildAt(i);
				if (v instanceof RelativeLayout) configureText((RelativeLayout)v);
				else if(v instanceof TextView)
				{
					TextView t = (TextView)v;
					t.setTextColor(textColour);
				}
			}
		}
	}
	
	/**
	 * Same walk for a RelativeLayout parent; the two overloads let the recursion keep the concrete
	 * type.
	 */
	private void configureText(RelativeLayout parent)
	{
		if (parent != null)
		{
			for(int i=0;i<parent.getChildCount();i++)
			{
				View v = parent.getChildAt(i);
				if (v instanceof RelativeLayout) configureText((RelativeLayout)v);
				else if(v instanceof TextView)
				{
					TextView t = (TextView)v;
					t.setTextColor(textColour);
				}
			}
		}
	}
	
	// Debug routine listing the direct children of a layout
	private void dump(LinearLayout parent)
	{
		int count = parent.getChildCount();
		Log(parent+" has "+count+" children");
		for(int i=0;i<count;i++)
		{
			View v = parent.getChildAt(i);
			Log("Child "+i+" is "+v);
		}
	}
	public void setMyTitle(String title)
	{
		// Needs onCreateView to have run, since title is null until then; a layout without
		// calendar_real_title is ignored.
		TextView altTitle = (TextView)this.title.findViewById(com.pripla.gemagenda.R.id.calendar_real_title);
		if (altTitle != null) altTitle.setText(title);
	}
	
	// Supplies MyCaldroidAdapter in place of the default grid adapter
	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year)
	{
		// extraData is the fragment's inherited map, so a date set by addExtraDate reaches each
		// new adapter.
		return new MyCaldroidAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}
	
	public View getTitleView(int id)
	{
		return title.findViewById(id);
	}
	
	public void addExtraDate(Date dt)
	{
		// Builds a fresh map holding only this date, so any earlier extra data is replaced;
		// refreshView then redraws the grid so the adapter sees it.
		HashMap <String,Object> map = new HashMap<String, Object>();
		DateTime dateTime = CalendarHelper.convertDateToDateTime(dt);
		map.put(MyCaldroidAdapter.EXTRA_DATE, dateTime);
    setExtraData(map);
    refreshView();
	}
}
