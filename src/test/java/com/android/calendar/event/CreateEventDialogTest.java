/*
 * Drives the event editor through CalendarController. Each test sends a CREATE_EVENT or VIEW_EVENT
 * request, waits until the CreateEventDialog tagged "dySum" shows its CreateEventView, edits the
 * view's widgets and presses the save button, R.id.select. Saving is asynchronous, so each test
 * then polls the calendar provider with AppHost.await until the expected row appears before
 * checking the other columns. The calendar comes from AppHost.installCalendar. LED sequences come
 * from LedProviderStandIn, registered under LEDisonHelper.AUTHORITY in the tests that need them.
 */
package com.android.calendar.event;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.calendar.AppHost;
import com.android.calendar.CalendarController;
import com.android.calendar.GeneralPreferences;
import com.android.calendar.LayoutDialog;
import com.android.calendar.planet.LEDisonHelper;
import com.pripla.gemagenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.LedProviderStandIn;

/** The event editor, opened through the controller, on the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventDialogTest {
    /**
     * One hour and one day in milliseconds.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /** Monday 1 January 2024, 10:00 UTC */
    private static final long JAN1 = 1704103200000L;
    private AppHost.HostActivity mActivity;
    private ContentResolver mResolver;
    private CalendarController mController;
    /**
     * Calendar that inserted events belong to, and that the new event is expected to be saved
     * into.
     */
    private long mCalendarId;

    @Before
    public void setUp() {
        mCalendarId = AppHost.installCalendar();
        // The user allowed what the app asks for on its setup screen.
        AppHost.allow(Manifest.permission.WRITE_CALENDAR);
        mActivity = AppHost.host();
        mResolver = mActivity.getContentResolver();
        mController = CalendarController.getInstance(mActivity);
    }

    /** The editor once it shows its model (the start date is filled in then). */
    private CreateEventView editor() throws InterruptedException {
        // Looks the fragment up again on each poll, because early on the dialog, or its view, may
        // not exist yet.
        await(() -> {
            CreateEventDialog d = (CreateEventDialog) mActivity.getSupportFragmentManager()
                    .findFragmentByTag("dySum");
            return d != null && d.createEvent != null
                    && text(d.createEvent, R.id.start_date).length() > 0;
        });
        return ((CreateEventDialog) mActivity.getSupportFragmentManager()
                .findFragmentByTag("dySum")).createEvent;
    }

    /**
     * Current text of the TextView with the given id inside the editor.
     */
    private static String text(CreateEventView v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(CreateEventView v, int id, String s) {
        ((TextView) v.findViewById(id)).setText(s);
    }

    /**
     * Returns one column of the matching row with the highest _id (the newest), as a string, or
     * null when no row matches.
     */
    private String column(Uri uri, String column, String where, String... args) {
        Cursor c = mResolver.query(uri, new String[] {column}, where, args, "_id");
        String s = c.moveToLast() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /**
     * Inserts an event at JAN1 in UTC with location "Room 1", and returns its id.
     */
    private long insertEvent(String title, String rrule, String syncId) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, mCalendarId);
        v.put(Events.TITLE, title);
        v.put(Events.EVENT_LOCATION, "Room 1");
        v.put(Events.DTSTART, JAN1);
        // A single event gets DTEND one hour after start. A recurring one gets DURATION "P3600S"
        // instead, since the calendar provider expects a duration on rows with an RRULE.
        v.put(rrule == null ? Events.DTEND : Events.DURATION, rrule == null ? "" + (JAN1 + HOUR) : "P3600S");
        v.put(Events.RRULE, rrule);
        v.put(Events._SYNC_ID, syncId);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        // Every inserted event has an alarm: a 30-minute alert reminder added below.
        v.put(Events.HAS_ALARM, 1);
        long id = ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Reminders.EVENT_ID, id);
        v.put(Reminders.MINUTES, 30);
        v.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        mResolver.insert(Reminders.CONTENT_URI, v);
        return id;
    }

    @Test
    public void newEventTypedIsSavedWithItsReminder() throws Exception {
        // Registers the LED provider for this test only, with one sequence, id "7" named "Blink",
        // so the editor's LED spinner has an entry to pick.
        Robolectric.setupContentProvider(LedProviderStandIn.class, LEDisonHelper.AUTHORITY);
        ContentValues led = new ContentValues();
        led.put(LEDisonHelper.ID, "7");
        led.put(LEDisonHelper.NAME, "Blink");
        mResolver.insert(LEDisonHelper.BASE_CONTENT_URI, led);
        // The buffer carries the title into the editor. After opening, the editor shows it in the
        // title field and the buffer is left empty.
        StringBuffer typed = new StringBuffer("Dentist");
        // Only the start time JAN1 is given, with no end. The arguments after it are passed as 0
        // or -1.
        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this,
                CalendarController.EventType.CREATE_EVENT, -1, JAN1, 0, 0, 0, 0, -1, typed, -1);
        CreateEventView v = editor();
        assertEquals("Dentist", text(v, R.id.title));
        assertEquals(0, typed.length());
        type(v, R.id.location, "Surgery");
        ((Spinner) v.findViewById(R.id.reminder)).setSelection(3); // 15 minutes
        ((Spinner) v.findViewById(R.id.led)).setSelection(1);
        v.findViewById(R.id.select).performClick();
        // Polls on the location, because the row is written after the click returns.
        await(() -> "Surgery".equals(column(Events.CONTENT_URI, Events.EVENT_LOCATION,
                Events.TITLE + "=?", "Dentist")));
        String id = column(Events.CONTENT_URI, Events._ID, Events.TITLE + "=?", "Dentist");
        assertEquals("" + mCalendarId, column(Events.CONTENT_URI, Events.CALENDAR_ID, "_id=?", id));
        // No end was passed, so the one-hour end comes from the editor's default for a new event.
        assertEquals("" + (JAN1 + HOUR), column(Events.CONTENT_URI, Events.DTEND, "_id=?", id));
        assertEquals("1", column(Events.CONTENT_URI, Events.HAS_ALARM, "_id=?", id));
        // The reminder row is found by the event's id and holds the 15 minutes chosen in the
        // spinner.
        assertEquals("15", column(Reminders.CONTENT_URI, Reminders.MINUTES,
                Reminders.EVENT_ID + "=?", id));
        // The chosen LED sequence is kept as a shared preference, not in the event row.
        assertEquals("7", GeneralPreferences.getSharedPreferences(mActivity)
                .getString(CreateEventView.KEY_REMINDER_LED, null));
    }

    @Test
    public void openedEventShowsItsFieldsAndSavesAChange() throws Exception {
        // A single event with the 30-minute reminder from insertEvent.
        long id = insertEvent("Lunch", null, null);
        mController.sendEventRelatedEvent(this, CalendarController.EventType.VIEW_EVENT, id, JAN1,
                JAN1 + HOUR, 0, 0, -1);
        CreateEventView v = editor();
        assertEquals("Lunch", text(v, R.id.title));
        assertEquals("Room 1", text(v, R.id.location));
        assertFalse(((CompoundButton) v.findViewById(R.id.all_day)).isChecked());
        // Position 4 of the reminder spinner shows the stored 30 minutes (position 3 was 15 in the
        // test above).
        assertEquals(4, ((Spinner) v.findViewById(R.id.reminder)).getSelectedItemPosition());
        type(v, R.id.title, "Long lunch");
        v.findViewById(R.id.select).performClick();
        await(() -> "Long lunch".equals(column(Events.CONTENT_URI, Events.TITLE, "_id=?", "" + id)));
        // Only the title was edited, so the reminder stays at 30 minutes.
        assertEquals("30", column(Reminders.CONTENT_URI, Reminders.MINUTES,
                Reminders.EVENT_ID + "=?", "" + id));
    }

    /** The third occurrence of a synced daily series is renamed, "this event" only. */
    @Test
    public void seriesChangeAsksWhichAndSavesThatChoice() throws Exception {
        // A synced series (sync id "sync1") of five daily occurrences from JAN1. The request opens
        // its third occurrence, JAN1 + 2 days.
        long id = insertEvent("Standup", "FREQ=DAILY;COUNT=5", "sync1");
        mController.sendEventRelatedEvent(this, CalendarController.EventType.VIEW_EVENT, id,
                JAN1 + 2 * DAY, JAN1 + 2 * DAY + HOUR, 0, 0, -1);
        CreateEventView v = editor();
        type(v, R.id.title, "Retro");
        v.findViewById(R.id.select).performClick();
        // The "which events" question sits on the platform fragment manager, not the support one.
        // Idling the main looper lets its view be created before it is used.
        await(() -> mActivity.getFragmentManager().findFragmentByTag("which") != null);
        shadowOf(Looper.getMainLooper()).idle();
        LayoutDialog which = (LayoutDialog) mActivity.getFragmentManager().findFragmentByTag("which");
        ((CompoundButton) which.getView().findViewById(R.id.this_event)).setChecked(true);
        which.getView().findViewById(R.id.proceed).performClick();
        // "This event" saves an exception row whose ORIGINAL_ID points to the series. The row is
        // found through that column, not by its title.
        await(() -> column(Events.CONTENT_URI, Events.TITLE, Events.ORIGINAL_ID + "=?", "" + id) != null);
        String ex = Events.ORIGINAL_ID + "=?";
        assertEquals("Retro", column(Events.CONTENT_URI, Events.TITLE, ex, "" + id));
        // The exception records the start of the occurrence it replaces, JAN1 + 2 days.
        assertEquals("" + (JAN1 + 2 * DAY), column(Events.CONTENT_URI,
                Events.ORIGINAL_INSTANCE_TIME, ex, "" + id));
        // The series row keeps its title and its rule unchanged.
        assertEquals("Standup", column(Events.CONTENT_URI, Events.TITLE, "_id=?", "" + id));
        assertEquals("FREQ=DAILY;COUNT=5", column(Events.CONTENT_URI, Events.RRULE, "_id=?", "" + id));
    }

    /** The LED stand-in, keeping the cursors it hands out. */
    public static class KeptLedCursors extends LedProviderStandIn {
        /**
         * Static, so the test can read the cursors without holding the provider instance that
         * Robolectric creates.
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

    /** The editor reads the LED app's sequences and their default, closing each cursor. */
    @Test
    public void ledSequencesAreReadWithTheirCursorsClosed() throws Exception {
        Robolectric.setupContentProvider(KeptLedCursors.class, LEDisonHelper.AUTHORITY);
        ContentValues led = new ContentValues();
        led.put(LEDisonHelper.ID, "7");
        led.put(LEDisonHelper.NAME, "Blink");
        mResolver.insert(LEDisonHelper.BASE_CONTENT_URI, led);
        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this,
                CalendarController.EventType.CREATE_EVENT, -1, JAN1, 0, 0, 0, 0, -1,
                new StringBuffer(), -1);
        editor();
        // Expects exactly two queries, the sequences and their default, and each must be closed by
        // the time the editor is shown.
        assertEquals(2, KeptLedCursors.CURSORS.size());
        for (Cursor c : KeptLedCursors.CURSORS) assertTrue(c.isClosed());
    }
}
