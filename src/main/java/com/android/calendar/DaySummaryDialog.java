package com.android.calendar;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Shows a list of the events for a selected date
 */
public class DaySummaryDialog extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "DaySummaryDialog";

	/**
	 * The interface implemented by activities that want to know about actions
	 * on the day summary dialog
	 * 
	 */
	public interface Listener {

		/**
		 * User selected the 'Add Event' or 'Close' buttons
		 * 
		 * @param id
		 *            R.id.add or R.id.close
		 * @param millis
		 *            The date currently being displayed
		 */
		public void buttonClicked(int id, long millis);

		/**
		 * User selected an event in the list.
		 * 
		 * @param e
		 *            The Event selected
		 * @param millis
		 *            The date currently being displayed
		 */
		public void itemSelected(Event e, long millis);
	}

	/**
	 * Save time in milliseconds
	 */
	protected static final String KEY_DATE_ID = "date_id";

	/**
	 * Save user's timezone id
	 */
	protected static final String KEY_TIMEZONE_ID = "timezone_id";

	TextView date;
	private StringBuilder mStringBuilder;
	private Formatter mFormatter;

	ListView eventList;

	ArrayList<Event> events;

	// store here so that we have access after a rotation
	long mMilliTime;
	String mTimezone;
	EventLoader mLoader;
	Listener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Only the date and timezone survive recreation. The loader and listener come back through
		// onAttach.
		if (savedInstanceState != null) {
			mMilliTime = savedInstanceState.getLong(KEY_DATE_ID);
			mTimezone = savedInstanceState.getString(KEY_TIMEZONE_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_DATE_ID, mMilliTime);
		outState.putString(KEY_TIMEZONE_ID, mTimezone);
	}

	public static DaySummaryDialog newInstance(long millis, EventLoader el,
			Listener listener, String timezone) {
		DaySummaryDialog dsd = new DaySummaryDialog();
		dsd.init(millis, el, listener, timezone);
		return dsd;
	}

	public DaySummaryDialog() {
	}

	public void init(long millis, EventLoader el, Listener l, String timezone) {
		mLoader = el;
		mMilliTime = millis;
		mListener = l;
		mTimezone = timezone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView: ");

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		mStringBuilder = new StringBuilder(50);
		mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

		View view = inflater.inflate(R.layout.day_summary, null);
		LinearLayout parent = (LinearLayout) view;
		date = (TextView) parent.findViewById(R.id.date);
		eventList = (ListView) parent.findViewById(R.id.events);

		setClickListener(parent, R.id.close);
		setClickListener(parent, R.id.add);

		updateTitle();
		loadEvents();

		return view;
	}

	/**
	 * Finds the specific view and adds us as click listeners
	 */
	private void setClickListener(LinearLayout parent, int id) {
		View v = parent.findViewById(id);
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	private String getDate() {
		String date = DateUtils.formatDateRange(getContext(), mFormatter,
				mMilliTime, mMilliTime, DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_SHOW_DATE, mTimezone)
				.toString();
		return date;
	}

	/**
	 * Adds a data title to the dialog
	 */
	private void updateTitle() {
		String date = getDate();
		this.date.setText(date);
	}

	/**
	 * Handle clicks on our fixed buttons
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (mListener != null) {
			mListener.buttonClicked(id, mMilliTime);
		}
		dismiss();
	}

	private void loadEvents() {
		events = new ArrayList<Event>();

		Time t = new Time(mTimezone);
		t.set(mMilliTime);
		// Julian day is computed with the offset of mTimezone at mMilliTime, so the day loaded is
		// the local date in that zone, not the device zone.
		int firstJulianDay = Time.getJulianDay(mMilliTime, t.gmtoff);

		Log.d("XXX", "Loading events for " + firstJulianDay + " with "
				+ mLoader);

		if (mLoader != null) {
			// The callback runs after events is filled, and only then is the adapter built. A
			// dialog closed by then shows nothing.
			mLoader.loadEventsInBackground(1, events, firstJulianDay,
					new Runnable() {

						@Override
						public void run() {
							if (!isAdded()) {
								return;
							}
							Log.d("XXX",
									"Events loaded" + events.size() + "");
							moveAllDayToStart(events);
							DaySummaryListAdapter listAdapter = new DaySummaryListAdapter(
									getContext(), 0, events, mTimezone);
							eventList.setAdapter(listAdapter);
							eventList.setOnItemClickListener(DaySummaryDialog.this);
						}
					}, mCancelCallback);
		}
	}

	private void handleCancel() {
		Log.d("XXX", "Cancel called");
	}

	/**
	 * Called when the event load is cancelled
	 */
	private final Runnable mCancelCallback = new Runnable() {
		@Override
		public void run() {
			handleCancel();
		}
	};

	/**
	 * Handle selections in the list view
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		// Position indexes the same list the adapter holds, so moveAllDayToStart must run before
		// the adapter is created to keep them aligned.
		Event e = events.get(position);
		Log.d("XXX", "Item " + position + " clicked " + e.title);
		// Without a listener the dialog stays open on item tap, unlike button clicks, which always
		// dismiss.
		if (mListener != null) {
			mListener.itemSelected(e, mMilliTime);
			dismiss();
		}
	}

	/**
	 * Moves all-day events to the start of the list
	 */
	public static void moveAllDayToStart(ArrayList<Event> events) {

		// Removing at index and reinserting at 0 leaves the next element at index+1 unvisited
		// unless nothing shifted before it. All-day events end up in reverse of their original
		// order.
		for (int index = 0; index < events.size(); index++) {
			Event e = events.get(index);
			if (e.allDay) {
				events.remove(index);
				events.add(0, e);
			}
		}
	}

	public static void moveAllDayAndNotThisDayToStart(ArrayList<Event> events,
			int firstJulian) {
		// Move alldays to the head of the list, followed by events that start
		// before firstJulian

		int afterAllDay = 0;
		// Moving an element to 0 or afterAllDay shifts earlier items right, so the item now at
		// index is already seen. Later elements keep their positions, so each is visited once.
		for (int index = 0; index < events.size(); index++) {
			Event e = events.get(index);
			if (e.allDay) {
				events.remove(index);
				events.add(0, e);
				afterAllDay++;
			} else if (e.startDay < firstJulian) {
				events.remove(index);
				events.add(afterAllDay, e);
			}
		}
	}

	public static void moveAllDayToStartOrdered(ArrayList<Event> events) {

		int alldayIndex = 0;

		// alldayIndex never exceeds index, so moved all-day events keep their original relative
		// order at the head of the list.
		for (int index = 0; index < events.size(); index++) {
			Event e = events.get(index);
			if (e.allDay) {
				events.remove(index);
				events.add(alldayIndex++, e);
			}
		}
	}

	/**
	 * Called when this fragment is first added to its parent
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// After a rotation the loader and listener are not restored from the bundle. Only
		// AllInOneActivity supplies them here, and in any other host they remain null and no
		// events load.
		if (activity instanceof AllInOneActivity) {
			AllInOneActivity aa = (AllInOneActivity) activity;
			mLoader = aa.getEventLoader();
			mListener = aa;
			Log.d("XXX", "onAttach " + activity + " " + mLoader);
		}
	}
}
