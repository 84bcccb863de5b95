package com.android.calendar.event;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.calendar.AppHost;
import com.android.calendar.CalendarToDoModel;
import com.android.calendar.planet.PlanetConstants;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.ToDoProviderStandIn;

/** CreateToDoDialog with its CreateToDoView, saving into the to-do stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateToDoDialogTest {
    private AppHost.HostActivity mActivity;
    private PlanetToDoHelper mHelper;
    private long mList;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ToDoProviderStandIn.class,
                PlanetConstants.TODOLIST_CONTENT_AUTHORITY);
        // The user allowed what the app asks for on its setup screen.
        AppHost.allow(Manifest.permission.WRITE_CALENDAR);
        mActivity = AppHost.host();
        mHelper = new PlanetToDoHelper(mActivity);
        // A list named "Home" that both tests save their to-dos into.
        mList = mHelper.addToDoList("Home", 1);
    }

    /**
     * Shows the dialog and idles the main looper so its dialog and views exist, then returns the
     * editor's root view.
     */
    private View show(CreateToDoDialog d) {
        d.show(mActivity.getSupportFragmentManager(), "todo");
        shadowOf(Looper.getMainLooper()).idle();
        // The root is looked up by R.id.create_event inside the dialog, and all of the test's
        // views are found under it.
        return d.getDialog().findViewById(R.id.create_event);
    }

    private boolean open() {
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag("todo") != null;
    }

    @Test
    public void typedTitleBecomesNewToDoWithReminder() throws Exception {
        StringBuffer typed = new StringBuffer("B");
        // Id -1 with a typed buffer. The title starts as "B" from the buffer, and appending "uy
        // milk" below makes "Buy milk".
        View v = show(CreateToDoDialog.newInstance(-1, mList, System.currentTimeMillis(), -1, typed));
        // The title moves out of the caller's buffer, so the next key typed starts afresh.
        assertEquals(0, typed.length());
        EditText title = (EditText) v.findViewById(R.id.todo_title);
        title.append("uy milk");
        // The alarms control is clicked before the reminder spinner and add button are used.
        // Spinner position 2 turns out as the 15 minutes checked at the end.
        v.findViewById(R.id.alarms).performClick();
        ((Spinner) v.findViewById(R.id.todo_reminder_minutes)).setSelection(2);
        v.findViewById(R.id.todo_reminder_add).performClick();
        v.findViewById(R.id.select).performClick();

        // Polls until the asynchronous save has produced exactly one row.
        await(() -> mHelper.getToDos().size() == 1);
        // A successful save also closes the dialog.
        assertFalse(open());
        PlanetToDo t = mHelper.getToDos().get(0);
        assertEquals("Buy milk", t.getTitle());
        assertEquals(mList, t.getListId());
        assertTrue(t.hasAlarms());
        assertEquals(15, mHelper.getReminders(t.getTodoId()).get(0).getMinutes());
    }

    @Test
    public void editLoadsToDoAndCancelAsksOnlyAfterAChange() throws Exception {
        CalendarToDoModel m = new CalendarToDoModel();
        m.mToDoListId = mList;
        m.mTitle = "Pay rent";
        // One reminder built from 60 and 3. The final check expects the type 3 to survive the
        // edit.
        m.mReminders.add(CalendarToDoModel.ReminderEntry.valueOf(60, 3, null));
        m.mHasAlarms = true;
        // addToDo must report success before the row is polled for.
        assertTrue(mHelper.addToDo(m, null));
        await(() -> mHelper.getToDos().size() == 1);
        long id = mHelper.getToDos().get(0).getTodoId();

        View v = show(CreateToDoDialog.newInstance(id, mList, 0, -1, null));
        EditText title = (EditText) v.findViewById(R.id.todo_title);
        await(() -> title.getText().toString().equals("Pay rent"));
        // Unchanged: Cancel closes at once.
        v.findViewById(R.id.cancel).performClick();
        assertFalse(open());

        // A new dialog instance for the second round, since the first was closed by Cancel.
        v = show(CreateToDoDialog.newInstance(id, mList, 0, -1, null));
        EditText title2 = (EditText) v.findViewById(R.id.todo_title);
        await(() -> title2.getText().toString().equals("Pay rent"));
        title2.setText("Pay the rent");
        v.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Changed: a question; "No" keeps the editor, then Save updates the row and its alarm.
        DialogFragment q = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("todoDiscard");
        q.getDialog().findViewById(R.id.button1).performClick();
        assertTrue(open());
        v.findViewById(R.id.select).performClick();
        await(() -> mHelper.getToDos().get(0).getTitle().equals("Pay the rent"));
        assertFalse(open());
        // The edit keeps exactly one reminder of type 3, so saving the title neither dropped nor
        // duplicated it.
        ArrayList<PlanetToDo.ReminderEntry> r = mHelper.getReminders(id);
        assertEquals(1, r.size());
        assertEquals(3, r.get(0).getType());
    }
}
