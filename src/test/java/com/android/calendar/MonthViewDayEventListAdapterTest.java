/*
 * Builds the month view's agenda adapter over two one-hour events, one that started three hours
 * ago and one starting three hours ahead. It checks the row views the adapter returns: each row's
 * chip drawable keeps its event's colour, and only the past row's icon is dimmed.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The month view's agenda rows: event chips and icons. */
@RunWith(RobolectricTestRunner.class)
public class MonthViewDayEventListAdapterTest {
    private static final long HOUR = 3600000L;

    /**
     * A one-hour UTC event with an alarm, wrapped in a MonthEvent with 0 as its second argument.
     */
    private static MonthViewDayEventListAdapter.MonthEvent row(String title, int colour, long start) {
        Event e = new Event();
        e.title = title;
        e.color = colour;
        e.hasAlarm = true;
        e.timezone = "UTC";
        e.startMillis = start;
        e.endMillis = start + HOUR;
        return new MonthViewDayEventListAdapter.MonthEvent(e, 0);
    }

    /**
     * Reads the chip's solid colour from the GradientDrawable set on its ImageView; the cast
     * throws ClassCastException if the chip holds any other drawable.
     */
    private static int chipColour(View row) {
        return ((GradientDrawable) ((ImageView) row.findViewById(R.id.chip)).getDrawable())
                .getColor().getDefaultColor();
    }

    /** Each chip keeps its event's colour; a past event's icon takes the past text colour's alpha. */
    @Test
    public void chipsKeepTheirColoursAndPastIconsAreHalfSeen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        List<MonthViewDayEventListAdapter.MonthEvent> rows = new ArrayList<>();
        rows.add(row("Breakfast", 0xffff0000, now - 3 * HOUR));
        rows.add(row("Dinner", 0xff0000ff, now + 3 * HOUR));
        ListView list = new ListView(activity);
        MonthViewDayEventListAdapter a = new MonthViewDayEventListAdapter(activity, 0, rows,
                "UTC", 50, null, null);
        // Breakfast ended two hours before now, and Dinner starts three hours after it.
        View past = a.getView(0, null, list);
        View next = a.getView(1, null, list);
        assertEquals(0xffff0000, chipColour(past));
        assertEquals(0xff0000ff, chipColour(next));
        // The light theme's past text colour is #801a1a1a.
        assertEquals(0x80, ((ImageView) past.findViewById(R.id.icon)).getImageAlpha());
        // 0x80 is 128 of 255, about half, while the coming event keeps full opacity at 255.
        assertEquals(255, ((ImageView) next.findViewById(R.id.icon)).getImageAlpha());
    }
}
