package com.android.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The settings screen (CalendarController.EventType.LAUNCH_SETTINGS): the GeneralPreferences page,
 * from which HolidayPreferences opens over it; that page gets the keys and closes back to it.
 */
public class CalendarSettingsActivity extends Activity
        implements HolidayPreferences.HolidayCloser, KeyEventGiver {

    private KeyListener mKeyListener;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Only on a first start: after recreation the fragment manager restores the page shown,
        // and replacing it here would drop the holiday page.
        if (icicle == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferences()).commit();
        }
    }

    void showHolidays() {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HolidayPreferences(this))
                .addToBackStack(null).commit();
    }

    /** Also when the holiday page comes back after the activity was recreated. */
    @Override
    public void onAttachFragment(Fragment f) {
        if (f instanceof HolidayPreferences) {
            ((HolidayPreferences) f).closer = this;
            // Called again after recreation, so the restored holiday page gets the keys without
            // showShowHolidays running.
            registerListener((HolidayPreferences) f);
        }
    }

    public void closeHoliday() {
        // Cleared before the pop so no key reaches the page being closed.
        mKeyListener = null;
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // A Back that is no key event leaves the holiday page too.
        mKeyListener = null;
        super.onBackPressed();
    }

    public void registerListener(KeyListener k) {
        mKeyListener = k;
    }

    public void clearListener(KeyListener k) {
        // Only drops k while it is still the registered listener, so a page leaving late cannot
        // unregister a newer one.
        if (mKeyListener == k) {
            mKeyListener = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees each key first; the default dispatch runs only when there is none or
        // it returns false.
        return (mKeyListener != null && mKeyListener.giveKeyEvent(event))
                || super.dispatchKeyEvent(event);
    }
}
