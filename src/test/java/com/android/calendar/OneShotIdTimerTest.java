/*
 * Checks a timer that, after a delay, calls its callback once with the id it was built with. The
 * shared callback records each id and the thread it ran on, so each test can check what fired, how
 * often and on which thread.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OneShotIdTimerTest {
    /**
     * Synchronized because the timer's thread adds to it while the test thread reads it.
     */
    private final List<Integer> mFired = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Volatile so the test thread sees the write made on the callback's thread.
     */
    private volatile Thread mThread;
    private final OneShotIdTimer.Callback mCallback = new OneShotIdTimer.Callback() {
        @Override
        public void oneShotCallback(int id) {
            mThread = Thread.currentThread();
            mFired.add(id);
        }
    };

    @Test
    public void firesOnceWithItsIdOnAnotherThread() throws InterruptedException {
        OneShotIdTimer timer = new OneShotIdTimer(20, mCallback, 7);
        // 300 ms is far past the 20 ms delay, so exactly one firing is expected by now.
        Thread.sleep(300);
        timer.cancel();
        assertEquals(Collections.singletonList(7), mFired);
        assertNotSame(Thread.currentThread(), mThread);
    }

    @Test
    public void doesNotFireAfterCancel() throws InterruptedException {
        // Cancelled at once, before its 100 ms delay, then given three times that delay to fire.
        new OneShotIdTimer(100, mCallback, 1).cancel();
        Thread.sleep(300);
        assertEquals(0, mFired.size());
    }
}
