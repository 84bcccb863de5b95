package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The year planner as the app shows it: its header and rows, taps and drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class YearViewPsionTest {

    /** The planner shown in the app, after the setup is accepted. */
    private static YearViewPsion open() {
        AllInOneActivity a = AppHost.launch().get();
        // The setup is accepted first, so the menu item reaches the planner.
        AppHost.acceptSetup(a);
        a.itemClicked(R.id.yp_year);
        AppHost.settle(a);
        // The main pane holds a YearFragment, which hands out the planner.
        return (YearViewPsion) ((YearFragment) a.getFragmentManager()
                .findFragmentById(R.id.main_pane)).view();
    }

    /** The rectangles v clips with while it draws itself once. */
    static List<Rect> clips(View v) {
        final List<Rect> clips = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipRect(Rect r) {
                // A copy, since the caller may reuse r after the call.
                clips.add(new Rect(r));
                return super.clipRect(r);
            }
        });
        return clips;
    }

    /** A year step from a time in June shows the new year from its January on. */
    @Test
    public void adjustYearShowsTheNextYearFromJanuary() {
        AppHost.installDevice();
        YearViewPsion v = open();
        // Noon on 15 June in the device's zone.
        long june = AppHost.millis("20240615T120000", java.util.TimeZone.getDefault().getID());
        v.setYear(june);
        // Both the shown year and the time are in June 2024 before the step.
        v.setTime(june);
        v.adjustYear(1);
        assertEquals("Year 2025", ((TextView) v.findViewById(R.id.header)).getText().toString());
        // 1 January 2025 is a Wednesday: column 3 of a week starting on Sunday.
        assertEquals(3, v.yearGrid.monthFirst[0]);
        assertEquals(31, v.yearGrid.monthDays[0]);
        // 2025 is not a leap year.
        assertEquals(28, v.yearGrid.monthDays[1]);
    }

    /** A tap after February's last day leaves the cursor and the date where they were. */
    @Test
    public void aTapOnAFillerCellMovesNothing() {
        AppHost.installDevice();
        YearViewPsion v = open();
        YearViewPsionGrid g = v.yearGrid;
        CalendarController controller = CalendarController.getInstance(v.getContext());
        int x = g.cursorX, y = g.cursorY;
        long time = controller.getTime();
        // The first column after February's last day; a February starting in column 6 with 28 days
        // gives column 34.
        int col = g.monthFirst[1] + g.monthDays[1];
        // The centre of that cell, in the second row of the grid, which is February's.
        float tx = g.gridX + col * g.cellWidth + g.cellWidth / 2f;
        float ty = g.gridY + g.cellHeight + g.cellHeight / 2f;
        long now = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tx, ty, 0));
        // Up 50 ms after down, a tap rather than a long press.
        g.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tx, ty, 0));
        assertEquals(x, g.cursorX);
        assertEquals(y, g.cursorY);
        assertEquals(time, controller.getTime());
    }

    /** Zoomed in, the cells list their events; the cursor and borders are then clipped to the grid. */
    @Test
    public void bordersAreDrawnOverTheWholeGridWhenEventsAreListed() throws Exception {
        long cal = AppHost.installDevice();
        long now = System.currentTimeMillis();
        AppHost.addEvent(cal, "Dentist", now, now + 3600000L, false);
        YearViewPsion v = open();
        // Zooms in, so the cells list their events.
        v.giveSeek(50);
        // Clips: month names, weekday header, the grid, one per listed cell, the footer, the grid.
        AppHost.await(() -> clips(v.yearGrid).size() > 4);
        List<Rect> clips = clips(v.yearGrid);
        // The third clip is the grid's; the last one, for the cursor and borders, must be the same
        // rectangle.
        assertEquals(clips.get(2), clips.get(clips.size() - 1));
    }
}
