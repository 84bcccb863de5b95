package com.android.calendar;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the calendar activities: an AppCompatActivity with one AsyncQueryService shared by
 * everything the activity hosts.
 */
public abstract class AbstractCalendarActivity extends AppCompatActivity {
    private AsyncQueryService mService;

    /**
     * Synchronized so concurrent first calls still build only one service for the activity.
     */
    public synchronized AsyncQueryService getAsyncQueryService() {
        if (mService == null) {
            mService = new AsyncQueryService(this);
        }
        return mService;
    }
}
