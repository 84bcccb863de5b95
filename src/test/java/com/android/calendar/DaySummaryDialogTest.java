/*
 * Two checks of the day summary. The adapter's chip for each row keeps its event's colour: all-day
 * rows get a layer drawable whose centre layer carries the colour, and timed rows get a plain
 * GradientDrawable. Closing the dialog before its EventLoader answers leaves the fragment
 * detached, while the load still runs to its end. event builds one-hour events at a fixed start;
 * colour reads a GradientDrawable's default fill colour.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The day summary: each row's chip in its event's colour; closed before its events load. */
@RunWith(RobolectricTestRunner.class)
public class DaySummaryDialogTest {
    private static Event event(String title, int color, boolean allDay) {
        Event e = new Event();
        e.title = title;
        e.color = color;
        e.allDay = allDay;
        e.startMillis = 1709632800000L; // 5 March 2024, 10:00 UTC
        e.endMillis = e.startMillis + 3600000L;
        return e;
    }

    private static int colour(GradientDrawable d) {
        return d.getColor().getDefaultColor();
    }

    @Test
    public void eachRowsChipKeepsItsEventsColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Event> events = new ArrayList<>();
        events.add(event("Holiday", 0xffff0000, true));
        events.add(event("Trip", 0xff00ff00, true));
        events.add(event("Meeting", 0xff0000ff, false));
        events.add(event("Lunch", 0xffffff00, false));
        // The adapter renders in UTC, the zone the fixed start is given in.
        DaySummaryListAdapter a = new DaySummaryListAdapter(activity, 0, events, "UTC");
        ListView list = new ListView(activity);
        List<ImageView> chips = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            chips.add((ImageView) a.getView(i, null, list).findViewById(R.id.chip));
        }
        // The first two events are all-day, so their chip is a LayerDrawable and the colour sits
        // on its centre layer.
        for (int i = 0; i < 2; i++) {
            LayerDrawable chip = (LayerDrawable) chips.get(i).getDrawable();
            assertEquals(events.get(i).color,
                    colour((GradientDrawable) chip.findDrawableByLayerId(R.id.centre)));
        }
        // The timed events' chips are the GradientDrawable itself, filled with the event's colour.
        for (int i = 2; i < 4; i++) {
            assertEquals(events.get(i).color, colour((GradientDrawable) chips.get(i).getDrawable()));
        }
    }

    /** Close tapped before the day's events have loaded: the load ends with the dialog gone. */
    @Test
    public void closedBeforeTheEventsLoad() throws Exception {
        long cal = AppHost.installCalendar();
        Activity activity = AppHost.host();
        long now = System.currentTimeMillis();
        // One event starting now, so the summary for today has something to load.
        AppHost.addEvent(cal, "Dentist", now, now + 3600000L, false);
        EventLoader loader = new EventLoader(activity);
        loader.startBackgroundThread();
        DaySummaryDialog d = DaySummaryDialog.newInstance(now, loader, null, "UTC");
        d.show(activity.getFragmentManager(), "dySum");
        // Runs the show transaction at once, so getDialog is set before the close button is
        // clicked.
        activity.getFragmentManager().executePendingTransactions();
        d.getDialog().findViewById(R.id.close).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // The close click removed the fragment before the loader had answered.
        assertFalse(d.isAdded());
        // The loader answers in order: once this later load is done, the dialog's has been too.
        final boolean[] done = {false};
        // Waiting for this load keeps the test running until the dialog's own load has completed.
        loader.loadEventsInBackgroundNoSkip(1, new ArrayList<Event>(), 0, () -> done[0] = true, null);
        AppHost.await(() -> done[0]);
    }
}
