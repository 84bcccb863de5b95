package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

/** The week view (view type WEEK, and the default): WeekView in a switcher of weeks. */
public class WeekFragment extends ViewFragment<WeekView> {

    public WeekFragment() {
    }

    public WeekFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    boolean slides() {
        return true;
    }

    @Override
    WeekView createView(Activity a, long time, int scale) {
        return new WeekView(a, time, mController, getSwitcher(), mEventLoader, mTimeZone, scale);
    }

    /** Another week slides in; in the shown week the cursor goes to the day. */
    @Override
    void goTo(Time t) {
        // A positive day count slides forward and a negative one slides back. The incoming view's
        // setTime loads its week; 0 only moves the cursor in the shown week.
        int days = view().compareToVisibleTimeRange(t);
        (days != 0 ? slide(days > 0) : view()).setTime(t.toMillis(true));
    }

    @Override
    void reload() {
        view().eventsChanged();
    }

    @Override
    void giveSeek(long percent) {
        view().giveSeek(percent);
    }

    @Override
    void handleMenu(long id) {
        view().handleMenu(id);
    }

    @Override
    void cleanup(WeekView v) {
        // Stops the to-do loader thread of each view as it goes.
        v.cleanup();
    }
}
