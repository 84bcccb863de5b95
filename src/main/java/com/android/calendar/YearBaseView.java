package com.android.calendar;

import android.content.Context;
import android.text.format.Time;
import android.widget.LinearLayout;

/**
 * A year view that the year host holds in its ViewSwitcher (YearView, YearViewPsion): the host and
 * a year swipe drive it through these methods.
 */
public abstract class YearBaseView extends LinearLayout {

    /**
     * Subclasses build their own content; this only hands the context to LinearLayout.
     */
    public YearBaseView(Context context) {
        super(context);
    }

    /** Called on the view that is switched out. */
    public abstract void cleanup();

    /** The shown year, or -1 when the view has left it for another view's date. */
    public abstract int getYear();

    /** Moves the view by add years. */
    public abstract void adjustYear(int add);

    /** Reloads the shown year's events. */
    public abstract void eventsChanged();

    /** The year of goToTime minus the shown year. */
    public abstract int compareToVisibleTimeRange(Time goToTime);

    /** Shows the year that contains time. */
    public abstract void setYear(long time);

    /** Sets the zoom, percent 0..100 of the view's scale range. */
    public abstract void giveSeek(long percent);

    /** Puts the cursor on time's day and loads that day's events. */
    public abstract void setCursor(long time);
}
