package com.android.calendar;

/**
 * A request to the app's server. Compile-only: AllInOneActivity's startAsync is empty, so only the
 * callback the activity implements is here.
 */
public class AsyncRequest {

    /**
     * Implementers name it AsyncRequest.callback, so a rename touches each of them.
     */
    public interface callback {
        /** The server's answer, lines of NAME:value. */
        void doCallback(String resp);
    }
}
