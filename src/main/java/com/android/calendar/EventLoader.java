package com.android.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the events of a range of Julian days on its own background thread, one request after
 * another, and runs the callbacks on the UI thread.
 */
public class EventLoader {

    private final Context mContext;
    /**
     * Bound to the main looper, so onLoaded and onCancelled always run on the UI thread, whoever
     * called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    /** Number of the latest skippable request; an older one still queued is dropped. */
    private final AtomicInteger mSequenceNumber = new AtomicInteger();
    /**
     * Null until startBackgroundThread runs; stopBackgroundThread must come after it.
     */
    private Thread mThread;

    public EventLoader(Context context) {
        mContext = context;
    }

    public void startBackgroundThread() {
        mThread = new Thread("EventLoader") {
            @Override
            public void run() {
                try {
                    while (true) {
                        // take blocks until a request arrives, so requests run one at a time in
                        // the order they were added.
                        mQueue.take().run();
                    }
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        };
        mThread.start();
    }

    /** Ends the background thread; requests still queued are not run. */
    public void stopBackgroundThread() {
        mThread.interrupt();
    }

    /**
     * Fills events with the events of numDays days from startDay, then runs onLoaded. If a newer
     * request of this kind comes before this one is started, onCancelled runs instead.
     */
    public void loadEventsInBackground(int numDays, ArrayList<Event> events, int startDay,
            Runnable onLoaded, Runnable onCancelled) {
        // The first number handed out is 1, so a skippable request never carries the no-skip mark
        // 0.
        load(numDays, events, startDay, onLoaded, onCancelled, mSequenceNumber.incrementAndGet());
    }

    /** As loadEventsInBackground, but never skipped: onLoaded always runs. */
    public void loadEventsInBackgroundNoSkip(int numDays, ArrayList<Event> events, int startDay,
            Runnable onLoaded, Runnable onCancelled) {
        // Sequence 0 marks a request that the check in load never cancels.
        load(numDays, events, startDay, onLoaded, onCancelled, 0);
    }

    private void load(final int numDays, final ArrayList<Event> events, final int startDay,
            final Runnable onLoaded, final Runnable onCancelled, final int sequence) {
        mQueue.add(new Runnable() {
            public void run() {
                // Checked when the request starts, not when it is queued: a newer request added
                // while this one runs does not cancel it.
                if (sequence != 0 && sequence != mSequenceNumber.get()) {
                    mHandler.post(onCancelled);
                    return;
                }
                // events is filled on the loader thread, so the caller must not read it until
                // onLoaded runs.
                events.clear();
                loadEvents(events, startDay, numDays);
                mHandler.post(onLoaded);
            }
        });
    }

    /** Sets eventDays[i] when an event falls on day startDay + i, then runs onLoaded. */
    public void loadEventDaysInBackground(final int startDay, final int numDays,
            final boolean[] eventDays, final Runnable onLoaded) {
        mQueue.add(new Runnable() {
            public void run() {
                ArrayList<Event> events = new ArrayList<Event>();
                loadEvents(events, startDay, numDays);
                for (Event e : events) {
                    // Clamps each event to the range. With startDay 100 and numDays 7, an event on
                    // days 98..102 sets indices 0..2.
                    int last = Math.min(e.endDay, startDay + numDays - 1);
                    for (int day = Math.max(e.startDay, startDay); day <= last; day++) {
                        eventDays[day - startDay] = true;
                    }
                }
                mHandler.post(onLoaded);
            }
        });
    }

    /**
     * Event.loadEvents, plus, when holidays are on, the holidays of the chosen countries as
     * all-day events (isHoliday, location = country code), all in start order.
     */
    private void loadEvents(ArrayList<Event> events, int startDay, int numDays) {
        Event.loadEvents(mContext, events, startDay, numDays);
        if (!Utils.getIncludeHolidays(mContext)) {
            return;
        }
        // lastDay is inclusive: startDay 100 and numDays 7 give 106.
        int lastDay = startDay + numDays - 1;
        TimeZone tz = TimeZone.getTimeZone(Utils.getTimeZone(mContext, null));
        // Holidays come a whole year at a time, so both ends' years are needed; a range across New
        // Year loads two years.
        Time t = new Time(Time.TIMEZONE_UTC);
        t.setJulianDay(lastDay);
        int lastYear = t.year;
        t.setJulianDay(startDay);
        for (int year = t.year; year <= lastYear; year++) {
            for (HolidayLoader.Data d : HolidayLoader.load(mContext, year,
                    Utils.getHolidayCountries(mContext))) {
                Event e = new Event();
                // getOffset is in ms and getJulianDay takes seconds; the offset turns a home-zone
                // midnight into that day's Julian day.
                e.startDay = Time.getJulianDay(d.date, tz.getOffset(d.date) / 1000);
                e.endDay = Time.getJulianDay(d.endDate, tz.getOffset(d.endDate) / 1000);
                // Whole years are loaded, so only holidays that overlap the range are kept.
                if (e.startDay <= lastDay && e.endDay >= startDay) {
                    e.title = d.desc;
                    e.location = d.country;
                    e.allDay = e.isHoliday = true;
                    e.timezone = Time.TIMEZONE_UTC;
                    e.startDayInTimezone = e.startDay;
                    e.endDayInTimezone = e.endDay;
                    e.endTime = 24 * 60;
                    // UTC midnight of the day: EPOCH_JULIAN_DAY gives 0. endMillis is the midnight
                    // after the last day, so a one-day holiday spans exactly one day.
                    e.startMillis = (e.startDay - Time.EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
                    e.endMillis = (e.endDay + 1 - Time.EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
                    events.add(e);
                }
            }
        }
        // Sorts the events and holidays together by start; on equal starts the longer one comes
        // first.
        Collections.sort(events, new Comparator<Event>() {
            public int compare(Event a, Event b) {
                return a.startMillis != b.startMillis ? Long.compare(a.startMillis, b.startMillis)
                        : Long.compare(b.endMillis, a.endMillis);
            }
        });
    }
}
