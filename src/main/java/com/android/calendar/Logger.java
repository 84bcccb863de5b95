/*
 * Writes messages to the Android log under one tag: DEBUG logs at debug level, ERROR at error
 * level, and any other value, INFO1 included, at info level.
 */
package com.android.calendar;

import android.util.Log;

public class Logger {

	public static final int DEBUG = 1;
	public static final int INFO1 = 0;
	public static final int ERROR = 2;

	public static final String TAG = "AGENDAGEM";
	
	public static void LogMessage (int type, String msg) {
		switch (type) {
		default:
			Log.i(TAG,msg);
			break;
		case DEBUG:
			Log.d(TAG,msg);
			break;
		case ERROR:
			Log.e(TAG,msg);
			break;
		}
	}
}
