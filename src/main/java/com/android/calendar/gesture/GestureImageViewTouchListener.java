package com.android.calendar.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns touches on a GestureImageView into pans, pinch zooms and flings, kept within limits, and
 * reports taps and long presses. The image position is its centre in display coordinates: at scale
 * s it stays within [display - centre * s, centre * s] on each axis, so the scaled image always
 * covers the display.
 */
public class GestureImageViewTouchListener implements View.OnTouchListener {

    public interface OnTapListener {
        void onTap(MotionEvent e);
        void onLongPress(MotionEvent e);
    }

    public interface SwipeDetector {
        boolean swipe(boolean forward);
        /** Called for each drag step. */
        void tick();
    }

    private final GestureImageView mImage;
    private final int mDisplayWidth, mDisplayHeight;
    private final SwipeDetector mSwipeDetector;
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaler;
    private OnTapListener mTapListener;
    private float mScale, mMinScale = 1, mMaxScale = 1;
    /** At or below these scales the image fits the display on that axis and stays centred. */
    private float mFitScaleHorizontal = 1, mFitScaleVertical = 1;

    public GestureImageViewTouchListener(GestureImageView image, int displayWidth,
            int displayHeight, SwipeDetector swipeDetector) {
        mImage = image;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mSwipeDetector = swipeDetector;
        // Pinches multiply from mScale, which only handleScale changes after this.
        mScale = image.getScale();
        mGestures = new GestureDetector(image.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running animation, such as a fling, before the gesture
                // starts.
                mImage.animationStop();
                GestureImageViewListener l = mImage.getGestureImageViewListener();
                if (l != null) l.onTouch(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mTapListener != null) mTapListener.onTap(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mTapListener != null) mTapListener.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // While a pinch is in progress, drags are ignored so that pan and zoom don't
                // fight.
                if (mScaler.isInProgress()) return false;
                mSwipeDetector.tick();
                // dx and dy are the previous position minus the current one. Subtracting them
                // makes the image follow the finger.
                handleMove(mImage.getImageX() - dx, mImage.getImageY() - dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The view sees the fling first: at its smallest scale it may turn it into a swipe.
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(vx);
                fling.setVelocityY(vy);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float x, float y) {
                        // The fling reports offsets, so they are added to the current centre and
                        // then limited like a drag.
                        handleMove(mImage.getImageX() + x, mImage.getImageY() + y);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                mImage.animationStart(fling);
                return true;
            }
        });
        mScaler = new ScaleGestureDetector(image.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is relative to the previous scale event, so it multiplies the current
                // scale.
                handleScale(mScale * d.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scaler sees the event first, so isInProgress is already current when onScroll runs.
        mScaler.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        // Returns true so that the rest of the gesture keeps coming here.
        return true;
    }

    /** Moves the image centre to (x, y), kept within the limits. */
    public void handleMove(float x, float y) {
        x = limit(x, mDisplayWidth, mImage.getCenterX(), mFitScaleHorizontal);
        y = limit(y, mDisplayHeight, mImage.getCenterY(), mFitScaleVertical);
        mImage.setPosition(x, y);
        mImage.redraw();
        GestureImageViewListener l = mImage.getGestureImageViewListener();
        if (l != null) l.onPosition(x, y);
    }

    /**
     * Sets the scale, kept within min and max, so that later pinches go on from it. The point at
     * the display centre stays put, as far as the position limits allow.
     */
    public void handleScale(float scale) {
        // If min is above max, min wins.
        scale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        // Must use the old mScale, so this runs before mScale is updated.
        float ratio = scale / mScale;
        mScale = scale;
        mImage.setScale(scale);
        // Display width 1000, old x 600, scale 1 to 2: cx = 500, so the new x is 500 + 100 * 2 =
        // 700 before limiting.
        float cx = mDisplayWidth / 2f, cy = mDisplayHeight / 2f;
        // mScale is already the new scale here, so the limits are those of the new size.
        handleMove(cx + (mImage.getImageX() - cx) * ratio, cy + (mImage.getImageY() - cy) * ratio);
        GestureImageViewListener l = mImage.getGestureImageViewListener();
        if (l != null) l.onScale(scale);
    }

    private float limit(float pos, int display, int centre, float fitScale) {
        // At or below the fit scale the position is centre itself, not scaled.
        if (mScale <= fitScale) return centre;
        // Display 1000, centre 400, scale 2: x stays within [200, 800].
        return Math.max(display - centre * mScale, Math.min(centre * mScale, pos));
    }

    public void setOnTapListener(OnTapListener listener) {
        mTapListener = listener;
    }

    public void setMinScale(float min) {
        mMinScale = min;
    }

    public void setMaxScale(float max) {
        mMaxScale = max;
    }

    public void setFitScaleHorizontal(float fit) {
        mFitScaleHorizontal = fit;
    }

    public void setFitScaleVertical(float fit) {
        mFitScaleVertical = fit;
    }

    /** The canvas size is not needed: the limits use the display size. */
    public void setCanvasWidth(int width) {
    }

    public void setCanvasHeight(int height) {
    }
}
