/*
 * Checks that PlanetToolBar reports clicks through its ItemListener. A plain button gives its own
 * id. A button with a menu added by addButtonMenu instead opens a dialog fragment tagged
 * toolbarMenu, and a row picked there gives the id at that row's index.
 */
package com.android.calendar.toolbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.ListView;

import com.android.calendar.planet.BitmapLoader;
import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanetToolBarTest {

    @Test
    public void reportsButtonAndDropDownChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BitmapLoader.init(activity); // MenuDialog sizes itself by its first icon
        final List<Integer> got = new ArrayList<Integer>();
        PlanetToolBar bar = new PlanetToolBar(activity, null);
        activity.setContentView(bar);
        // The three arrays are matched by index, one entry per button: label, icon and id, so the
        // buttons are edit_entry and copy.
        bar.setButtons(new int[] {-1, R.string.dialog_yes}, new int[] {R.drawable.ico_file, R.drawable.ico_file},
                new int[] {R.id.edit_entry, R.id.copy});
        bar.setItemListener(new PlanetToolBar.ItemListener() {
            @Override
            public void itemClicked(int id) {
                got.add(id);
            }
        }, activity.getFragmentManager());
        bar.addButtonMenu(R.id.copy, new int[] {R.string.dialog_yes, R.string.dialog_no},
                new int[] {R.drawable.ico_file, R.drawable.ico_folder}, new int[] {R.id.cut, R.id.button2});

        bar.getButton(R.id.edit_entry).performClick();
        bar.getButton(R.id.copy).performClick();
        // The menu dialog is shown through a fragment transaction that runs on the main looper, so
        // the looper must go idle before the fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("toolbarMenu");
        ListView items = (ListView) menu.getDialog().findViewById(R.id.items);
        // Position 1 is the second row, whose id is R.id.button2; the click on copy itself adds
        // nothing to the list.
        items.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(R.id.edit_entry, R.id.button2), got);
    }
}
