/*
 * Shows one calendar year as twelve SimpleMonthView cells in a table inflated from year_view: two
 * rows of six in landscape, or four rows of three otherwise. mYear holds January 1 of the shown
 * year, and the layout loops step it forward a month per cell, then back one year, so it ends
 * where it started. A tap is matched to a cell by its screen bounds and sent to the controller as
 * a GO_TO. The left and right buttons change the year in place. A horizontal fling animates the
 * ViewSwitcher over to its other YearView, set to the next or previous year. The constructor
 * builds the cells once through showAll. Later changes go through relay, which reuses those cells.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.CalendarController.ViewType;
import com.pripla.gemagenda.R;

import java.util.Calendar;

public class YearView extends YearBaseView implements View.OnClickListener {
	/**
	 * Lower bound on fling speed in calculateDuration, so a slow fling does not give a long slide;
	 * a velocity of 500 is treated as 2200.
	 */
	private static final int MINIMUM_SNAP_VELOCITY = 2200;

	private static String TAG = "XXX";

	private static boolean DEBUG = false;

	private static int sCounter = 0;

	LinearLayout year;

	/**
	 * Ids of the table rows; landscape fills only the first two, portrait fills all four.
	 */
	private static int[] rows = { R.id.yrow1, R.id.yrow2, R.id.yrow3, R.id.yrow4 };

	/**
	 * Normally January 1 of the shown year, keeping the time of day of the time it was set from;
	 * the layout loops change it in place and restore it.
	 */
	Calendar mYear;

	private CalendarController mController;

	protected EventLoader mEventLoader;

	String mTimezone;
	
	/**
	 * Read once in the constructor, and used by both addMonths and relayMonths to choose the grid
	 * shape.
	 */
	int orientation;
	
	private YearTimeSetter timeSetter;
	ViewSwitcher mViewSwitcher;
	
	private ScrollInterpolator mHScrollInterpolator;
	private int mSelectionMode = SELECTION_HIDDEN;

	GestureDetector mGestureDetector;

	private static final int SELECTION_HIDDEN = 0;

	private static final int SELECTION_PRESSED = 1;

	private static final int SELECTION_SELECTED = 2;

	private static final int SELECTION_LONGPRESS = 3;

	private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
	private static final int TOUCH_MODE_INITIAL_STATE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_HSCROLL = 0x40;
	private static final int TOUCH_MODE_VSCROLL = 0x20;
	
	/**
	 * Month cells get view ids 10 to 21 in month order; doSingleTapUp finds them again by these
	 * ids.
	 */
	private static final int FIRST_MONTH_ID = 10;
	/**
	 * Set by switchViews to the slide length in pixels; ScrollInterpolator ends the slide once
	 * less than one pixel of it remains.
	 */
	float mAnimationDistance;

	boolean mOnFlingCalled = false;	
	/**
	 * Passed to switchViews as the starting offset; at 0 both animations cover a full width.
	 */
	private int mViewStartX = 0;
	private int mViewStartY;
	private int mViewWidth;
	private int mViewHeight;
	private int mMaxViewStartY;
	
	/**
	 * Stores the collaborators, inflates the year layout and wires its left and right buttons to
	 * onClick, then builds the cells.
	 */
	public YearView(Context c, long time, CalendarController control,
			ViewSwitcher viewSwitcher, EventLoader eventLoader, String tz, YearTimeSetter ts) {
		super(c);
		timeSetter = ts;
		mEventLoader = eventLoader;
		mTimezone = tz;
		mController = control;
		orientation = this.getResources().getConfiguration().orientation;
		mViewSwitcher = viewSwitcher;
		mHScrollInterpolator = new ScrollInterpolator();
		
		year = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.year_view, null);
		setListener(year, R.id.left);
		setListener(year, R.id.right);

		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addView(year, mlp);
		mYear = Calendar.getInstance();
		mYear.setTimeInMillis(time);
		// Setting month then day moves mYear to January 1 of the given time's year.
		mYear.set(Calendar.MONTH, Calendar.JANUARY);
		mYear.set(Calendar.DAY_OF_MONTH, 1);
		// Touch events reach the listener through onTouchEvent; taps end in doSingleTapUp and
		// flings in doFling.
		mGestureDetector = new GestureDetector(c, new CalendarGestureListener());
		showAll(c);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mViewWidth = w;
		mViewHeight = h;		
	}
			
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		getRootView();
	}

	/**
	 * Clears each row and creates a new cell for each month, starting from mYear; for example,
	 * from Jan 1 2020 the loop ends at Jan 1 2021 and the last step returns it to 2020. Landscape
	 * uses 2 by 6 cells with margins of 2 across, portrait 3 per row with margins of 4.
	 */
	private void addMonths(Context context, LinearLayout l) {
		int mindex = FIRST_MONTH_ID;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			for (int i = 0; i < 2; i++)
			{
				int rowid = rows[i];
				TableRow row = (TableRow) l.findViewById(rowid);
				row.removeAllViews();
				
				TableRow.LayoutParams rlp = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rlp.weight = 1;
				rlp.gravity = Gravity.CENTER_HORIZONTAL;
		
				int hpad = DaySummaryListAdapter.getPixels(context, 2);
				int vpad = DaySummaryListAdapter.getPixels(context, 4);
				
				rlp.leftMargin = hpad;
				rlp.rightMargin = hpad;
				rlp.bottomMargin = vpad;
				for (int j = 0; j < 6; j++)
				{
					long time = mYear.getTimeInMillis();
					SimpleMonthView month = new SimpleMonthView(context, time, mEventLoader,
							mTimezone);
					configureMonth(month, mindex++);
					row.addView(month, rlp);
					mYear.add(Calendar.MONTH, 1);
				}
			}
		}
		else {
			for (int i = 0; i < 4; i++)
			{
				int rowid = rows[i];
				TableRow row = (TableRow) l.findViewById(rowid);
				row.removeAllViews();
				
				TableRow.LayoutParams rlp = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rlp.gravity = Gravity.CENTER_HORIZONTAL;
				rlp.weight = 1;
		
				int hpad = DaySummaryListAdapter.getPixels(context, 4);
				int vpad = DaySummaryListAdapter.getPixels(context, 4);
				
				rlp.leftMargin = hpad;
				rlp.rightMargin = hpad;
				rlp.bottomMargin = vpad;
				for (int j = 0; j < 3; j++)
				{
					long time = mYear.getTimeInMillis();
					SimpleMonthView month = new SimpleMonthView(context, time, mEventLoader,
							mTimezone);
					configureMonth(month, mindex++);
					row.addView(month, rlp);
					mYear.add(Calendar.MONTH, 1);
				}
			}
		}
		mYear.add(Calendar.YEAR, -1);
	}

	/**
	 * A layout without the id is tolerated, and no listener is set.
	 */
	private void setListener(LinearLayout parent, int id) {
		View v = parent.findViewById(id);
		if (v != null)
			v.setOnClickListener(this);
	}

	/**
	 * A view with id month carries its start time as a Long tag.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.month) {
			// Found a view that represents a new time, so go to it!
			goTo((Long) v.getTag());
		} else if (id == R.id.left) {
			adjustYear(-1);
		} else if (id == R.id.right) {
			adjustYear(1);
		}
	}

	public void cleanup() {
	}

	/**
	 * The tag is the cell's month start in milliseconds, read back on tap; blocking descendant
	 * focus makes the cell act as one unit.
	 */
	private void configureMonth(SimpleMonthView month, int index) {
		month.setTag(mYear.getTimeInMillis());
		month.setId(index);
		month.setDescendantFocusability(TableRow.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Compares raw screen coordinates with each cell's on-screen rectangle. The test is strict, so
	 * a touch exactly on an edge matches no cell. The first match wins. Each id from 10 to 21 must
	 * exist in this view.
	 */
	public void doSingleTapUp(MotionEvent ev) {
		// check if the motion is within any of the month views
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		for (int curMonth = 0; curMonth < 12; curMonth++) {
			View v = this.findViewById(curMonth + FIRST_MONTH_ID);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int mx = location[0];
			int my = location[1];
			int mw = v.getWidth();
			int mh = v.getHeight();
			if (x > mx && x < mx + mw && y > my && y < my + mh) {
				long time = (Long) v.getTag();
				goTo(time);
				break;
			}
		}
	}

	public void doLongPress(MotionEvent ev) {
	}

	public void doDown(MotionEvent ev) {
	}
	
	/**
	 * Scaling the remaining duration to zero makes a running slide finish at once.
	 */
	private void cancelAnimation() {
		Animation in = mViewSwitcher.getInAnimation();
		if (in != null) {
			in.scaleCurrentDuration(0);
		}
		Animation out = mViewSwitcher.getOutAnimation();
		if (out != null) {
			out.scaleCurrentDuration(0);
		}
	}

	public void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A running switch is stopped before a new one can start.
		cancelAnimation();
		mSelectionMode = SELECTION_HIDDEN;
		mOnFlingCalled = true;
		mTouchMode = TOUCH_MODE_INITIAL_STATE;
		
		if (DEBUG)
			Log.d(TAG, "doFling: velocityX " + velocityX);
		// A leftward swipe gives a negative deltaX and moves forward to the next year; a rightward
		// one moves back. A fling more vertical than horizontal moves neither way.
		int deltaX = (int) e2.getX() - (int) e1.getX();
		if (Math.abs(velocityX) > Math.abs(velocityY))
			switchViews(deltaX < 0, mViewStartX, mViewWidth, velocityX);
		mViewStartX = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mGestureDetector.onTouchEvent(ev);
			return true;

		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(ev);
			if (mOnFlingCalled) {

			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (DEBUG)
				Log.e(TAG, "ACTION_CANCEL");
			mGestureDetector.onTouchEvent(ev);
			return true;

		case MotionEvent.ACTION_MOVE:
			mGestureDetector.onTouchEvent(ev);
			return true;
		}
		if (DEBUG)
			Log.e(TAG, "Not MotionEvent " + ev.toString());
		if (mGestureDetector.onTouchEvent(ev))
			return true;

		return super.onTouchEvent(ev);
	}

	/**
	 * Shifts the shown year in place and refreshes the existing cells; -1 from 2020 shows 2019.
	 */
	public void adjustYear(int i) {
		mYear.add(Calendar.YEAR, i);
		Context c = this.getContext();
		relay(c);
	}

	public void eventsChanged() {
		Context c = this.getContext();
		relay(c);
	}

	/**
	 * Replaces mYear with a new calendar set to January 1 of the given time's year, then refreshes
	 * the cells.
	 */
	public void setYear(long time) {
		mYear = Calendar.getInstance();
		mYear.setTimeInMillis(time);
		mYear.set(Calendar.MONTH, Calendar.JANUARY);
		mYear.set(Calendar.DAY_OF_MONTH, 1);
		relay(getContext());
	}

	/**
	 * Builds the cells for the first time, then sends the title update and sets the year label.
	 */
	private void showAll(Context c) {
		addMonths(c, year);
		Time t = new Time();
		t.set(mYear.getTimeInMillis());

		// update the title with the shown year
		mController.sendEvent(this, EventType.UPDATE_TITLE, t, t, -1, 0, 4L, null, null);

		int year = mYear.get(Calendar.YEAR);
		TextView yt = (TextView) this.year.findViewById(R.id.year);
		if (yt != null)
			yt.setText(Integer.toString(year));
	}
	
	/**
	 * Sets up paired slides measured in the view's own width. Going forward, the incoming view
	 * moves from 1 - progress to 0 and the outgoing one from -progress to -1; going back mirrors
	 * this. With xOffSet 0, forward runs in from 1 to 0 and out from 0 to -1. After showNext this
	 * view's mYear moves by one year, and the new current view is set to that time.
	 */
	private View switchViews(boolean forward, float xOffSet, float width, float velocity) {
        mAnimationDistance = width - xOffSet;
        if (DEBUG) Log.d(TAG, "switchViews(" + forward + ") O:" + xOffSet + " Dist:" + mAnimationDistance);
        float progress = Math.abs(xOffSet) / width;
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        float inFromXValue, inToXValue;
        float outFromXValue, outToXValue;
        
        int add;
        if (forward) {
        	add = +1;
            inFromXValue = 1.0f - progress;
            inToXValue = 0.0f;
            outFromXValue = -progress;
            outToXValue = -1.0f;
        } else {
        	add = -1;
            inFromXValue = progress - 1.0f;
            inToXValue = 0.0f;
            outFromXValue = progress;
            outToXValue = 1.0f;
        }

        TranslateAnimation inAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        inFromXValue, Animation.RELATIVE_TO_SELF, inToXValue,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);

        TranslateAnimation outAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        outFromXValue, Animation.RELATIVE_TO_SELF, outToXValue,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        
        // The remaining distance, width minus the offset, sets the duration, so both slides share
        // one timing.
        long duration = calculateDuration(width - Math.abs(xOffSet), width, velocity);
        inAnimation.setDuration(duration);
        inAnimation.setInterpolator(mHScrollInterpolator);
        outAnimation.setInterpolator(mHScrollInterpolator);
        outAnimation.setDuration(duration);
        mViewSwitcher.setInAnimation(inAnimation);
        mViewSwitcher.setOutAnimation(outAnimation);
		

		YearView view = (YearView) mViewSwitcher.getCurrentView();
		view.cleanup();

		// Switch between the two views, and do the animation at the same time
		mViewSwitcher.showNext();
		// After showNext the current view is the other child of the switcher, not this view.
		YearView newView = (YearView) mViewSwitcher.getCurrentView();

		// Set the contents of the view
		mYear.add(Calendar.YEAR, add);
		long time = mYear.getTimeInMillis();
        newView.setYear(time);

		return newView;
	}
	
	/**
	 * The time grows with the remaining fraction of the width and shrinks with speed. With width
	 * 1000, delta 1000 and velocity 3000: ratio 1, influence about 0.233, distance about 616.7,
	 * 616.7/3000 rounds to 206 ms, and six times that is 1236 ms. With velocity 1000, the speed is
	 * clamped to 2200, giving 280 and then 1680 ms.
	 */
	private long calculateDuration(float delta, float width, float velocity) {
        /* Looks like we just need to travel no more than the width of our view. */
        final float halfScreenSize = width / 2;
        float distanceRatio = delta / width;
        float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(distanceRatio);
        float distance = halfScreenSize + halfScreenSize * (distanceInfluenceForSnapDuration);
        velocity = Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(velocity));
        long duration = 6 * Math.round(1000 * Math.abs(distance / velocity));
        if (DEBUG) Log.e(TAG, "halfScreenSize:" + halfScreenSize + " delta:" + delta 
                + " distanceRatio:" + distanceRatio + " distance:" + distance
                + " velocity:" + velocity + " duration:" + duration
                + " distanceInfluenceForSnapDuration:" + distanceInfluenceForSnapDuration);
        return duration;
    }
	
	/**
     * Helper method for calculating the degree of swipe for the scroll duration
     */
    private float distanceInfluenceForSnapDuration(float f) {
        // A ratio from 0 to 1 becomes -0.5 to 0.5. Scaling by about 0.471 and taking the sine
        // gives about -0.233 to 0.233, which adds to half the width.
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

	/**
	 * Returns the signed difference in years: 0 for the shown year, positive for a later one,
	 * negative for an earlier one.
	 */
	public int compareToVisibleTimeRange(Time goToTime) 
	{
		int tyear = goToTime.year;
		int ourYear = mYear.get(Calendar.YEAR);		
		return (tyear - ourYear);
	}

	public void giveSeek(long percent) {
	}

	// go to a certain time
	private void goTo(long time)
	{
		Time tt = new Time();
		tt.set(time);

        mController.sendEvent(this, EventType.GO_TO, tt, tt, -1, ViewType.MONTH);
		if (timeSetter != null)
			timeSetter.setTime(time);
	}

	public void setCursor(long time)
	{
	}
	
	/**
	 * onDown returns true so the detector keeps tracking and can report taps and flings. Scrolls
	 * are consumed without moving anything.
	 */
	class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
		
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
        	if (DEBUG) Log.e(TAG, "GestureDetector.onSingleTapUp");
            YearView.this.doSingleTapUp(ev);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        	if (DEBUG) Log.e(TAG, "GestureDetector.onLongPress");
        	YearView.this.doLongPress(ev);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
        	if (DEBUG) Log.e(TAG, "GestureDetector.onScroll");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	if (DEBUG) Log.e(TAG, "GestureDetector.onFling");
        	YearView.this.doFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
        	if (DEBUG) Log.e(TAG, "GestureDetector.onDown");
        	YearView.this.doDown(ev);
            return true;
        }
    }

	/**
	 * Each instance takes the next value of the shared counter. On animation end, only the most
	 * recently created instance sends GO_TO, so ends of older animations are ignored.
	 */
	private class GotoBroadcaster implements Animation.AnimationListener {
		private final int mCounter = ++sCounter;
		private final Time mStart;
		private final Time mEnd;

		public GotoBroadcaster(Time start, Time end) {
			mStart = start;
			mEnd = end;
		}

		public void onAnimationEnd(Animation animation) {
			if (mCounter == sCounter) {

				mController.sendEvent(this, EventType.GO_TO, mStart, mEnd,
						null, -1, 0, CalendarController.EXTRA_GOTO_DATE, null, null);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
	
	/**
	 * Quintic ease-out, 1 - (1 - t)^5; t = 0.5 gives 0.96875. When the part left times
	 * mAnimationDistance drops under one pixel, both slides are cut short. For a 1000-pixel slide
	 * that happens once the output passes 0.999.
	 */
	private class ScrollInterpolator implements Interpolator {

        public ScrollInterpolator() {
        }

        public float getInterpolation(float t) {
            t -= 1.0f;
            t = t * t * t * t * t + 1;
            if ((1 - t) * mAnimationDistance < 1) {
                cancelAnimation();
            }
            return t;
        }
    }

	/**
	 * Reuses the cells addMonths created, by child index, and gives each its id, tag and new month
	 * time. It needs those cells to exist in the same grid shape. Like addMonths, it leaves mYear
	 * back at its starting value.
	 */
	private void relayMonths(Context context, LinearLayout l) {
		int mindex = FIRST_MONTH_ID;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			for (int i = 0; i < 2; i++)
			{
				int rowid = rows[i];
				TableRow row = (TableRow) l.findViewById(rowid);
				
				for (int j = 0; j < 6; j++)
				{
					long time = mYear.getTimeInMillis();
					SimpleMonthView month = (SimpleMonthView) row.getChildAt(j);
					configureMonth(month, mindex++);
					month.changeTime(time);
					mYear.add(Calendar.MONTH, 1);
				}
			}
		}
		else {
			for (int i = 0; i < 4; i++)
			{
				int rowid = rows[i];
				TableRow row = (TableRow) l.findViewById(rowid);
				
				for (int j = 0; j < 3; j++)
				{
					long time = mYear.getTimeInMillis();
					SimpleMonthView month = (SimpleMonthView) row.getChildAt(j);
					configureMonth(month, mindex++);
					month.changeTime(time);
					mYear.add(Calendar.MONTH, 1);
				}
			}
		}
		mYear.add(Calendar.YEAR, -1);
	}
	
	
	
	/**
	 * Refreshes the cells for the current mYear, then re-sends the title and updates the year
	 * label, as showAll does for the first build.
	 */
	public void relay(Context context) {
		relayMonths(context, year);
		Time t = new Time();
		t.set(mYear.getTimeInMillis());

		// update the title with the shown year
		mController.sendEvent(this, EventType.UPDATE_TITLE, t, t, -1, 0, 4L, null, null);

		int year = mYear.get(Calendar.YEAR);
		TextView yt = (TextView) this.year.findViewById(R.id.year);
		if (yt != null)
			yt.setText(Integer.toString(year));
	}

	/**
	 * Reads the year from mYear, which is back at January 1 of the shown year between layout
	 * passes.
	 */
	public int getYear() {
		return mYear.get(Calendar.YEAR);
	}
}
