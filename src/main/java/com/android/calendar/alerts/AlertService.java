package com.android.calendar.alerts;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Sound for alerts: holds TimedMedia, which plays a sound for a limited time.
 */
public class AlertService {
    private AlertService() {
    }

    /**
     * Plays a MediaPlayer for at most a given time, then stops and releases it and runs the done
     * callback (may be null). stop() ends it early; a second stop does nothing.
     */
    public static class TimedMedia {
        private final MediaPlayer mPlayer;
        private final int mTime;
        private final Runnable mDone;
        /**
         * The main looper makes the timed stop run on the main thread, whichever thread calls
         * go().
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mStopped;
        private final Runnable mStopper = new Runnable() {
            public void run() {
                stop();
            }
        };

        public TimedMedia(MediaPlayer player, int timeMillis, Runnable done) {
            mPlayer = player;
            mTime = timeMillis;
            mDone = done;
        }

        public void go() {
            mPlayer.start();
            // After mTime milliseconds mStopper calls stop(), unless stop() has already removed
            // it.
            mHandler.postDelayed(mStopper, mTime);
        }

        public void stop() {
            // Removed before the stopped check, so an early stop also drops the pending timed
            // stop.
            mHandler.removeCallbacks(mStopper);
            // The player is stopped and released only once; a second stop, early or timed, returns
            // here.
            if (mStopped) {
                return;
            }
            mStopped = true;
            mPlayer.stop();
            mPlayer.release();
            if (mDone != null) {
                mDone.run();
            }
        }
    }
}
