package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

import com.pripla.gemagenda.R;

/** The day view (view type DAY): DayViewPsion in a switcher that slides to other days. */
public class NewDayFragment extends ViewFragment<DayViewPsion> {

    public NewDayFragment() {
    }

    public NewDayFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    boolean slides() {
        return true;
    }

    @Override
    DayViewPsion createView(Activity a, long time, int scale) {
        return new DayViewPsion(a, time, mController, getSwitcher(), mEventLoader, mTimeZone,
                this, scale);
    }

    /** Another day slides in; the day shown stays as it is. */
    @Override
    void goTo(Time t) {
        // A nonzero result means t lies outside the shown day, and its sign is passed to slide as
        // days > 0.
        int days = view().compareToVisibleTimeRange(t);
        if (days != 0) {
            // Only the view slid in is given the day. When t is already shown, nothing changes.
            slide(days > 0).setDay(t.toMillis(true));
        }
    }

    @Override
    void reload() {
        view().eventsChanged(true);
    }

    @Override
    void giveSeek(long percent) {
        view().giveSeek(percent);
    }

    /** The toolbar's edit commands, as the day view's own ids. */
    @Override
    void handleMenu(long id) {
        // edit_entry, delete, copy and cut become the day view's psion ids. Any other id passes
        // through unchanged.
        view().handleMenu(id == R.id.edit_entry ? R.id.psion_new : id == R.id.delete
                ? R.id.psion_delete : id == R.id.copy ? R.id.psion_copy : id == R.id.cut
                ? R.id.psion_cut : id);
    }

    @Override
    void cleanup(DayViewPsion v) {
        v.cleanup();
    }
}
