/*
 * Exercises the to-do data path against a content provider registered in setUp. Lists and to-dos
 * are written through PlanetToDoHelper, then read back by that helper and by PlanetToDoLoader2 on
 * its background thread. CopyToDoHelper copies or moves them. The tests wait with await until the
 * counts settle before asserting. A provider subclass that records the cursors it hands out checks
 * that the helper's reads close each one.
 */
package com.android.calendar.planet;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.calendar.AppHost;
import com.android.calendar.CalendarToDoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.ToDoProviderStandIn;

/** The to-do data through PlanetToDoHelper, PlanetToDoLoader2 and CopyToDoHelper on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanetToDoHelperTest {
    /**
     * One day in ms, used to put due dates a day ahead of now.
     */
    private static final long DAY = 86400000L;
    private AppHost.HostActivity mActivity;
    private PlanetToDoHelper mHelper;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ToDoProviderStandIn.class,
                PlanetToDoContract.CONTENT_AUTHORITY);
        mActivity = AppHost.host();
        mHelper = new PlanetToDoHelper(mActivity);
    }

    /**
     * Counts one list's to-dos by scanning every to-do from getToDos; serves as the await
     * condition, since writes show up later.
     */
    private int count(long listId) {
        int n = 0;
        for (PlanetToDo t : mHelper.getToDos()) {
            if (t.getListId() == listId) n++;
        }
        return n;
    }

    /**
     * Builds a dated to-do due a day from now, with mHasAlarms set only when reminders are passed;
     * callers wait with await before counting it.
     */
    private void addToDo(long listId, String title, CalendarToDoModel.ReminderEntry... reminders) {
        CalendarToDoModel m = new CalendarToDoModel();
        m.mToDoListId = listId;
        m.mTitle = title;
        m.mDated = true;
        m.mDueDate = System.currentTimeMillis() + DAY;
        m.mHasAlarms = reminders.length > 0;
        for (CalendarToDoModel.ReminderEntry r : reminders) m.mReminders.add(r);
        assertTrue(mHelper.addToDo(m, null));
    }

    @Test
    public void addReadBackAndComplete() throws Exception {
        long list = mHelper.addToDoList("Home", 1);
        assertEquals(list, mHelper.getIDForToDoList("Home"));
        addToDo(list, "Buy milk", CalendarToDoModel.ReminderEntry.valueOf(10, 0, null),
                CalendarToDoModel.ReminderEntry.valueOf(60, 3, "x"));
        addToDo(list, "Call Bob");
        // Both to-dos must be readable before the loader runs, or it could return fewer than two.
        await(() -> count(list) == 2);

        // The views' loader reads the uncompleted to-dos with the reminders of those with alarms.
        PlanetToDoLoader2 loader = new PlanetToDoLoader2(mActivity);
        loader.startBackgroundThread();
        ArrayList<PlanetToDo> loaded = new ArrayList<PlanetToDo>();
        // A one-element array lets the callback lambda set a flag that the test thread polls.
        boolean[] called = new boolean[1];
        loader.loadToDosInBackgroundNoSkip(loaded, () -> called[0] = true, null);
        await(() -> called[0]);
        loader.stopBackgroundThread();
        assertEquals(2, loaded.size());
        // The loader's order is not relied on; the to-do with alarms is the milk one.
        PlanetToDo milk = loaded.get(0).hasAlarms() ? loaded.get(0) : loaded.get(1);
        assertEquals("Buy milk", milk.getTitle());
        assertEquals(2, milk.getReminderSize());
        // Reminder order is not fixed either, so the sum 60 + 10 = 70 checks both minutes in one
        // assertion.
        assertEquals(60 + 10, milk.getReminder(0).getMinutes() + milk.getReminder(1).getMinutes());

        // A completed item stays listed until its completion date is no longer after the threshold.
        mHelper.updateStatus(milk.getTodoId(), PlanetToDo.STATUS_COMPLETED);
        assertEquals(2, mHelper.getUnCompleteToDos().size());
        ContentValues v = new ContentValues();
        // Setting completion_date to exactly the threshold means it is no longer after it, so the
        // next read drops the item.
        v.put("completion_date", PlanetToDoHelper.getCompletionThreshold());
        mActivity.getContentResolver().update(PlanetToDoContract.ToDo.CONTENT_URI, v,
                "_id=?", new String[] { Long.toString(milk.getTodoId()) });
        ArrayList<PlanetToDo> left = mHelper.getUnCompleteToDos();
        assertEquals(1, left.size());
        assertEquals("Call Bob", left.get(0).getTitle());
    }

    @Test
    public void copyKeepsTheSourceAndCutMovesIt() throws Exception {
        long from = mHelper.addToDoList("A", 1);
        long to = mHelper.addToDoList("B", 2);
        addToDo(from, "Pay rent", CalendarToDoModel.ReminderEntry.valueOf(30, 0, null));
        await(() -> count(from) == 1);
        // Only one to-do exists at this point, so the first entry is the source.
        long id = mHelper.getToDos().get(0).getTodoId();

        // true asks for a copy: the source list keeps its item and the copy in list B carries the
        // 30-minute reminder.
        new CopyToDoHelper(mActivity).startOperation(true, id, to);
        await(() -> count(to) == 1);
        assertEquals(1, count(from));
        long copy = -1;
        for (PlanetToDo t : mHelper.getToDos()) if (t.getListId() == to) copy = t.getTodoId();
        assertEquals(30, mHelper.getReminders(copy).get(0).getMinutes());

        // false cuts: the same to-do moves, leaving two in B and none in A.
        new CopyToDoHelper(mActivity).startOperation(false, id, to);
        await(() -> count(to) == 2 && count(from) == 0);
    }

    /** The to-do stand-in, keeping the cursors it hands out. */
    public static class KeptCursors extends ToDoProviderStandIn {
        /**
         * Static, so the test can reach the cursors of whichever provider instance Robolectric
         * creates.
         */
        static final List<Cursor> CURSORS = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            CURSORS.add(c);
            return c;
        }
    }

    @Test
    public void readingToDosClosesTheirCursors() {
        // Registered under the same authority as in setUp, so the helper's queries in this test
        // reach this subclass.
        Robolectric.setupContentProvider(KeptCursors.class, PlanetToDoContract.CONTENT_AUTHORITY);
        mHelper.getToDos();
        mHelper.getUnCompleteToDos();
        mHelper.getUnCompleteToDos(new ArrayList<PlanetToDo>());
        // Each of the three reads opens exactly one cursor, and each must be closed when the read
        // returns.
        assertEquals(3, KeptCursors.CURSORS.size());
        for (Cursor c : KeptCursors.CURSORS) assertTrue(c.isClosed());
    }
}
