/*
 * Builds the to-do list adapter on one ticked and one open item and checks its row order: open
 * items, then an add row, then a separator naming how many are ticked, with the ticked items after
 * it only once shown. A listener records type clicks and tick reports in order, so each tap's
 * effect can be checked.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.android.calendar.ToDoListAdapter.ToDoItem;
import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The to-do screen's items column: open items, add row, separator and the ticked items. */
@RunWith(RobolectricTestRunner.class)
public class ToDoListAdapterTest {
    private static String rows(ToDoListAdapter a) {
        List<String> r = new ArrayList<>();
        // Joins every row's text in adapter order into one string for comparison.
        for (int i = 0; i < a.getCount(); i++) r.add(a.getItem(i).text);
        return r.toString();
    }

    @Test
    public void tickedItemsHideBehindSeparatorAndTickingReports() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ToDoItem> items = new ArrayList<>();
        // The fifth value, 10 and 11, is what getCursor looks up: getCursor(11) at the end finds
        // the open item at row 0.
        items.add(new ToDoItem(1, true, "Done", 3, 10, 0, 0));
        items.add(new ToDoItem(2, false, "Open", 3, 11, 0, 0));
        final List<String> got = new ArrayList<>();
        ToDoListAdapter a = new ToDoListAdapter(activity, 0, items, false, new ToDoListAdapter.TypeListener() {
            public void typeClick(ToDoItem item) {
                got.add("type " + item.isSeparator());
            }

            public void checked(ToDoItem item) {
                got.add(item.text + " " + item.checked);
            }
        }, 0);
        assertEquals("[Open, Add a to-do, 1 ticked: show]", rows(a));
        assertTrue(a.getItem(1).isAdd() && a.getItem(1).lid < 0);

        // The separator's image shows the ticked items; the open item's box ticks it in place.
        ListView list = new ListView(activity);
        // The separator's image reports a type click, the first entry in got; toggleTicked then
        // shows the ticked rows, and the separator's text turns from show to hide.
        a.getView(2, null, list).findViewById(R.id.imageView1).performClick();
        a.toggleTicked();
        assertEquals("[Open, Add a to-do, 1 ticked: hide, Done]", rows(a));
        // The open item's box reports through checked with checked now true, the second entry in
        // got.
        a.getView(0, null, list).findViewById(R.id.imageView1).performClick();
        assertEquals("[type true, Open true]", got.toString());
        // Row 0 holds the item built with 11.
        assertEquals(0, a.getCursor(11));
    }
}
