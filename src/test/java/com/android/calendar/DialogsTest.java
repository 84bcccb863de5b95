package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** QuestionDialog, the date wheel through NewDatePickerDialog, and FileExplorerDialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private final List<String> got = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        qd.getDialog().findViewById(R.id.button2).performClick();
        idle();
        assertEquals("[button2, dismissed]", got.toString());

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
        for (int k : keys) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        idle();
        assertEquals("[2023-2-1]", got.toString());
        assertFalse(d.isAdded());
    }

    @Test
    public void fileDialogListsEntersFolderAndReportsFile() throws Exception {
        File top = new File(Environment.getExternalStorageDirectory(), "cals");
        assertTrue(new File(top, "sub").mkdirs());
        assertTrue(new File(top, "b.txt").createNewFile());
        final File ics = new File(top, "sub/a.ics");
        assertTrue(ics.createNewFile());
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
        assertEquals("[.., sub, b.txt]", names(list));
        click(list, "sub");
        click(list, "a.ics");
        idle();
        assertEquals("[" + ics.getPath() + "]", got.toString());
        assertFalse(fd.isAdded());
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((MyFile) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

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
