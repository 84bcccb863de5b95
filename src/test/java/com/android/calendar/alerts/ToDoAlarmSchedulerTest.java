package com.android.calendar.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.calendar.planet.PlanetToDoContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.ToDoProviderStandIn;

/** ToDoAlarmScheduler and its receiver against the to-do provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToDoAlarmSchedulerTest {
    /**
     * One minute in milliseconds, the unit of the reminder offsets.
     */
    private static final long MIN = 60000L;
    private Context mContext;
    private ShadowAlarmManager mAlarms;
    private long mNow;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ToDoProviderStandIn.class,
                PlanetToDoContract.CONTENT_AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        // The shadow records every alarm the code under test sets, so tests can read the next
        // trigger time without a real clock.
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // The first query opens the database (slow), so mNow is taken after it.
        mContext.getContentResolver().query(PlanetToDoContract.ToDo.CONTENT_URI, null, null,
                null, null).close();
        // Base time for every due date in the tests. Expected trigger times are exact sums from
        // it, so it must be taken after the slow first query.
        mNow = System.currentTimeMillis();
    }

    /** A to-do due at mNow + due ms with one reminder of the given minutes. */
    private void addToDo(String title, int status, long due, int reminderMinutes) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("status", status);
        v.put("has_alarm", 1);
        v.put("dated", 1);
        v.put("due_date", mNow + due);
        Uri uri = mContext.getContentResolver().insert(PlanetToDoContract.ToDo.CONTENT_URI, v);
        v.clear();
        v.put("todo_id", Long.parseLong(uri.getLastPathSegment()));
        v.put("minutes", reminderMinutes);
        v.put("type", 0);
        mContext.getContentResolver().insert(PlanetToDoContract.Alarm.CONTENT_URI, v);
    }

    @Test
    public void setsNothingWithoutComingReminders() {
        // Due in 5 minutes with a 60-minute reminder gives a reminder at mNow - 55 minutes, which
        // has already passed, so no alarm is expected.
        addToDo("Past", 0, 5 * MIN, 60);
        ToDoAlarmScheduler.scheduleNextAlarm(mContext);
        assertNull(mAlarms.getNextScheduledAlarm());
    }

    @Test
    public void earliestComingReminderFiresAsNotificationAndSetsTheNext() throws Exception {
        // Reminders fall at: Later 120 - 30 = mNow + 90 min; Soon 10 min + 3 s - 10 min = mNow +
        // 3000 ms; Done mNow + 2000 ms, but it has status 4; Past mNow - 55 min. The expected
        // trigger of mNow + 3000 shows that Done is passed over even though it is earlier.
        addToDo("Later", 0, 120 * MIN, 30);
        addToDo("Soon", 0, 10 * MIN + 3000, 10);
        addToDo("Done", 4, 10 * MIN + 2000, 10);
        addToDo("Past", 0, 5 * MIN, 60);
        ToDoAlarmScheduler.scheduleNextAlarm(mContext);
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        assertEquals(mNow + 3000, alarm.getTriggerAtMs());

        // The system clock is not shadowed: wait until the alarm's time has passed, then fire it.
        Thread.sleep(Math.max(0, mNow + 3100 - System.currentTimeMillis()));
        // The intent saved in the alarm's PendingIntent is handed to the receiver directly,
        // standing for the delivery AlarmManager would make.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ToDoAlarmScheduler.AlarmReceiver().onReceive(mContext, fired);
        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Soon", shadowOf(shadowOf(nm).getAllNotifications().get(0))
                .getContentTitle());
        // With Soon handled, the next alarm is Later's reminder at 120 - 30 = 90 minutes.
        assertEquals(mNow + 90 * MIN, mAlarms.getNextScheduledAlarm().getTriggerAtMs());
    }
}
