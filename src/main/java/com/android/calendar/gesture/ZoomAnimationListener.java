/*
 * Callback that receives a scale with an x, y point, plus a completion notice.
 */
package com.android.calendar.gesture;

public interface ZoomAnimationListener {
    void onZoom(float scale, float x, float y);
    void onComplete();
}
