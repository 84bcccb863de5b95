package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

/**
 * The year planner (view type 6): YearViewPsion in a switcher that slides to other years. Its
 * grid queues the year's loads when made but starts none: the first reload does.
 */
public class YearFragment extends ViewFragment<YearBaseView> {

    public YearFragment() {
    }

    public YearFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    boolean slides() {
        return true;
    }

    @Override
    YearBaseView createView(Activity a, long time, int scale) {
        return new YearViewPsion(a, time, mController, getSwitcher(), mEventLoader, mTimeZone,
                this);
    }

    /** Another year slides in; then the cursor goes to the day. */
    @Override
    void goTo(Time t) {
        long time = t.toMillis(true);
        // Positive when t lies in a later year, so the new year slides in from the later side.
        int years = view().compareToVisibleTimeRange(t);
        if (years != 0) {
            slide(years > 0).setYear(time);
        }
        // Runs even when the year is unchanged, so picking a day in the shown year still moves the
        // cursor and loads that day.
        view().setCursor(time);
    }

    @Override
    void reload() {
        // The grid only queues its loads when it is made, so this first reload is what starts
        // them.
        view().eventsChanged();
    }

    @Override
    void giveSeek(long percent) {
        view().giveSeek(percent);
    }

    @Override
    void cleanup(YearBaseView v) {
        v.cleanup();
    }
}
