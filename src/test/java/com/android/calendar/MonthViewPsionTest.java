package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.calendar.event.CreateEventDialog;
import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The month view as the app shows it: its grid of weeks and the agenda beside it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class MonthViewPsionTest {
    private static final long HOUR = 3600000L;

    /** The month view shown in the app, after the setup is accepted. */
    private static MonthViewPsion open(AllInOneActivity a) {
        AppHost.acceptSetup(a);
        a.itemClicked(R.id.yp_month);
        AppHost.settle(a);
        return (MonthViewPsion) ((MonthFragment) a.getFragmentManager()
                .findFragmentById(R.id.main_pane)).view();
    }

    /**
     * A full key press, down then up, followed by a settle.
     */
    private static void press(AllInOneActivity a, int key) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        AppHost.settle(a);
    }

    /**
     * In a month whose 1st is the first day of the week, today's square is today; Options ->
     * Delete takes the agenda's highlighted row, and no row once the grid has the keys.
     */
    @Test
    public void todaysSquareAndDeleteOnTheAgenda() throws Exception {
        long cal = AppHost.installDevice();
        Calendar today = Calendar.getInstance();
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK minus SUNDAY is 0 for Sunday through 6 for Saturday, so weeks start on the
        // weekday of the 1st and the 1st sits in the first column.
        Utils.setSharedPreference(RuntimeEnvironment.getApplication(),
                GeneralPreferences.KEY_WEEK_START_DAY, first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        Utils.setSharedPreference(RuntimeEnvironment.getApplication(),
                GeneralPreferences.KEY_MONTH_AGENDA, true);
        // 00:30 plus one hour stays inside today's local date.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 30);
        AppHost.addEvent(cal, "Breakfast", today.getTimeInMillis(), today.getTimeInMillis() + HOUR, false);
        AllInOneActivity a = AppHost.launch().get();
        MonthViewPsion v = open(a);
        MonthViewPsionGrid grid = v.monthGrid;
        Calendar square = (Calendar) grid.firstDay.clone();
        // The week is one-based and the day is a zero-based offset: week 2, day 3 is 10 days after
        // firstDay.
        square.add(Calendar.DATE, (grid.todayWeek - 1) * 7 + grid.todayDay);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), square.get(Calendar.DAY_OF_YEAR));

        // Events load in the background, so the test waits until the agenda lists the event.
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Breakfast"));
        press(a, KeyEvent.KEYCODE_TAB); // the agenda takes the keys and highlights Breakfast
        press(a, KeyEvent.KEYCODE_TAB); // the grid takes them back
        a.itemClicked(R.id.delete);
        AppHost.settle(a);
        // With the grid holding the keys, Delete opens nothing.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dySum"));
        press(a, KeyEvent.KEYCODE_TAB);
        a.itemClicked(R.id.delete);
        AppHost.settle(a);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dySum") instanceof CreateEventDialog);
    }

    /** With the month agenda on, Tab highlights today's event and the toolbar's Edit opens it. */
    @Test
    public void toolbarEditOpensTheHighlightedAgendaRow() throws Exception {
        long cal = AppHost.installDevice();
        Utils.setSharedPreference(RuntimeEnvironment.getApplication(),
                GeneralPreferences.KEY_MONTH_AGENDA, true);
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        AppHost.addEvent(cal, "Team lunch", noon.getTimeInMillis(), noon.getTimeInMillis() + HOUR, false);
        AllInOneActivity a = AppHost.launch().get();
        open(a);
        AppHost.await(() -> AppHost.describe(a.findViewById(R.id.main_pane)).contains("Team lunch"));
        press(a, KeyEvent.KEYCODE_TAB);
        a.itemClicked(R.id.edit_entry);
        AppHost.settle(a);
        CreateEventDialog d = (CreateEventDialog) a.getSupportFragmentManager().findFragmentByTag("dySum");
        // The title is filled in after the dialog opens, so the test waits for it.
        AppHost.await(() -> "Team lunch".equals(
                ((TextView) d.getView().findViewById(R.id.title)).getText().toString()));
    }

    /**
     * Each month's events on its own squares, when the view moves on before the last month's
     * loads are in; the cursor and borders clipped to the whole grid after cells have listed
     * their events.
     */
    @Test
    public void aMonthsEventsLandOnItsOwnSquares() throws Exception {
        long cal = AppHost.installDevice();
        String tz = TimeZone.getDefault().getID();
        // Both in the first row, column 5, of their month (weeks from Sunday).
        AppHost.addEvent(cal, "Meeting", AppHost.millis("20240301T100000", tz),
                AppHost.millis("20240301T110000", tz), false);
        AppHost.addEvent(cal, "Dinner", AppHost.millis("20240405T190000", tz),
                AppHost.millis("20240405T200000", tz), false);
        AllInOneActivity a = AppHost.launch().get();
        MonthViewPsion v = open(a);
        MonthViewPsionGrid grid = v.monthGrid;
        // The second setMonth follows without a settle, so March's loads are still pending;
        // "Meeting" must not land on April's square.
        v.setMonth(AppHost.millis("20240301T120000", tz));
        v.setMonth(AppHost.millis("20240401T120000", tz));
        AppHost.settle(a);
        List<String> titles = new ArrayList<>();
        for (MonthViewPsionGrid.SmallEvent e : grid.getEvents(AppHost.millis("20240405T120000", tz))) {
            titles.add(e.getTitle());
        }
        assertEquals("[Dinner]", titles.toString());

        // Clips: the weekday header, the grid, one per cell listing events, the grid again.
        List<Rect> clips = YearViewPsionTest.clips(grid);
        // More than three clips means at least one cell listed events.
        assertTrue(clips.size() > 3);
        // The last clip must match the grid's clip at index 1.
        assertEquals(clips.get(1), clips.get(clips.size() - 1));
    }
}
