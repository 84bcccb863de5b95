package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;
import android.widget.ViewSwitcher;

/** The week view (view type WEEK, and the default): WeekView in a switcher of weeks. */
public class WeekFragment extends ViewFragment {

    public WeekFragment() {
    }

    public WeekFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    private WeekView view() {
        return (WeekView) current();
    }

    @Override
    View createView(final Activity a, final long time, final int scale) {
        return switcher(a, new ViewSwitcher.ViewFactory() {
            public View makeView() {
                return new WeekView(a, time, mController, getSwitcher(), mEventLoader, mTimeZone,
                        scale);
            }
        });
    }

    /** Another week slides in; in the shown week the cursor goes to the day. */
    @Override
    void goTo(Time t) {
        int days = view().compareToVisibleTimeRange(t);
        ((WeekView) (days != 0 ? slide(days > 0) : view())).setTime(t.toMillis(true));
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
    void cleanup(View v) {
        ((WeekView) v).cleanup();
    }
}
