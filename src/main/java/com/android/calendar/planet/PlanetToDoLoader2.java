package com.android.calendar.planet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads the to-dos the month, week and day views show (the uncompleted ones, see
 * PlanetToDoHelper.getUnCompleteToDos, with the reminders of those that have alarms) on a
 * background thread, serving every request in order, and runs the callbacks on the UI thread.
 */
public class PlanetToDoLoader2
{
	private final PlanetToDoHelper mHelper;
	/**
	 * Bound to the main looper, so success and cancel run on the UI thread whichever thread makes
	 * the request.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LoaderThread mThread;

	public PlanetToDoLoader2(Context context)
	{
		mHelper = new PlanetToDoHelper(context);
	}

	/** Starts the loader thread unless it is running already. */
	public void startBackgroundThread()
	{
		if (mThread == null) {
			mThread = new LoaderThread();
			mThread.start();
		}
	}

	/** Stops the thread; requests it has not served get their cancel callback. */
	public void stopBackgroundThread()
	{
		if (mThread != null) {
			// Set before the stop mark, so requests queued ahead of it get their cancel instead of
			// loading. A load already running still finishes and posts success.
			mThread.mDone = true;
			// The thread itself is the stop mark; adding it also wakes a thread blocked in take().
			mThread.mQueue.add(mThread);
			// Until startBackgroundThread runs again, new requests get their cancel at once.
			mThread = null;
		}
	}

	/**
	 * Fills list with the to-dos and then runs success on the UI thread; cancel (may be null) runs
	 * instead when the loader is stopped first.
	 */
	public void loadToDosInBackgroundNoSkip(final ArrayList<PlanetToDo> list, final Runnable success,
			final Runnable cancel)
	{
		Runnable load = new Runnable() {
			public void run() {
				// The list is filled on the loader thread, so the UI must leave it alone until
				// success runs.
				mHelper.getUnCompleteToDos(list);
				for (PlanetToDo t : list) {
					if (t.hasAlarms())
						t.setReminders(mHelper.getReminders(t.getTodoId()));
				}
				mHandler.post(success);
			}
		};
		// A request is the pair {load, cancel}; with no thread, load never runs.
		if (mThread != null)
			mThread.mQueue.add(new Runnable[] { load, cancel });
		else if (cancel != null)
			mHandler.post(cancel);
	}

	private class LoaderThread extends Thread
	{
		/** Holds requests {load, cancel}, and the thread itself as the stop mark. */
		final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();
		volatile boolean mDone;

		@Override
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				Object o;
				try {
					o = mQueue.take();
				} catch (InterruptedException e) {
					// Interrupts don't end the thread; only the stop mark does.
					continue;
				}
				if (o == this)
					return;
				Runnable[] r = (Runnable[]) o;
				// Requests taken after a stop are not loaded.
				if (!mDone)
					r[0].run();
				else if (r[1] != null)
					mHandler.post(r[1]);
			}
		}
	}
}
