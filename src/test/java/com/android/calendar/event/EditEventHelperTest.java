/*
 * Tests saving and moving events through EditEventHelper, and copying or moving through
 * CopyEventHelper, on the calendar that AppHost installs. save() waits for the helper's queued
 * writes by queueing an empty batch on a new AsyncQueryService and waiting for its completion.
 * This relies on batches finishing in order on the service's worker. Results are read back as
 * sorted lists of longs from Events, Reminders and the Instances table over January 2024, so a
 * recurring series is checked by the begin times of its occurrences. Series edits cover one
 * occurrence, all occurrences and all following, with both COUNT and UNTIL rules.
 */
package com.android.calendar.event;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import com.android.calendar.AppHost;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarEventModel.ReminderEntry;
import com.android.calendar.LayoutDialog;
import com.android.calendar.Utils;
import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saving, copying and moving events through EditEventHelper and CopyEventHelper on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditEventHelperTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /** Monday 1 January 2024, 10:00 UTC */
    private static final long JAN1 = 1704103200000L;
    private AppHost.HostActivity mActivity;
    private ContentResolver mResolver;
    private long mCalendarId;

    @Before
    public void setUp() {
        mCalendarId = AppHost.installCalendar();
        mActivity = AppHost.host();
        mResolver = mActivity.getContentResolver();
    }

    /** Saves, then waits for a batch queued behind the save on the service's worker. */
    private void save(CalendarEventModel m, CalendarEventModel original, int which)
            throws InterruptedException {
        // saveEvent must return true, which the test takes as the save having been queued.
        assertTrue(new EditEventHelper(mActivity, null).saveEvent(m, original, which));
        final boolean[] done = {false};
        // The empty batch does no work. Its completion callback is the only signal that the
        // earlier writes have run.
        new AsyncQueryService(mActivity) {
            @Override
            protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] r) {
                done[0] = true;
            }
        }.startBatch(0, null, CalendarContract.AUTHORITY, new ArrayList<ContentProviderOperation>(), 0);
        await(() -> done[0]);
    }

    /**
     * One-hour event in UTC on the installed calendar, recurring when rrule is non-null.
     */
    private CalendarEventModel newEvent(String title, long start, String rrule) {
        CalendarEventModel m = new CalendarEventModel(mActivity, null);
        m.mCalendarId = mCalendarId;
        m.mTitle = title;
        m.mStart = start;
        m.mEnd = start + HOUR;
        m.mRrule = rrule;
        m.mTimezone = "UTC";
        return m;
    }

    /**
     * Builds a model from the event's row using EditEventHelper's own projection and cursor
     * reader. The cursor is closed here.
     */
    private CalendarEventModel load(long id) {
        Cursor c = mResolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                EditEventHelper.EVENT_PROJECTION, null, null, null);
        CalendarEventModel m = new CalendarEventModel();
        EditEventHelper.setModelFromCursor(m, c);
        c.close();
        return m;
    }

    /** Ids of the events with this title, oldest first. */
    private List<Long> ids(String title) {
        return column(Events.CONTENT_URI, Events._ID, Events.TITLE + "=?", title);
    }

    private List<Long> column(Uri uri, String column, String where, String arg) {
        // Sorted by the column itself: ids come out oldest first and instance begin times in
        // ascending order.
        Cursor c = mResolver.query(uri, new String[] {column}, where, new String[] {arg}, column);
        List<Long> out = new ArrayList<Long>();
        while (c.moveToNext()) {
            out.add(c.getLong(0));
        }
        c.close();
        return out;
    }

    /** Begin times of the title's occurrences in January 2024. */
    private List<Long> instances(String title) {
        Uri.Builder b = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end milliseconds as path segments. Here they are 31
        // December 10:00 to 31 January 10:00 UTC.
        ContentUris.appendId(b, JAN1 - DAY);
        ContentUris.appendId(b, JAN1 + 30 * DAY);
        return column(b.build(), Instances.BEGIN, Instances.TITLE + "=?", title);
    }

    private List<Long> reminderMinutes(long eventId) {
        return column(Reminders.CONTENT_URI, Reminders.MINUTES, Reminders.EVENT_ID + "=?", "" + eventId);
    }

    /** A daily series from 1 January; its occurrence of the 3rd moves an hour later. */
    private void moveThird(String title, String rrule, int which) throws Exception {
        save(newEvent(title, JAN1, rrule), null, Utils.MODIFY_UNINITIALIZED);
        long id = ids(title).get(0);
        CalendarEventModel original = load(id), model = load(id);
        // mOriginalStart names the occurrence being changed, the third (JAN1 + 2 days), and the
        // new start is one hour later.
        model.mOriginalStart = JAN1 + 2 * DAY;
        model.mStart = JAN1 + 2 * DAY + HOUR;
        model.mEnd = model.mStart + HOUR;
        // For a single occurrence the edited model carries no rule, while the original model
        // passed alongside keeps the series' rule.
        if (which == Utils.MODIFY_SELECTED) {
            model.mRrule = null;
        }
        save(model, original, which);
    }

    @Test
    public void oneOccurrenceFollowingOrAll() throws Exception {
        moveThird("one", "FREQ=DAILY;COUNT=5", Utils.MODIFY_SELECTED);
        moveThird("all", "FREQ=DAILY;COUNT=5", Utils.MODIFY_ALL);
        moveThird("following", "FREQ=DAILY;COUNT=5", Utils.MODIFY_ALL_FOLLOWING);
        moveThird("until", "FREQ=DAILY;UNTIL=20240105T235959Z", Utils.MODIFY_ALL_FOLLOWING);
        // Trace with d = JAN1 and h = HOUR. "one" moves only the third occurrence by h. "all"
        // shifts all five by h. "following" and "until" keep the first two and shift the third to
        // fifth by h.
        long d = JAN1, h = HOUR;
        assertEquals(Arrays.asList(d, d + DAY, d + 2 * DAY + h, d + 3 * DAY, d + 4 * DAY), instances("one"));
        assertEquals(Arrays.asList(d + h, d + DAY + h, d + 2 * DAY + h, d + 3 * DAY + h, d + 4 * DAY + h),
                instances("all"));
        List<Long> following = Arrays.asList(d, d + DAY, d + 2 * DAY + h, d + 3 * DAY + h, d + 4 * DAY + h);
        assertEquals(following, instances("following"));
        assertEquals(following, instances("until"));
        // The split series: the old one is cut to COUNT=2 and the new one takes the remaining
        // three occurrences.
        assertEquals("FREQ=DAILY;COUNT=2", load(ids("following").get(0)).mRrule);
        assertEquals("FREQ=DAILY;COUNT=3", load(ids("following").get(1)).mRrule);
        // The UNTIL rule is cut to 09:59:59 UTC on 3 January, one second before the third
        // occurrence's original 10:00 start.
        assertEquals("FREQ=DAILY;UNTIL=20240103T095959Z", load(ids("until").get(0)).mRrule);
    }

    @Test
    public void copyEventHelperCopiesAndMovesByOffset() throws Exception {
        CalendarEventModel m = newEvent("Lunch", JAN1, null);
        m.mReminders.add(ReminderEntry.valueOf(10, Reminders.METHOD_ALERT));
        save(m, null, Utils.MODIFY_UNINITIALIZED);
        long id = ids("Lunch").get(0);
        // Copy (true) shifted by 2 hours, so the copy should run from JAN1 + 2h to JAN1 + 3h and
        // carry the 10-minute reminder.
        new CopyEventHelper(mActivity).startOperation(true, id, 2 * HOUR, JAN1, JAN1 + HOUR);
        // The batch's event row lands before its reminder rows.
        await(() -> ids("Lunch").size() == 2 && !reminderMinutes(ids("Lunch").get(1)).isEmpty());
        CalendarEventModel copy = load(ids("Lunch").get(1));
        assertEquals(JAN1 + 2 * HOUR, copy.mStart);
        assertEquals(JAN1 + 3 * HOUR, copy.mEnd);
        assertEquals(Arrays.asList(10L), reminderMinutes(copy.mId));
        // Move (false) by one day changes the original row in place, so there are still only two
        // "Lunch" rows.
        new CopyEventHelper(mActivity).startOperation(false, id, DAY, JAN1, JAN1 + HOUR);
        await(() -> load(id).mStart == JAN1 + DAY);
        assertEquals(2, ids("Lunch").size());
    }

    /** A weekly Monday series moved two days on from its second occurrence, "all events". */
    @Test
    public void copyEventHelperMovesWeeklySeriesWithItsDay() throws Exception {
        save(newEvent("Gym", JAN1, "FREQ=WEEKLY;UNTIL=20240122T235959Z;BYDAY=MO"), null,
                Utils.MODIFY_UNINITIALIZED);
        long id = ids("Gym").get(0);
        // Moves the series by two days, from its second occurrence on 8 January. For a series this
        // opens a "dySum" dialog with "all events" preselected.
        new CopyEventHelper(mActivity).startOperation(false, id, 2 * DAY, JAN1 + 7 * DAY,
                JAN1 + 7 * DAY + HOUR);
        await(() -> mActivity.getFragmentManager().findFragmentByTag("dySum") != null);
        LayoutDialog dialog = (LayoutDialog) mActivity.getFragmentManager().findFragmentByTag("dySum");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.RadioButton) dialog.getView().findViewById(R.id.allEvents)).isChecked());
        dialog.getView().findViewById(R.id.proceed).performClick();
        await(() -> load(id).mStart == JAN1 + 2 * DAY);
        // Monday + 2 days is Wednesday, so BYDAY becomes WE. UNTIL moves the same two days, from
        // the 22nd to the 24th.
        assertEquals("FREQ=WEEKLY;UNTIL=20240124T235959Z;BYDAY=WE", load(id).mRrule);
        long w = JAN1 + 2 * DAY;
        // Wednesdays 3, 10, 17 and 24 January: four occurrences up to the new UNTIL.
        assertEquals(Arrays.asList(w, w + 7 * DAY, w + 14 * DAY, w + 21 * DAY), instances("Gym"));
    }

    /** One helper moves a series, copies an event with a reminder, then moves another series. */
    @Test
    public void copyEventHelperStartsOverOnEachOperation() throws Exception {
        save(newEvent("Gym", JAN1, "FREQ=WEEKLY;COUNT=3"), null, Utils.MODIFY_UNINITIALIZED);
        CalendarEventModel m = newEvent("Lunch", JAN1, null);
        m.mReminders.add(ReminderEntry.valueOf(10, Reminders.METHOD_ALERT));
        save(m, null, Utils.MODIFY_UNINITIALIZED);
        save(newEvent("Swim", JAN1, "FREQ=WEEKLY;COUNT=3"), null, Utils.MODIFY_UNINITIALIZED);
        CopyEventHelper helper = new CopyEventHelper(mActivity);
        long gym = ids("Gym").get(0);
        helper.startOperation(false, gym, DAY, JAN1, JAN1 + HOUR);
        await(() -> mActivity.getFragmentManager().findFragmentByTag("dySum") != null);
        shadowOf(Looper.getMainLooper()).idle();
        ((LayoutDialog) mActivity.getFragmentManager().findFragmentByTag("dySum")).getView()
                .findViewById(R.id.proceed).performClick();
        // Also waits for the first dialog to go away, so the later lookup of "dySum" finds the new
        // dialog and not this one.
        await(() -> load(gym).mStart == JAN1 + DAY
                && mActivity.getFragmentManager().findFragmentByTag("dySum") == null);
        // A plain copy between the two moves, with no dialog expected.
        helper.startOperation(true, ids("Lunch").get(0), HOUR, JAN1, JAN1 + HOUR);
        await(() -> ids("Lunch").size() == 2 && !reminderMinutes(ids("Lunch").get(1)).isEmpty());
        long swim = ids("Swim").get(0);
        helper.startOperation(false, swim, DAY, JAN1, JAN1 + HOUR);
        await(() -> mActivity.getFragmentManager().findFragmentByTag("dySum") != null);
        // The second series must show its own dialog and stay at JAN1 until that dialog is
        // answered.
        assertEquals(JAN1, load(swim).mStart);
    }
}
