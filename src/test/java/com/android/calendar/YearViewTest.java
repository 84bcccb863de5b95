package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pripla.gemagenda.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.CalendarProviderStandIn;

/** The classic year view on the calendar stand-in: event days marked, a tapped month opened. */
@RunWith(RobolectricTestRunner.class)
public class YearViewTest {
    private static final String TZ = "Europe/Berlin";
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefault);
    }

    @Test
    public void marksEventDaysAndTapOnAMonthGoesToItsMonthView() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(TZ));
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = a.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        long cal = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Events.CALENDAR_ID, cal);
        v.put(Events.TITLE, "Meeting");
        v.put(Events.DTSTART, millis("20240305T100000", TZ));
        v.put(Events.DTEND, millis("20240305T110000", TZ));
        v.put(Events.EVENT_TIMEZONE, TZ);
        cr.insert(Events.CONTENT_URI, v);

        final EventLoader loader = new EventLoader(a);
        loader.startBackgroundThread();
        final CalendarController controller = CalendarController.getInstance(a);
        final ArrayList<CalendarController.EventInfo> goTos = new ArrayList<>();
        controller.registerEventHandler(0, new CalendarController.EventHandler() {
            public long getSupportedEventTypes() {
                return 32L;
            }

            public void handleEvent(CalendarController.EventInfo e) {
                goTos.add(e);
            }

            public void eventsChanged() {
            }
        });
        final long time = millis("20240610T090000", TZ);
        final ViewSwitcher switcher = new ViewSwitcher(a);
        switcher.setFactory(() -> new YearView(a, time, controller, switcher, loader, TZ, null));
        a.setContentView(switcher);
        YearView year = (YearView) switcher.getCurrentView();
        final SimpleMonthView march = (SimpleMonthView) year.findViewById(12);
        await(() -> march.mEventDays != null);
        assertTrue(march.mEventDays[4]);
        assertFalse(march.mEventDays[5]);

        int[] at = new int[2];
        march.getLocationOnScreen(at);
        float x = at[0] + march.getWidth() / 2f, y = at[1] + march.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        year.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, goTos.size());
        assertEquals(4, goTos.get(0).viewType);
        assertEquals(2024, goTos.get(0).startTime.year);
        assertEquals(2, goTos.get(0).startTime.month);
        assertEquals(1, goTos.get(0).startTime.monthDay);

        // Next year: the same month views show 2025, where March has no events.
        year.findViewById(R.id.right).performClick();
        assertEquals("2025", ((TextView) year.findViewById(R.id.year)).getText().toString());
        await(() -> march.mEventDays != null);
        for (boolean day : march.mEventDays) {
            assertFalse(day);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static long millis(String when, String tz) {
        Time t = new Time(tz);
        t.parse(when);
        return t.toMillis(true);
    }
}
