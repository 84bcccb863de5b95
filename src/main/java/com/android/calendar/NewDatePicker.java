package com.android.calendar;

import android.view.KeyEvent;

/**
 * The plain date picker NewDatePickerDialog can use in place of NewDateWheel; the dialog uses the
 * wheel, so only the key callback through which a picker hands keys it does not use to its dialog
 * is needed.
 */
public class NewDatePicker {

    /**
     * Unlike NewDateWheel.onDateKeyListener, this callback is not given the picker that received
     * the key.
     */
    public interface onDateKeyListener {
        /** Returns true when the key was handled. */
        boolean onKeyDown(int keyCode, KeyEvent event);
    }
}
