/*
 * Drives CalendarSettingsActivity through its preference pages. The fragment in
 * android.R.id.content is taken as the current page, and click picks a preference row by its key.
 * Holiday loads are awaited until the page's hLoader field is null. The tests check the stored
 * first weekday, the holidays listed and saved for a country, that Escape leaves the holiday page
 * without saving, and where an unchecked country goes in the list.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The settings page and the holiday page it opens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsActivityTest {
    private CalendarSettingsActivity activity;

    @Before
    public void setUp() {
        // setup() creates, starts and resumes the activity, so GeneralPreferences is already the
        // page when each test begins.
        activity = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
    }

    @Test
    public void aChosenFirstDayOfWeekIsStoredAsTheIntUtilsReads() {
        click(GeneralPreferences.KEY_WEEK_START_DAY);
        // Entries: locale default, Saturday, Sunday, Monday.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 is Monday in the order noted above; Utils.getFirstDayOfWeek reads it back as
        // 1.
        list.getListView().performItemClick(null, 3, 3);
        list.dismiss(); // the dismiss the list posts to its window
        // Runs what the click and the dismiss posted, so the choice is stored before it is read.
        idle();

        assertEquals(1, Utils.getFirstDayOfWeek(activity));
    }

    @Test
    public void holidayPageListsACountrysHolidaysAndSaveStoresThem() throws InterruptedException {
        openHolidays();
        ListView countries = (ListView) page().getView().findViewById(R.id.list1);
        // Rows are matched by their rendered text; clicking Germany's row starts a holiday load,
        // which the next line waits for.
        int germany = find(countries.getAdapter(), R.id.text, "Germany");
        countries.performItemClick(null, germany, 0);
        waitForHolidays();
        ListView dates = (ListView) page().getView().findViewById(R.id.list2);

        // The first row should be New Year's Day of the current year, dated at local midnight, as
        // a cleared Calendar set to 1 January gives it; for 2024 that is 1 January 2024 00:00 in
        // the default zone.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar newYear = Calendar.getInstance();
        newYear.clear();
        newYear.set(year, Calendar.JANUARY, 1);
        HolidayLoader.Data first = (HolidayLoader.Data) dates.getAdapter().getItem(0);
        assertEquals("DEU New Year " + newYear.getTimeInMillis(),
                first.country + " " + first.desc + " " + first.date);
        assertEquals(9, dates.getAdapter().getCount()); // Germany's nationwide holidays

        ((CompoundButton) page().getView().findViewById(R.id.showHolidays)).setChecked(true);
        // Save stores the checked countries and the switch; the page is then back to
        // GeneralPreferences, as the last assertion checks.
        page().getView().findViewById(R.id.save).performClick();
        idle();
        assertEquals("DEU", Utils.getHolidayCountries(activity));
        assertTrue(Utils.getIncludeHolidays(activity));
        assertTrue(page() instanceof GeneralPreferences);
    }

    @Test
    public void escapeClosesTheHolidayPageWithoutSaving() throws InterruptedException {
        openHolidays();
        ((CompoundButton) page().getView().findViewById(R.id.showHolidays)).setChecked(true);
        // Down and up are both dispatched, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        idle();

        assertTrue(page() instanceof GeneralPreferences);
        // The switch was turned on, but without Save nothing was stored.
        assertFalse(Utils.getIncludeHolidays(activity));
    }

    /** A country unchecked again that sorts after every unchecked one goes to the list's end. */
    @Test
    public void anUncheckedCountryLeavesTheCheckedBlock() throws InterruptedException {
        openHolidays();
        ListView countries = (ListView) page().getView().findViewById(R.id.list1);
        // The first click checks United States and the second unchecks it; each click's load is
        // awaited before the next.
        for (int i = 0; i < 2; i++) {
            countries.performItemClick(null, find(countries.getAdapter(), R.id.text, "United States"), 0);
            waitForHolidays();
        }
        // The expected position is count - 1, the last row.
        assertEquals(countries.getAdapter().getCount() - 1,
                find(countries.getAdapter(), R.id.text, "United States"));
    }

    private void openHolidays() throws InterruptedException {
        click(GeneralPreferences.KEY_HOLIDAYS);
        idle();
        assertTrue(page() instanceof HolidayPreferences);
        waitForHolidays(); // of the saved countries: none
    }

    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the page's preference with this key, as a tap on its row does. */
    private void click(String key) {
        // The rows come from the screen's root adapter; onItemClick with a row's position runs
        // that preference's click. Every row whose key matches is clicked.
        PreferenceScreen screen = ((GeneralPreferences) page()).getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
    }

    /** Position of the row whose text view shows text. */
    private int find(ListAdapter rows, int id, String text) {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is rendered with getView to read its text; indexOf then gives the first
            // match, or -1 when none shows text.
            seen.add(((TextView) rows.getView(i, null, null).findViewById(id)).getText().toString());
        }
        return seen.indexOf(text);
    }

    /** Until the holiday page's HolidayLoader has given its holidays. */
    private void waitForHolidays() throws InterruptedException {
        // await idles the main looper and sleeps 10 ms between checks, and fails after 1000 tries.
        await(() -> ((HolidayPreferences) page()).hLoader == null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
