package com.android.calendar;

import android.app.DialogFragment;
import android.content.Context;

import java.util.ArrayList;

/**
 * The event details dialog. Compile-only: AllInOneActivity opens events in CreateEventDialog, and
 * its other path, which makes this one, fails before showing it.
 */
public class EventInfoFragment extends DialogFragment {

    /**
     * Takes the arguments AllInOneActivity passes and keeps none of them, so the dialog has no
     * event to show.
     */
    public EventInfoFragment(Context context, long eventId, long startMillis, long endMillis,
            int attendeeResponse, boolean isDialog, int windowStyle,
            ArrayList<CalendarEventModel.ReminderEntry> reminders) {
    }

    /** Where the dialog goes: at x, y below an action bar actionBarHeight high. */
    public void setDialogParams(int x, int y, int actionBarHeight) {
    }
}
