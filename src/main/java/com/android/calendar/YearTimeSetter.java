package com.android.calendar;

/**
 * Told the time a year, month or to-do view has moved to, so that its host can follow.
 */
public interface YearTimeSetter {
    /**
     * Called with the moved-to time so that the host's own date follows the view.
     */
    void setTime(long time);
}
