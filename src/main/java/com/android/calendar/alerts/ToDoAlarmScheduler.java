package com.android.calendar.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.android.calendar.Logger;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoContract;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

/**
 * Keeps one AlarmManager alarm set for the earliest coming to-do reminder (due date less the
 * reminder's minutes) of the to-dos not completed. When it fires, AlarmReceiver shows the to-do's
 * title as a notification and sets the alarm for the next reminder.
 */
public class ToDoAlarmScheduler {
    private static final String CHANNEL_ID = "todo_reminders";
    private static final String EXTRA_ID = "ToDoID";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TIME = "time";
    /**
     * Lets the system deliver the alarm up to a minute after its time instead of exactly on it.
     */
    private static final long WINDOW = 60 * 1000L;

    private ToDoAlarmScheduler() {
    }

    /** Sets the alarm for the earliest reminder still to come, or clears it when there is none. */
    public static void scheduleNextAlarm(Context context) {
        // Long.MAX_VALUE as afterId means no to-do id can pass the equal-time test, so only
        // reminders strictly after now count.
        scheduleNextAlarm(context, System.currentTimeMillis(), Long.MAX_VALUE);
    }

    /**
     * The earliest reminder after the one of to-do afterId at time after; reminders at the same
     * time follow each other in to-do id order, so each of them is shown.
     */
    private static void scheduleNextAlarm(Context context, long after, long afterId) {
        ContentResolver cr = context.getContentResolver();
        long next = Long.MAX_VALUE;
        long id = -1;
        String title = null;
        // Only to-dos that are not completed and have their alarm flag set. Every reminder of such
        // a to-do is a candidate.
        Cursor c = cr.query(PlanetToDoContract.ToDo.CONTENT_URI,
                new String[] { "_id", "title", "due_date" }, "status!=? AND has_alarm=?",
                new String[] { Integer.toString(PlanetToDo.STATUS_COMPLETED), "1" }, null);
        if (c != null) {
            while (c.moveToNext()) {
                for (PlanetToDo.ReminderEntry r : PlanetToDoHelper.getReminders(cr, c.getLong(0))) {
                    // For example, a due date of 10:00 with a 15-minute reminder gives 09:45.
                    long time = c.getLong(2) - r.getMinutes() * 60 * 1000L, todo = c.getLong(0);
                    // Orders by time, then by to-do id, and keeps the least entry after (after,
                    // afterId). Two reminders of one to-do at the same time give only one alarm.
                    if ((time > after || time == after && todo > afterId)
                            && (time < next || time == next && todo < id)) {
                        next = time;
                        id = todo;
                        title = c.getString(1);
                    }
                }
            }
            c.close();
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // With no reminder left, cancel matches the set alarm because it uses the same request
        // code 0 and intent. PendingIntent matching ignores extras.
        if (id == -1) {
            am.cancel(PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        Logger.LogMessage(Logger.INFO1, "Next todo alarm for " + id + " at " + PlanetToDoHelper.getDate(next));
        intent.putExtra(EXTRA_ID, id).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TIME, next);
        // One request code and one intent mean each new alarm replaces the previous one.
        // FLAG_UPDATE_CURRENT puts in the new extras.
        am.setWindow(AlarmManager.RTC_WAKEUP, next, WINDOW, PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Shows the reminder of the alarm that fired; a tap opens the to-do in the app (the
     * com.pripla.gemagenda.todo.VIEW intent AllInOneActivity handles). Then sets the next alarm.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing.
            long id = intent.getLongExtra(EXTRA_ID, -1);
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification needs a channel. Creating it again on each alarm
                // keeps the existing channel.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.todo_reminder_channel),
                        NotificationManager.IMPORTANCE_HIGH));
                b = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // Without channels, sound, vibration and lights come from the defaults.
                b = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
            }
            Intent view = new Intent("com.pripla.gemagenda.todo.VIEW")
                    .setClassName(context, "com.android.calendar.AllInOneActivity")
                    .putExtra(EXTRA_ID, id);
            // Using the to-do id, cast to int, as both request code and notification id gives each
            // to-do its own notification and tap intent. A later reminder of the same to-do
            // replaces it.
            b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, (int) id, view,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nm.notify((int) id, b.build());
            // Continues from the fired alarm's time rather than now, so other reminders due at
            // that same time are still shown. Without the extra it continues from now.
            scheduleNextAlarm(context,
                    intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis()), id);
        }
    }
}
