/*
 * Declares how a source of key events adds and removes a KeyListener.
 */
package com.android.calendar;

public interface KeyEventGiver {
	 void  registerListener(KeyListener k);
	void clearListener(KeyListener k);

	}
