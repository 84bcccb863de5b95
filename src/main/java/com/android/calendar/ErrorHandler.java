package com.android.calendar;

import android.util.Log;

/**
 * Reports exceptions that views catch while loading or drawing, so they reach the log.
 */
public class ErrorHandler {

    public static void showError(Exception e) {
        // Only logs the full stack trace at error level.
        Logger.LogMessage(Logger.ERROR, Log.getStackTraceString(e));
    }
}
