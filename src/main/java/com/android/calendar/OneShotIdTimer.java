package com.android.calendar;

/**
 * Calls back once with its id after a delay, on the timer's background thread, unless cancelled
 * first.
 */
public class OneShotIdTimer extends MyTimer {

    public interface Callback {
        /**
         * This is called on the timer's background thread, so any view work has to be handed to
         * the main thread.
         */
        void oneShotCallback(int id);
    }

    public OneShotIdTimer(long millis, Callback cb, int id) {
        // MyTimer schedules in its constructor, before fields here would be set, so callback and
        // id travel in the passback.
        super(millis, new Object[] {cb, id}, false);
    }

    @Override
    public void handleTimeout(Object param) {
        // cancel() clears the passback, so a run that races a cancel does nothing.
        if (param == null) return;
        Object[] p = (Object[]) param;
        ((Callback) p[0]).oneShotCallback((Integer) p[1]);
    }
}
