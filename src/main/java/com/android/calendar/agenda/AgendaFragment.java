package com.android.calendar.agenda;

import android.app.Fragment;
import android.app.FragmentManager;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarController.EventInfo;

/**
 * The agenda pane. Compile-only: no menu shown offers the agenda view and the agenda beside the
 * month is off, so AllInOneActivity never shows it. It lists nothing.
 */
public class AgendaFragment extends Fragment implements CalendarController.EventHandler {

    /**
     * The arguments are not kept; the pane holds no state.
     */
    public AgendaFragment(long timeMillis, boolean usedForSearch) {
    }

    /** Removes the fragments this one added; it adds none. */
    public void removeFragments(FragmentManager fm) {
    }

    /** The id of the event last shown, -1 as none is. */
    public long getLastShowEventId() {
        // Always -1, since this pane never shows an event.
        return -1;
    }

    @Override
    public long getSupportedEventTypes() {
        // Zero handles no event types, so handleEvent has nothing to do.
        return 0;
    }

    @Override
    public void handleEvent(EventInfo event) {
    }

    @Override
    public void eventsChanged() {
    }
}
