package com.android.calendar;

import android.app.Activity;
import android.text.format.Time;

import com.pripla.gemagenda.R;

/** The to-do lists (view type 8): ToDoView, whose lists load on the first reload. */
public class ToDoFragment extends ViewFragment<ToDoView> {

    public ToDoFragment() {
    }

    public ToDoFragment(long timeMillis, String timeZone) {
        super(timeMillis, timeZone);
    }

    @Override
    ToDoView createView(Activity a, long time, int scale) {
        // The to-do view is built with null where the other views get a switcher.
        return new ToDoView(a, time, mController, null, mEventLoader, mTimeZone, this);
    }

    @Override
    void goTo(Time t) {
        view().setDay(t.toMillis(true));
    }

    @Override
    void reload() {
        view().eventsChanged(true);
    }

    @Override
    void giveSeek(long percent) {
        view().giveSeek(percent);
    }

    @Override
    void handleMenu(long id) {
        // The toolbar's Paste and Delete become the to-do view's own ids; any other id passes
        // through unchanged.
        view().handleMenu(id == R.id.paste ? R.id.to_do_view_menu_id_todoPaste
                : id == R.id.delete ? R.id.to_do_view_menu_id_todoDel : id);
    }

    @Override
    void cleanup(ToDoView v) {
        v.cleanup();
    }
}
