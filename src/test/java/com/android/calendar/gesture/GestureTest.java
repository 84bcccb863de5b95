/*
 * Tests GestureImageViewTouchListener's scaling, panning and tap reporting, and the Animator
 * thread running a FlingAnimation. The Image subclass keeps its position and scale in plain fields
 * and reports a fixed 400 x 200 size with centre (200, 100). The listener writes back through
 * setPosition and setScale, so each call can be checked against exact numbers. Scale is limited to
 * 1 through 8 in setUp.
 */
package com.android.calendar.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private Image mImage;
    private GestureImageViewTouchListener mListener;
    private int mTaps;

    @Before
    public void setUp() {
        mImage = new Image();
        // The listener is given 400 and 200, matching the image's size. Its swipe detector accepts
        // every swipe and ignores ticks.
        mListener = new GestureImageViewTouchListener(mImage, 400, 200,
                new GestureImageViewTouchListener.SwipeDetector() {
                    @Override
                    public boolean swipe(boolean forward) {
                        return true;
                    }

                    @Override
                    public void tick() {
                    }
                });
        mListener.setMinScale(1f);
        mListener.setMaxScale(8);
        mListener.setOnTapListener(new GestureImageViewTouchListener.OnTapListener() {
            @Override
            public void onTap(MotionEvent e) {
                // Counts taps so a test can check that a short press is reported exactly once.
                mTaps++;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
    }

    @Test
    public void scaleStaysWithinLimitsAndKeepsTheDisplayCentre() {
        // 20 is clamped to the maximum 8, then 0.5 to the minimum 1.
        mListener.handleScale(20f);
        assertEquals(8f, mImage.scale, 0f);
        mListener.handleScale(0.5f);
        assertEquals(1f, mImage.scale, 0f);
        mListener.handleScale(2f);
        mListener.handleMove(250, 130);
        // At scale 2 the point (250, 130) lies (50, 30) from the centre (200, 100). Doubling the
        // scale doubles that offset to (100, 60), giving (300, 160).
        mListener.handleScale(4f);
        assertEquals(4f, mImage.scale, 0f);
        assertEquals(300f, mImage.x, 0f);
        assertEquals(160f, mImage.y, 0f);
    }

    @Test
    public void movesStayWithinTheScaledImage() {
        // At scale 1 the scaled image is 400 x 200, the same as the display, so there is no room
        // to move and it stays at (200, 100).
        mListener.handleMove(300, 150);
        assertEquals(200f, mImage.x, 0f);
        assertEquals(100f, mImage.y, 0f);
        mListener.handleScale(2f);
        // At scale 2 the image is 800 x 400, so x may range over 200 ± 200 = 0..400 and y over 100
        // ± 100 = 0..200. The request (1000, -1000) is clamped to (400, 0).
        mListener.handleMove(1000, -1000);
        assertEquals(400f, mImage.x, 0f);
        assertEquals(0f, mImage.y, 0f);
        mListener.handleMove(250, 130);
        assertEquals(250f, mImage.x, 0f);
        assertEquals(130f, mImage.y, 0f);
    }

    @Test
    public void dragPansAndTapIsReported() {
        mListener.handleScale(2f);
        // The drag moves the pointer by (60, -40) in total, taking (200, 100) to (260, 60), within
        // the range allowed at scale 2. The up event comes 1000 ms after the press.
        touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 150, 80, 10);
        touch(MotionEvent.ACTION_MOVE, 160, 60, 20);
        touch(MotionEvent.ACTION_UP, 160, 60, 1000);
        assertEquals(260f, mImage.x, 0f);
        assertEquals(60f, mImage.y, 0f);
        // A press and release at one point 50 ms apart is the only tap counted.
        touch(MotionEvent.ACTION_DOWN, 10, 10, 2000);
        touch(MotionEvent.ACTION_UP, 10, 10, 2050);
        assertEquals(1, mTaps);
    }

    @Test
    public void animatorRunsAFlingUntilItDecaysAndFinishEndsTheThread() throws Exception {
        final float[] moved = new float[2];
        // A fling with positive velocity on both axes. The listener sums the x moves and marks
        // completion.
        FlingAnimation fling = new FlingAnimation();
        fling.setVelocityX(100);
        fling.setVelocityY(100);
        fling.setListener(new FlingAnimationListener() {
            @Override
            public void onMove(float dx, float dy) {
                moved[0] += dx;
            }

            @Override
            public void onComplete() {
                moved[1] = 1;
            }
        });
        Animator animator = new Animator(mImage, "test");
        animator.start();
        animator.play(fling);
        // Polls for up to 500 × 20 ms = 10 s for the fling to complete on the animator's own
        // thread.
        for (int i = 0; i < 500 && moved[1] != 1; i++) {
            Thread.sleep(20);
        }
        // finish must end the animator's thread, which the join and isAlive checks confirm.
        animator.finish();
        animator.join(1000);
        assertFalse(animator.isAlive());
        assertEquals(1f, moved[1], 0f);
        assertTrue(moved[0] > 0);
    }

    private void touch(int action, float x, float y, long time) {
        // Events before 2000 ms share down time 0 and the later ones 2000, so each gesture has its
        // own down time.
        MotionEvent e = MotionEvent.obtain(time < 2000 ? 0 : 2000, time, action, x, y, 0);
        mListener.onTouch(mImage, e);
        e.recycle();
    }

    /** A 400 x 200 image centred at (200, 100). */
    private static class Image extends GestureImageView {
        /**
         * Mutable position and scale that the listener writes through setPosition and setScale.
         */
        float x = 200, y = 100, scale = 1;

        Image() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override public int getDeviceOrientation() { return 0; }
        @Override public float getImageX() { return x; }
        @Override public float getImageY() { return y; }
        @Override public float getScale() { return scale; }
        @Override public int getCenterX() { return 200; }
        @Override public int getCenterY() { return 100; }
        @Override public int getImageWidth() { return 400; }
        @Override public int getImageHeight() { return 200; }
        @Override public int getScaledWidth() { return Math.round(400 * scale); }
        @Override public int getScaledHeight() { return Math.round(200 * scale); }
        @Override public boolean isLandscape() { return true; }
        @Override public void setPosition(float px, float py) { x = px; y = py; }
        @Override public void setScale(float ps) { scale = ps; }
        @Override public void redraw() { }
        @Override public void animationStart(Animation animation) { }
        @Override public void animationStop() { }
        /**
         * Sleeps about one frame, so anything waiting on a draw runs at a steady pace instead of
         * spinning.
         */
        @Override public boolean waitForDraw(int ms) throws InterruptedException {
            Thread.sleep(16);
            return true;
        }
        @Override public GestureImageViewListener getGestureImageViewListener() { return null; }
    }
}
