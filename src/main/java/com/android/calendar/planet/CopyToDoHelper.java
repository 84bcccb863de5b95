/*
 * Copies or moves a to-do to another list in two asynchronous steps. startOperation creates the
 * query handler and queries the to-do row. onQueryComplete fills model and originalModel from that
 * row, then either queries its alarms or calls performCopy directly. performCopy retargets model
 * as a new entry in targetList, adds it through PlanetToDoHelper and, for a cut, deletes the
 * source. The fields hold the pending operation between callbacks, so a second startOperation
 * before completion overwrites them.
 */
package com.android.calendar.planet;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.calendar.CalendarToDoModel;
import com.android.calendar.Logger;

import java.util.Collections;

/**
 * Helper class for cutting and pasting.
 */
public class CopyToDoHelper {
    QueryHandler  mHandler;
    /**
     * Tokens tell onQueryComplete which query finished; their values only need to differ.
     */
    private static final int TOKEN_TODO = 1 << 0;
    private static final int TOKEN_REMINDERS  = 1 << 2;

    Context mContext;
    long targetList;
    long toDoId;
    boolean copy;
    CalendarToDoModel model;
    CalendarToDoModel originalModel;
    PlanetToDoHelper helper;

    public CopyToDoHelper(Context c) {
        mContext = c;
        helper = new PlanetToDoHelper(c);
    }

    private void startQuery(long todoId) {
        Uri uri;

        uri = ContentUris.withAppendedId(PlanetToDoContract.ToDo.CONTENT_URI, todoId);
        // Runs asynchronously; the result arrives in QueryHandler.onQueryComplete on the thread
        // that created mHandler.
        mHandler.startQuery(TOKEN_TODO, null, uri, PlanetToDoHelper.TODO_ENTRY, null, null, null);
    }

    private void Log(String str) {
        Logger.LogMessage(Logger.INFO1, str);
    }

    public void startOperation(boolean copy, long todoId,long targetlist) {
        // A fresh handler is made for each operation, and startQuery needs it in place first.
        mHandler = new QueryHandler(mContext.getContentResolver());
        toDoId = todoId;
        this.copy = copy;
        targetList = targetlist;
        startQuery(todoId);
    }

    /**
     * Runs only after the query results have filled model and originalModel.
     */
    public void performCopy() {
        Log("Got model " + model + " would " + (copy ? "copy" : "cut") + " to " + targetList);
        // Moves model to the target list as a new entry with no id, while originalModel keeps the
        // source row's values.
        model.mToDoListId = targetList;
        model.mNewEvent = true;
        model.mId = -1;

        helper.addToDo(model,originalModel);
        // For a cut, the source row is deleted only after addToDo returns.
        if (!copy) {
            helper.deleteToDo(toDoId);
        }
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor ends the operation with no copy.
            if (cursor == null) {
                return;
            }

            // The cast throws ClassCastException unless mContext is an Activity; a finishing
            // activity abandons the operation.
            Activity activity = (Activity) mContext;
            if (activity == null || activity.isFinishing()) {
                cursor.close();
                return;
            }

            switch (token) {
            case TOKEN_TODO:
                // No matching row means nothing is copied.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    break;
                }

                model  = new CalendarToDoModel();
                originalModel = new CalendarToDoModel();

                PlanetToDoHelper.setModelFromCursor(model, cursor);
                // Two models are filled from the same row; originalModel keeps the original id, which the
                // alarm query below uses.
                PlanetToDoHelper.setModelFromCursor(originalModel, cursor);
                // Neither model keeps the source row's uri.
                model.mUri = null;
                originalModel.mUri = null;
                cursor.close();

                // With alarms, performCopy waits for the reminder query so the reminders are
                // copied along.
                if (model.mHasAlarms) {
                    Uri rUri = PlanetToDoContract.Alarm.CONTENT_URI;
                    String[] remArgs = new String[] { Long.toString(originalModel.mId) };

                    Log("Doing reminder " + rUri + " " + remArgs[0]);
                    mHandler.startQuery(TOKEN_REMINDERS, null, rUri, PlanetToDoHelper.REMINDER_ENTRY,
                            "todo_id=?", remArgs, null);
                } else {
                    performCopy();
                }
                break;

            case TOKEN_REMINDERS:
                try {
                    while (cursor.moveToNext()) {
                        // Columns 1 to 3 are read by position, so they depend on the order of
                        // REMINDER_ENTRY's projection.
                        int minutes    = cursor.getInt(1);
                        int method     = cursor.getInt(2);
                        String action  = cursor.getString(3);

                        Log("Adding reminder " + minutes + " " + method + " for " + originalModel.mId);
                        CalendarToDoModel.ReminderEntry re =
                            CalendarToDoModel.ReminderEntry.valueOf(minutes, method, action);
                        // The same ReminderEntry object goes into both models' lists.
                        model.mReminders.add(re);
                        originalModel.mReminders.add(re);
                    }
                    // Sorting uses ReminderEntry's natural ordering.
                    Collections.sort(model.mReminders);
                    Collections.sort(originalModel.mReminders);
                } finally {
                    // The cursor closes even if reading throws, and performCopy runs only when
                    // reading succeeded.
                    cursor.close();
                }
                performCopy();
                break;
            default:
                // An unknown token just closes its cursor.
                cursor.close();
                break;
            }
        }

    };
}
