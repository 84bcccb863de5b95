package com.android.calendar;

import android.app.Activity;

import com.pripla.gemagenda.R;

/**
 * Gives an activity the light or dark colours of the theme preference, and recreates it when the
 * preference has changed while it was in the background.
 */
public class DynamicTheme {

    private String mTheme;

    public void onCreate(Activity activity) {
        // Remembered so onResume can tell the preference changed; onResume must not run before
        // this.
        mTheme = Utils.getTheme(activity);
        // setTheme only takes effect before the activity's views are inflated.
        activity.setTheme(Utils.isThemeDark(activity) ? R.style.CalendarThemeOverlay_Dark
                : R.style.CalendarThemeOverlay_Light);
    }

    public void onResume(Activity activity) {
        if (!mTheme.equals(Utils.getTheme(activity))) {
            activity.recreate();
        }
    }
}
