package com.android.calendar.gesture;

/**
 * Background thread that runs one Animation at a time on a GestureImageView: each frame it calls
 * update with the time since the last frame, asks the view to redraw and waits for the draw.
 */
public class Animator extends Thread {
    /** Longest wait for a frame to be drawn, in ms. */
    private static final int FRAME_WAIT = 100;

    private final GestureImageView mView;
    private Animation mAnimation;
    private boolean mRunning = true;
    private long mLastTime;

    public Animator(GestureImageView view, String threadName) {
        super(threadName);
        mView = view;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Animation anim;
                long delta;
                synchronized (this) {
                    while (mRunning && mAnimation == null) wait();
                    if (!mRunning) return;
                    anim = mAnimation;
                    long now = System.currentTimeMillis();
                    // The first frame after play() gets the time since play(); later frames get
                    // the time since the previous frame.
                    delta = now - mLastTime;
                    mLastTime = now;
                }
                // Runs outside the lock, so play(), cancel() and finish() never wait on a frame.
                boolean more = anim.update(mView, delta);
                mView.redraw();
                if (!more) {
                    synchronized (this) {
                        // Clears only if play() has not swapped in a new animation during the
                        // frame; otherwise that animation would be dropped.
                        if (mAnimation == anim) mAnimation = null;
                    }
                } else {
                    // Waits for the draw, at most FRAME_WAIT ms, so frames never run ahead of
                    // drawing.
                    mView.waitForDraw(FRAME_WAIT);
                }
            }
        } catch (InterruptedException e) {
            // finish() or the system ended the thread
        }
    }

    /** Replaces any running animation with this one. */
    public synchronized void play(Animation animation) {
        mAnimation = animation;
        mLastTime = System.currentTimeMillis();
        notifyAll();
    }

    /** Stops the running animation; the thread waits for the next one. */
    public synchronized void cancel() {
        // Needs no notify: the thread sees null on its next pass and waits.
        mAnimation = null;
    }

    /** Ends the thread. */
    public synchronized void finish() {
        mRunning = false;
        mAnimation = null;
        notifyAll();
    }
}
