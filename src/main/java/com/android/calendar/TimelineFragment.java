/*
 * Connects TimelineView to the ViewFragment hooks and passes each call straight to the view. It
 * builds the view without a switcher. start is left empty, so the fragment's start loads nothing
 * itself.
 */
package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

/** The timeline (view type 11): TimelineView, which starts loading at its first layout. */
public class TimelineFragment extends ViewFragment<TimelineView> {

    public TimelineFragment() {
    }

    public TimelineFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    TimelineView createView(Activity a, long time, int scale) {
        return new TimelineView(a, time, mController, mEventLoader, mTimeZone, scale);
    }

    @Override
    void start() {
    }

    @Override
    void goTo(Time t) {
        view().setTime(t.toMillis(true));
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
    void cleanup(TimelineView v) {
        v.cleanUp();
    }
}
