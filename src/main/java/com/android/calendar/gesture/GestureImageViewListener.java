/*
 * Callbacks carrying a view's position, its scale and touch coordinates.
 */
package com.android.calendar.gesture;

public interface GestureImageViewListener {
    void onPosition(float x, float y);
    void onScale(float scale);
    void onTouch(float x, float y);
}
