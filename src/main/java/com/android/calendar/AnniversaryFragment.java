package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.calendar.AnniversaryListAdapter.AnniversaryEvent;
import com.android.calendar.event.CreateEventDialog;
import com.pripla.gemagenda.R;

import java.util.ArrayList;

/**
 * The anniversaries (view type 9): the yearly all-day events of the shown year in date order,
 * listed through AnniversaryListAdapter. The cursor starts on the first one on or after the shown
 * day; Up and Down move it, Enter, a tap or Edit entry opens its event, Del or Delete deletes it.
 */
public class AnniversaryFragment extends ViewFragment<ListView>
        implements AnniversaryListAdapter.clickListener {
    private ListView mList;
    private AnniversaryListAdapter mAdapter;
    private int mScale;
    /** The year shown, or being loaded. */
    private int mYear;
    /**
     * Row index of the cursor, as last returned by the adapter's setEventSelected.
     */
    private int mCursor;

    public AnniversaryFragment() {
    }

    public AnniversaryFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    ListView createView(Activity a, long time, int scale) {
        mScale = scale;
        mAdapter = null;
        mList = new ListView(a);
        mList.setDivider(null);
        mList.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent e) {
                // Both the down and the up press of these keys return true, so the ListView never
                // also moves its own selection; only the down press acts.
                boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (down) {
                        select(mCursor + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1));
                    }
                } else if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DEL) {
                    if (down) {
                        handleMenu(code == KeyEvent.KEYCODE_ENTER ? R.id.edit_entry : R.id.delete);
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
        mList.requestFocus();
        return mList;
    }

    @Override
    void goTo(Time t) {
        // Another year needs a new load; within the loaded year only the cursor moves. A null
        // adapter means the year's load has not finished.
        if (t.year != mYear) {
            reload();
        } else if (mAdapter != null) {
            select(rowOf(t.toMillis(true)));
        }
    }

    /** Loads the days of the shown year and keeps the anniversaries. */
    @Override
    void reload() {
        Time t = new Time(mTimeZone);
        t.set(getTime());
        // mYear is set before the load starts, so a callback for a year no longer shown is
        // dropped.
        final int year = mYear = t.year;
        t.set(1, 0, year);
        final ArrayList<Event> events = new ArrayList<Event>();
        // Loads from the Julian day of 1 January for the year's number of days: the last
        // zero-based year day plus one, so 366 in a leap year.
        mEventLoader.loadEventsInBackgroundNoSkip(t.getActualMaximum(Time.YEAR_DAY) + 1, events,
                Time.getJulianDay(t.normalize(true), t.gmtoff), new Runnable() {
                    public void run() {
                        // Skips the result once the view is gone or another year's load has
                        // started.
                        if (view() != null && year == mYear) {
                            show(events);
                        }
                    }
                }, null);
    }

    private void show(ArrayList<Event> events) {
        ArrayList<AnniversaryEvent> rows = new ArrayList<AnniversaryEvent>();
        for (Event e : events) {
            if (e.isAnniversary) {
                rows.add(new AnniversaryEvent(e));
            }
        }
        mAdapter = new AnniversaryListAdapter(getActivity(), 0, rows, mTimeZone, mScale, this,
                mList);
        mList.setAdapter(mAdapter);
        select(rowOf(getTime()));
    }

    /** The first row on or after the day of time, else the last. */
    private int rowOf(long time) {
        Time t = new Time(mTimeZone);
        t.set(time);
        // The loop stops before last, so last is returned when no row is on or after the day; on
        // an empty list it is -1, which select ignores.
        int day = Time.getJulianDay(time, t.gmtoff), last = mAdapter.getCount() - 1;
        for (int i = 0; i < last; i++) {
            if (mAdapter.getItem(i).getEvent().startDay >= day) {
                return i;
            }
        }
        return last;
    }

    private void select(int row) {
        // Out-of-range rows are ignored, so Up on the first row or Down on the last does nothing.
        if (mAdapter != null && row >= 0 && row < mAdapter.getCount()) {
            mAdapter.setEventSelected(mCursor, false);
            mCursor = mAdapter.setEventSelected(row, true);
            mList.setSelection(mCursor);
        }
    }

    @Override
    void giveSeek(long percent) {
        mScale = (int) percent;
        if (mAdapter != null) {
            mAdapter.setScale(mScale);
        }
    }

    /** Edit entry opens the anniversary under the cursor, Delete deletes it. */
    @Override
    void handleMenu(long id) {
        if (mAdapter == null || mCursor < 0 || mCursor >= mAdapter.getCount()) {
            return;
        }
        Event e = mAdapter.getItem(mCursor).getEvent();
        if (id == R.id.edit_entry) {
            // The activity opens VIEW_EVENT full screen only for the views it lists, not this one.
            CreateEventDialog.newInstance(e.id, e.startMillis, e.endMillis, false)
                    .show(((AllInOneActivity) getActivity()).getSupportFragmentManager(), "dySum");
        } else if (id == R.id.delete) {
            // 16 is the controller's delete-event type; -1 sends no selected time.
            mController.sendEventRelatedEvent(this, 16L, e.id, e.startMillis, e.endMillis, 0, 0,
                    -1L);
        }
    }

    @Override
    public void clicked(AdapterView<?> parent, int position, View view) {
        select(position);
        handleMenu(R.id.edit_entry);
    }

    /** A long press only moves the cursor; a tap opens the row. */
    @Override
    public void longClicked(AdapterView<?> parent, int position, View view) {
        select(position);
    }
}
