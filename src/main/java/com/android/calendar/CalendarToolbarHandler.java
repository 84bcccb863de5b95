package com.android.calendar;

import android.content.Context;
import android.support.v7.widget.Toolbar;

/**
 * Titles the old toolbar with the current view and time. Compile-only: AllInOneActivity makes it
 * only in setupToolbarOld, which nothing calls.
 */
public class CalendarToolbarHandler {

    /**
     * Stores nothing; every method of this class does nothing.
     */
    public CalendarToolbarHandler(Context context, Toolbar toolbar, int currentViewType) {
    }

    public void setCurrentMainView(int viewType) {
    }

    public void setTime(long time) {
    }
}
