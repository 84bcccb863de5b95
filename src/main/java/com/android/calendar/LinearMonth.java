/*
 * Builds one horizontal row of 37 equal-width day cells for a month and colours the cells whose
 * days have events. The full constructor places the month's days in columns firstDay to firstDay +
 * numDays - 1, labels some of them and marks weekend columns. All other cells are plain, with an
 * extra border bit inside the lfd..lfd + lnd range. It then asks the EventLoader for event days,
 * and the callback recolours the matching cells.
 */
package com.android.calendar;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.pripla.gemagenda.R;

public class LinearMonth extends LinearLayout implements View.OnClickListener {
	LinearDay[] days;

	/**
	 * Columns map to weekdays by index modulo 7, so 37 columns cover five full weeks plus two
	 * days.
	 */
	public static final int NUM_SQUARES = 37;
	int numDays;
	int firstDay;
	/**
	 * Weekday columns (0 to 6, compared against index % 7) that are treated as the weekend.
	 */
	int saturday, sunday;
	long mTime;
	String mTimezone;
	protected EventLoader mEventLoader;
	int eventColour;
	int eventWeekendColour;

	public LinearMonth(Context c) {
		super(c);
		mEventLoader = null;
		// Mode 0 with -1 as the range length makes every cell a plain cell with border 0, and no
		// events are loaded.
		init(c, 0, -1, 0, 0, -1, false);
	}

	public LinearMonth(Context context, int fd, int nd, int lfd, int lnd,
			boolean last, int satday, int sunday, EventLoader loader,
			String timeZone, long time) {
		super(context);
		mEventLoader = loader;
		mTimezone = timeZone;
		saturday = satday;
		this.sunday = sunday;
		mTime = time;
		init(context, fd, nd, 1, lfd, lnd, last);
	}

	private void init(Context context, int firstDay, int numDays, int mode,
			int lfd, int lnd, boolean last) {
		this.firstDay = firstDay;
		setOrientation(LinearLayout.HORIZONTAL);
		days = new LinearDay[NUM_SQUARES];
		LayoutParams dlp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dlp.weight = 1;
		eventColour = context.getResources().getColor(R.color.year_event_dark);
		eventWeekendColour = context.getResources().getColor(R.color.psion_weekend_event_dark);

		// Set when the month's last day is not in the final column, so that the next plain cell
		// gets border bit 1.
		boolean numberLast = false;
		for (int i = 0; i < NUM_SQUARES; i++) {
			LinearDay d;
			if (mode == 1) {
				if ((i >= firstDay) && (i < firstDay + numDays)) {
					String number = "";
					// Border is a bit set: every month day has 5, 8 is added on the last row, and
					// 2 is added when the last day sits in column 36.
					int border = 5;
					if (last) {
						border |= 8;
					}
					if (i == firstDay + numDays - 1) {
						number = (numDays + "");
						if (i == NUM_SQUARES - 1) {
							border |= 2;
						} else {
							numberLast = true;
						}
					} else if (i == firstDay) {
						number = "1";
					}
					int dow = (i % 7);
					int mode2 = 1;
					if ((dow == saturday) || (dow == sunday)) {
						mode2 = 2;
					}
					// Column 0 also shows its day number. Example: firstDay 3 and numDays 30 give
					// "1" at cell 3, "5" at cell 7, "12" at cell 14 and "30" at cell 32, and cell
					// 33 then gets border 1.
					if (dow == 0) {
						number = (i - firstDay + 1) + "";
					}
					d = new LinearDay(context, mode2, border);
					d.setText(number);
				} else {
					d = getStandard(context, i, lfd, lnd, numberLast ? 1 : 0);
					numberLast = false;
				}
			} else {
				d = getStandard(context, i, lfd, lnd, 0);
			}
			days[i] = d;
			addView(d, dlp);
		}
		// Only the full constructor sets the time zone, time and loader that requestEvents needs.
		if (mode == 1) {
			requestEvents(mTime, firstDay, numDays);
		}
	}

	private LinearDay getStandard(Context context, int i, int lfd, int lnd, int mode) {
		LinearDay d;
		if ((i >= lfd) && (i < lfd + lnd)) {
			d = new LinearDay(context, 0, mode | 4);
		} else {
			d = new LinearDay(context, 0, mode);
		}
		return d;
	}

	private void setListener(LinearLayout v, int i) {
		View button = v.findViewById(i);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Cell i gets the i-th character, and cells beyond the string's length get a space.
	 */
	public void setDayList(String days) {
		for (int i = 0; i < NUM_SQUARES; i++) {
			char c = ' ';
			if (i < days.length()) {
				c = days.charAt(i);
			}
			this.days[i].setDayLegend(c);
		}
	}

	private void requestEvents(long time, final int firstDay, final int numdays) {
		// Filled by the loader with one flag per day of the month, indexed from the month's first
		// day.
		final boolean[] eventDays = new boolean[numdays];
		Time t = new Time(mTimezone);
		t.set(time);
		// Julian day of mTime in mTimezone; t.gmtoff supplies that zone's offset at that instant.
		final int firstJulianDay = Time.getJulianDay(time, t.gmtoff); 
		Log.d("XXX", "Loading events for " + firstJulianDay + " " + mEventLoader);
		if (mEventLoader != null) {
			mEventLoader.loadEventDaysInBackground(firstJulianDay, numdays, eventDays,
					new Runnable() {
						public void run() {
							Log.d("XXX", "Got events for " + firstJulianDay);
							for (int i = 0; i < numdays; i++) {
								if (eventDays[i]) {
									// Flag i belongs to the day shown in cell firstDay + i.
									LinearDay d2 = days[firstDay + i];
									if (isWeekend(firstDay + i)) {
										d2.setBackgroundColor(eventWeekendColour);
									} else {
										d2.setBackgroundColor(eventColour);
									}

								}
							}
						}
					});
		}
	}

	private boolean isWeekend(int i) {
		int j = i % 7;
		return (j == saturday) || (j == sunday);
	}
}
