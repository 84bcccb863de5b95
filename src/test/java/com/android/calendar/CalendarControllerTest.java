/*
 * Checks how the shared CalendarController routes events to registered EventHandlers. Recorder
 * logs its name to mLog on handleEvent and keeps the EventInfo in mLast; on eventsChanged it logs
 * its name plus " changed". One test checks which handlers get GO_TO and EVENTS_CHANGED, and in
 * what order. The other checks the time, view type and previous view type that the controller
 * keeps across GO_TO events.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import com.android.calendar.CalendarController.EventHandler;
import com.android.calendar.CalendarController.EventInfo;
import com.android.calendar.CalendarController.EventType;
import com.android.calendar.CalendarController.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarControllerTest {
    private final CalendarController mController =
            CalendarController.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> mLog = new ArrayList<String>();
    private EventInfo mLast;

    /**
     * Takes only the event-type bits passed as types; the assertions below show that the
     * controller skips handlers whose types leave out the event sent.
     */
    private class Recorder implements EventHandler {
        final String mName;
        final long mTypes;

        Recorder(String name, long types) {
            mName = name;
            mTypes = types;
        }

        public long getSupportedEventTypes() {
            return mTypes;
        }

        public void handleEvent(EventInfo event) {
            mLog.add(mName);
            mLast = event;
        }

        public void eventsChanged() {
            mLog.add(mName + " changed");
        }
    }

    @Test
    public void handsEventsToSupportingHandlersFirstHandlerFirst() {
        // Registered under key 1; "pane" is later registered under the same key, and "old" never
        // shows in the log.
        mController.registerEventHandler(1, new Recorder("old", EventType.GO_TO));
        Recorder first = new Recorder("first", EventType.GO_TO);
        mController.registerFirstEventHandler(0, first);
        // zoom's type mask does not include GO_TO, so it gets no GO_TO below but still gets
        // eventsChanged.
        mController.registerEventHandler(2, new Recorder("zoom", 4096L));
        mController.registerEventHandler(1, new Recorder("pane", EventType.GO_TO));

        mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.DAY);
        assertEquals(Arrays.asList("first", "pane"), mLog);
        mLog.clear();
        // Sent by first itself: EVENTS_CHANGED reaches pane and then zoom through eventsChanged,
        // and first, the sender, is left out.
        mController.sendEvent(first, EventType.EVENTS_CHANGED, null, null, -1, 0);
        assertEquals(Arrays.asList("pane changed", "zoom changed"), mLog);
        mLog.clear();
        // Key 0 held first; once it is removed, only pane takes GO_TO.
        mController.deregisterEventHandler(0);
        mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.DAY);
        assertEquals(Arrays.asList("pane"), mLog);
    }

    @Test
    public void goToGetsControllerTimeAndResolvesView() {
        mController.registerEventHandler(1, new Recorder("pane", EventType.GO_TO));
        // With no start Time in the event (null), GO_TO carries the controller's own time, this
        // value.
        mController.setTime(1000000000000L);
        mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.WEEK);
        assertEquals(1000000000000L, mLast.startTime.toMillis(true));

        // CURRENT is resolved to the view the controller is in, WEEK from the send above.
        mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.CURRENT);
        assertEquals(ViewType.WEEK, mLast.viewType);

        Time day = new Time();
        day.set(1200000000000L);
        // A GO_TO with explicit times to view type 6 moves the controller's time to 1200000000000
        // and keeps WEEK as the previous view.
        mController.sendEvent(this, EventType.GO_TO, day, day, -1, 6);
        assertEquals(1200000000000L, mController.getTime());
        assertEquals(ViewType.WEEK, mController.getPreviousViewType());

        // A tapped grid day (-1) opens the day summary (EDIT), which is not a view of its own.
        mController.sendEvent(this, EventType.GO_TO, day, day, -1, -1, 5L, null, null);
        // Delivered as EDIT while the controller's view type stays 6.
        assertEquals(ViewType.EDIT, mLast.viewType);
        assertEquals(6, mController.getViewType());
    }
}
