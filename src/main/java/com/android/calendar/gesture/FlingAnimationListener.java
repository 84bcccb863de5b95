/*
 * Receives per-frame fling displacements and a notice when the fling stops.
 */
package com.android.calendar.gesture;

public interface FlingAnimationListener {
    void onMove(float dx, float dy);
    void onComplete();
}
