/*
 * Contract for a frame step that moves an animation on a GestureImageView by the elapsed
 * milliseconds.
 */
package com.android.calendar.gesture;

public interface Animation {
    boolean update(final GestureImageView view, long deltaMs);
}
