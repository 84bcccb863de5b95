package com.android.calendar.month;

import android.app.Fragment;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarController.EventInfo;

/**
 * The side mini month. Compile-only: AllInOneActivity makes it only with the calendar controls
 * shown, which it keeps off.
 */
public class MonthByWeekFragment extends Fragment implements CalendarController.EventHandler {

    /**
     * The arguments are ignored, and no view is created, so the fragment shows nothing.
     */
    public MonthByWeekFragment(long timeMillis, boolean isMiniMonth) {
    }

    @Override
    public long getSupportedEventTypes() {
        // Takes no controller event types.
        return 0;
    }

    @Override
    public void handleEvent(EventInfo event) {
    }

    @Override
    public void eventsChanged() {
    }
}
