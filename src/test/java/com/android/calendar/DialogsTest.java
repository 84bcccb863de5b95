/*
 * Drives the app's dialog fragments inside Robolectric activities and checks what each one reports
 * back. It covers the listener calls of a question dialog, the date a wheel picker sets from arrow
 * keys and Enter, the file a file browser returns, and the rows that list dialogs report after
 * their host is rebuilt. Each test shows a dialog through a FragmentManager and runs the main
 * looper with idle() so the show has happened. It then acts on the dialog's views or keys, idles
 * again, and reads the strings the listeners appended to got or to the host's chosen list.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * QuestionDialog, the date wheel through NewDatePickerDialog, FileExplorerDialog, LayoutDialog and
 * the list dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * A plain Activity that setUp builds and takes through setup(); it hosts the dialogs that need
     * no particular activity.
     */
    private Activity activity;
    /**
     * Listener calls in arrival order. JUnit makes a fresh test instance for each test method, so
     * this list starts empty in every test, and the asserts compare its toString, such as
     * [button2, dismissed].
     */
    private final List<String> got = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, so fragment transactions, dismissals and posted
     * callbacks have happened before the next line looks at them.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records which button the question dialog reported, naming only button2, and then the
     * dismissal, so a test can check both calls and their order.
     */
    private final QuestionDialog.Listener questionListener = new QuestionDialog.Listener() {
        @Override
        public boolean button(int id) {
            got.add(id == R.id.button2 ? "button2" : "other");
            return true;
        }

        @Override
        public void dismissed() {
            got.add("dismissed");
        }
    };

    @Test
    public void questionReportsButtonThenDismissed_noCancelIgnoresBack() {
        QuestionDialog qd = QuestionDialog.newInstance("Delete", "Delete list?", questionListener);
        qd.show(activity.getFragmentManager(), "q");
        idle();
        // Clicking button2 must give the button call first and the dismissed call after it.
        qd.getDialog().findViewById(R.id.button2).performClick();
        idle();
        assertEquals("[button2, dismissed]", got.toString());

        // The no-cancel info variant is expected to hide button1 and to stay open when Back is
        // pressed.
        QuestionDialog info = QuestionDialog.newInfoInstanceNoCancel("", "Stop", questionListener);
        info.show(activity.getFragmentManager(), "i");
        idle();
        assertEquals(View.GONE, info.getDialog().findViewById(R.id.button1).getVisibility());
        info.getDialog().onBackPressed();
        idle();
        assertTrue(info.getDialog().isShowing());
    }

    @Test
    public void wheelKeysChangeDateAndEnterReportsOnce() {
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.JANUARY, 31, 12, 0);
        NewDatePickerDialog d = NewDatePickerDialog.newInstance(start.getTimeInMillis(),
                new NewDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(NewDatePickerDialog ndpd, int year, int month, int day) {
                        got.add(year + "-" + month + "-" + day);
                    }
                });
        d.show(activity.getFragmentManager(), "d");
        idle();
        Dialog dialog = d.getDialog();
        // Day +1 carries into February; then the month column: +1 to March, and the year column -1.
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER};
        // Each key is sent as a down event followed by an up event, as a real key press arrives.
        for (int k : keys) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        idle();
        // The listener must have run once, for 1 March 2023. The month reads 2 because it counts
        // from 0, as Calendar.JANUARY does, and Enter must also have removed the dialog.
        assertEquals("[2023-2-1]", got.toString());
        assertFalse(d.isAdded());
    }

    @Test
    public void fileDialogListsEntersFolderAndReportsFile() throws Exception {
        // Builds cals/sub/a.ics and cals/b.txt under the external storage directory. Each
        // assertTrue fails the test if a folder or file could not be made, which includes the case
        // where it already exists.
        File top = new File(Environment.getExternalStorageDirectory(), "cals");
        assertTrue(new File(top, "sub").mkdirs());
        assertTrue(new File(top, "b.txt").createNewFile());
        final File ics = new File(top, "sub/a.ics");
        assertTrue(ics.createNewFile());
        // The dialog is opened with null for its first two arguments, and click then needs a cals
        // entry in that first listing.
        FileExplorerDialog fd = FileExplorerDialog.newInstance(null, null, new FileExplorerDialog.Listener() {
            @Override
            public void itemSelected(File f) {
                got.add(f.getPath());
            }

            @Override
            public void buttonClicked(int id) {
                got.add("button");
            }
        });
        fd.show(activity.getFragmentManager(), "f");
        idle();
        ListView list = (ListView) fd.getDialog().findViewById(R.id.files);
        click(list, "cals");
        // Inside cals the list is expected to show the .. entry, then the folder sub, then the
        // file b.txt, even though b sorts before s.
        assertEquals("[.., sub, b.txt]", names(list));
        click(list, "sub");
        // Tapping a file inside sub must report its full path once and close the dialog.
        click(list, "a.ics");
        idle();
        assertEquals("[" + ics.getPath() + "]", got.toString());
        assertFalse(fd.isAdded());
    }

    /** A LayoutDialog the system recreates (a rotation) shows again and Escape still closes it. */
    @Test
    public void layoutDialogComesBackAfterARecreate() {
        // Runs the app's host activity through an ActivityController, so that recreate() can
        // destroy it and build a new instance the way a rotation does.
        ActivityController<AppHost.HostActivity> c =
                Robolectric.buildActivity(AppHost.HostActivity.class).setup();
        LayoutDialog.newInstance(R.layout.copy_event_dialog, null, R.id.discard, R.id.proceed)
                .show(c.get().getFragmentManager(), "lay");
        idle();
        c.recreate();
        idle();
        // After recreate, c.get() returns the new activity, so the dialog is looked up by its tag
        // in the new fragment manager.
        LayoutDialog d = (LayoutDialog) c.get().getFragmentManager().findFragmentByTag("lay");
        assertTrue(d.getDialog().isShowing());
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        idle();
        assertFalse(d.isAdded());
    }

    /** The activity the list dialogs report to. */
    public static class ListHost extends Activity implements ListDialog.Listener, ListAndEditDialog.Listener {
        /**
         * Text of every row the list dialogs report, in order.
         */
        final List<String> chosen = new ArrayList<String>();

        @Override
        public void itemSelected(int item, Object selectedItem) {
            chosen.add(selectedItem.toString());
        }

        @Override
        public void editItemSelected(int position, Object item) {
            chosen.add(item.toString());
        }
    }

    /**
     * The list dialogs come back in a host the system restores after it ended the process (the
     * saved state went through a parcel); a typed entry keeps its capitals.
     */
    @Test
    public void listDialogsComeBackAfterTheProcessEnds() {
        ActivityController<ListHost> c = Robolectric.buildActivity(ListHost.class).setup();
        ListDialog.newInstance("Day", new Object[] {"Show week", "Show day"}, c.get(), -1)
                .show(c.get().getFragmentManager(), "list");
        ListAndEditAdapter.ThreeString[] items = {new ListAndEditAdapter.ThreeString("1", "Paris", "FR", null)};
        ListAndEditDialog.newInstance("Place", "Type a place", "", items, c.get(), -1, true)
                .show(c.get().getFragmentManager(), "edit");
        idle();
        // Saves state after pause and stop, destroys the activity, then writes the bundle to a
        // Parcel and reads it back from position 0. Only state that survives parceling reaches the
        // new ListHost.
        Bundle saved = new Bundle();
        c.pause().stop().saveInstanceState(saved);
        c.destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ListHost h = Robolectric.buildActivity(ListHost.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        idle();
        // The asserts read h.chosen, so the restored dialogs must report to the new activity, not
        // to the destroyed one that was passed to newInstance. Position 1 in the plain list is
        // Show day.
        Dialog list = ((ListDialog) h.getFragmentManager().findFragmentByTag("list")).getDialog();
        ((ListView) list.findViewById(R.id.strings)).performItemClick(null, 1, 1);
        Dialog edit = ((ListAndEditDialog) h.getFragmentManager().findFragmentByTag("edit")).getDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("McDonald");
        // With McDonald typed, the adapter's last row is tapped. The entry it reports must print
        // as null/McDonald/--/null, with its capitals intact.
        ListView rows = (ListView) edit.findViewById(R.id.strings);
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        idle();
        assertEquals("[Show day, null/McDonald/--/null]", h.chosen.toString());
    }

    /** A tapped sound the device can't play is still the one Select reports, with its row id. */
    @Test
    public void cursorDialogReportsTheTappedRow() {
        // One sound row whose columns 0, 1 and 2 are title, uri and _id; the 0, 1, 2 passed to
        // newInstance line up with them.
        MatrixCursor sounds = new MatrixCursor(new String[] {"title", "uri", "_id"});
        sounds.addRow(new Object[] {"Bell", "content://media/internal/audio/media", 7});
        ListCursorDialog d = ListCursorDialog.newInstance("Sound", sounds,
                (item, uri) -> got.add(item + " " + uri), null, 0, 1, 2, null, null);
        d.show(activity.getFragmentManager(), "sound");
        idle();
        ListView list = (ListView) d.getDialog().findViewById(R.id.strings);
        // The tap passes a real row view taken from the adapter. Select must then report position
        // 0 and the uri column with the row id 7 appended as a path segment.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        d.getDialog().findViewById(R.id.select).performClick();
        assertEquals("[0 content://media/internal/audio/media/7]", got.toString());
    }

    /**
     * Names of all adapter entries in order, read through MyFile.getName, as one list string for
     * asserts and error text.
     */
    private static String names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((MyFile) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    /**
     * Taps the first entry with the given name, using its position as the row id as well. If no
     * entry matches, it fails with the current listing.
     */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MyFile) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed in " + names(list));
    }
}
