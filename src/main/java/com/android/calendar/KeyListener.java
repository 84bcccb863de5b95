/*
 * Declares one callback that is handed a KeyEvent and answers with a boolean.
 */
package com.android.calendar;

import android.view.KeyEvent;

public interface KeyListener {

	boolean giveKeyEvent(KeyEvent event);

	}
