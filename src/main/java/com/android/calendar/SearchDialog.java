package com.android.calendar;

/**
 * The Find dialog. Compile-only: Find is off (AllInOneActivity.onSearchRequested returns false),
 * so only the listener the activity implements is here.
 */
public class SearchDialog {

    /**
     * Kept for AllInOneActivity, which implements it. This class itself never calls it.
     */
    public interface Listener {
        /** A found event was chosen. */
        void eventSelected(long id, long start, long end);

        /** A found date was chosen. */
        void gotoTime(long millis);
    }
}
