/*
 * Abstract View that animations and gesture code work through. It reports the image position,
 * scale and sizes, lets callers set position and scale, and starts or stops an Animation.
 * Subclasses supply all of this behavior; here the constructor only passes the context to View.
 */
package com.android.calendar.gesture;

import android.content.Context;
import android.view.View;

public abstract class GestureImageView extends View {
    public GestureImageView(Context context) {
    super(context);
    }

    public abstract int     getDeviceOrientation();

    public abstract float   getImageX();
    public abstract float   getImageY();
    public abstract float   getScale();
    public abstract int     getCenterX();
    public abstract int     getCenterY();
    public abstract int     getImageWidth();
    public abstract int     getImageHeight();

    public abstract int     getScaledWidth();
    public abstract int     getScaledHeight();
    public abstract boolean isLandscape();

    public abstract void setPosition(float px, float py);
    public abstract void setScale(float ps);
    public abstract void redraw();
    public abstract void animationStart(Animation animation);
    public abstract void animationStop();
    public abstract boolean waitForDraw(int timeoutMs) throws InterruptedException;
    public abstract GestureImageViewListener getGestureImageViewListener();
}
