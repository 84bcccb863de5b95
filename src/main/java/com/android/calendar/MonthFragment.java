package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

import com.pripla.gemagenda.R;

/** The month view (view type MONTH): MonthViewPsion in a switcher that slides to other months. */
public class MonthFragment extends ViewFragment<MonthViewPsion> {

    public MonthFragment() {
    }

    public MonthFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    boolean slides() {
        return true;
    }

    @Override
    MonthViewPsion createView(Activity a, long time, int scale) {
        return new MonthViewPsion(a, time, mController, getSwitcher(), mEventLoader, mTimeZone,
                this);
    }

    /** Another month slides in; then the cursor goes to the day. */
    @Override
    void goTo(Time t) {
        long time = t.toMillis(true);
        // A nonzero result means t lies outside the shown month, and its sign is passed to slide
        // as months > 0. Zero keeps the current view.
        int months = view().compareToVisibleTimeRange(t);
        if (months != 0) {
            slide(months > 0).setMonth(time);
        }
        // view() is asked again after the slide, so the cursor is set on the view returned at that
        // point.
        view().setCursorPosition(time);
    }

    /** The to-dos, then the grid's events. */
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
        // edit_entry becomes the month view's open command. Every other id passes through
        // unchanged.
        view().handleMenu(id == R.id.edit_entry ? R.id.open : id);
    }

    @Override
    void cleanup(MonthViewPsion v) {
        v.cleanup();
    }
}
