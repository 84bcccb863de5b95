/*
 * Callback that receives an x, y position during a move.
 */
package com.android.calendar.gesture;

public interface MoveAnimationListener {
    void onMove(float x, float y);
}
