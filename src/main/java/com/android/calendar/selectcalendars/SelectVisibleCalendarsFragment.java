package com.android.calendar.selectcalendars;

import android.app.Fragment;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarController.EventInfo;

/**
 * The side list of calendars to show. Compile-only: AllInOneActivity makes it only with the
 * calendar controls shown, which it keeps off.
 */
public class SelectVisibleCalendarsFragment extends Fragment
        implements CalendarController.EventHandler {

    @Override
    public long getSupportedEventTypes() {
        // Takes no controller event types, so both handlers are empty.
        return 0;
    }

    @Override
    public void handleEvent(EventInfo event) {
    }

    @Override
    public void eventsChanged() {
    }
}
