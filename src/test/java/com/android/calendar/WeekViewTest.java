/*
 * Builds a week view with Berlin as the default zone and checks it in two ways. The first test
 * finds the start of the current week from the app's first day of week, places a timed, an all-day
 * and an overnight event and one to-do on known days, waits until every day's list matches, then
 * ticks the to-do and reads its stored status back. The second builds a day's rows by hand to
 * check chip colours, long-press handling and which row is picked as the next to start. The rows
 * helper reads each day column's adapter items.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoContract;
import com.pripla.gemagenda.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.ToDoProviderStandIn;

/** The week view on this week of the calendar and to-do stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    private static final String TZ = "Europe/Berlin";
    @Rule
    public final TestRule mZone = AppHost.timeZone(TZ);

    @Test
    public void listsEachDaysEventsAndTicksATodo() throws Exception {
        long cal = AppHost.installCalendar();
        // Registers a provider at the to-do contract's authority, which the insert below and the
        // final query both use.
        Robolectric.setupContentProvider(ToDoProviderStandIn.class, PlanetToDoContract.CONTENT_AUTHORITY);
        final Activity a = AppHost.host();
        ContentResolver cr = a.getContentResolver();
        Calendar first = Calendar.getInstance();
        // Today's index within the week; adding 7 keeps it non-negative. For example with a
        // first-day value of 0 on a Wednesday (DAY_OF_WEEK 4): (4 - 1 - 0 + 7) % 7 = 3.
        int today = (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY - Utils.getFirstDayOfWeek(a) + 7) % 7;
        first.add(Calendar.DATE, -today);
        // Sets the week's first day to local midnight.
        first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DATE), 0, 0, 0);
        // utc0 is the same wall-clock midnight as a UTC instant: in a Berlin winter the offset is
        // +1 h, so local 00:00 (23:00 UTC the day before) moves to 00:00 UTC, where all-day events
        // are stored.
        long day0 = first.getTimeInMillis(), h = 3600000L, utc0 = day0 + TimeZone.getDefault().getOffset(day0);
        // Gym: day 1 from 07:00 to 08:00 local.
        AppHost.addEvent(cal, "Gym", day0 + 24 * h + 7 * h, day0 + 24 * h + 8 * h, false);
        // Trip: all-day from day 2's to day 4's UTC midnight; the end is exclusive, so days 2 and
        // 3 list it.
        AppHost.addEvent(cal, "Trip", utc0 + 48 * h, utc0 + 96 * h, true);
        // Party runs from 21:00 on day 3 to 01:00 on day 4, so it crosses midnight and both days
        // list it.
        AppHost.addEvent(cal, "Party", day0 + 72 * h + 21 * h, day0 + 96 * h + h, false);
        ContentValues v = new ContentValues();
        v.put("title", "Buy milk");
        // Stored with status 0; the tick at the end must change it to 4.
        v.put("status", 0);
        v.put("show_in_agenda", 1);
        long todo = ContentUris.parseId(cr.insert(PlanetToDoContract.ToDo.CONTENT_URI, v));

        EventLoader loader = new EventLoader(a);
        loader.startBackgroundThread();
        ViewSwitcher switcher = new ViewSwitcher(a);
        // The switcher's factory makes each WeekView at scale 50; the first one made is the
        // current view read below.
        switcher.setFactory(() -> new WeekView(a, day0, CalendarController.getInstance(a), switcher, loader, TZ, 50));
        a.setContentView(switcher);
        WeekView week = (WeekView) switcher.getCurrentView();
        week.setTime(System.currentTimeMillis());
        LinearLayout days = (LinearLayout) week.findViewById(R.id.week_days);
        List<List<String>> expected = new ArrayList<List<String>>();
        for (int i = 0; i < 7; i++) {
            expected.add(new ArrayList<String>());
        }
        expected.get(today).add("Todo: Buy milk");
        expected.get(1).add("Event:Gym");
        expected.get(2).add("Event:Trip");
        expected.get(3).add("Event:Trip");
        expected.get(3).add("Event:Party");
        expected.get(4).add("Event:Party");
        for (List<String> day : expected) {
            if (day.isEmpty()) {
                day.add("1"); // the empty row
            }
        }
        // The lists fill only after loading, so the comparison is awaited rather than asserted
        // once.
        await(() -> expected.equals(rows(days)));

        ListView list = (ListView) days.getChildAt(today).findViewById(R.id.week_day_events);
        // The to-do comes first in today's expected row, so it is row 0; its image is the tick
        // box.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).performClick();
        try (Cursor c = cr.query(PlanetToDoContract.ToDo.CONTENT_URI, new String[] {"status"},
                "_id=?", new String[] {Long.toString(todo)}, null)) {
            c.moveToFirst();
            // Ticking stored status 4 for this to-do.
            assertEquals(4, c.getInt(0));
        }
    }

    /** A day's rows: chips in each event's colour, a long press only that, the cursor by local time. */
    @Test
    public void rowsKeepTheirColoursTakeALongPressAndFindTheNextStart() {
        Activity a = AppHost.host();
        long now = System.currentTimeMillis();
        Calendar local = Calendar.getInstance();
        // Minute of the day on the local clock, which is Berlin under the rule.
        int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
        List<WeekViewDayEventListAdapter.WeekEvent> rows = new ArrayList<>();
        int[] colours = {0xffff0000, 0xff0000ff};
        for (int i = 0; i < 2; i++) {
            Event e = new Event();
            e.title = "Event " + i;
            e.color = colours[i];
            e.timezone = TZ;
            // For example at 10:15 (minute 615), row 0 starts at 585 and row 1 at 645.
            e.startTime = minute - 30 + 60 * i; // half an hour before now, and after
            e.startMillis = now + (60 * i - 30) * 60000L;
            e.endMillis = e.startMillis + 1800000L;
            rows.add(new WeekViewDayEventListAdapter.WeekEvent(e));
        }
        final List<String> clicks = new ArrayList<>();
        ListView list = new ListView(a);
        WeekViewDayEventListAdapter adapter = new WeekViewDayEventListAdapter(a, 0, rows, TZ, 50,
                new WeekViewDayEventListAdapter.clickListener() {
                    public void clicked(AdapterView<?> parent, int position, View clickedView) {
                        clicks.add("click " + position);
                    }

                    public void longClicked(AdapterView<?> parent, int position, View clickedView) {
                        clicks.add("long " + position);
                    }

                    public void toDoClicked(PlanetToDo todo) {
                    }
                }, list, null, 0, 0);
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        for (int i = 0; i < 2; i++) {
            ImageView chip = (ImageView) (i == 0 ? first : second).findViewById(R.id.chip);
            // Each chip's GradientDrawable carries its own event's colour: red for row 0, blue for
            // row 1.
            assertEquals(colours[i], ((GradientDrawable) chip.getDrawable()).getColor().getDefaultColor());
        }

        a.setContentView(second);
        long down = SystemClock.uptimeMillis();
        // The touch at (5, 5) falls inside the row, in the row's own coordinates.
        second.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper past the long-press timeout lets the long press fire before
        // the up arrives.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        second.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs anything the up posted; a click would appear in clicks here too, so the check shows
        // only the long press was reported.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[long 1]", clicks.toString());

        // By Berlin's clock the next row to start is the second.
        assertEquals(1, adapter.setEventSelected(-1, true));
    }

    /**
     * A day whose list has no adapter yet gives an empty list; every expected day holds at least
     * one row, so such a day keeps the await from matching early.
     */
    private static List<List<String>> rows(LinearLayout days) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < 7; i++) {
            ListAdapter adapter = ((ListView) days.getChildAt(i).findViewById(R.id.week_day_events)).getAdapter();
            List<String> day = new ArrayList<String>();
            for (int j = 0; adapter != null && j < adapter.getCount(); j++) {
                day.add(adapter.getItem(j).toString());
            }
            rows.add(day);
        }
        return rows;
    }
}
