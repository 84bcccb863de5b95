/*
 * Stand-in for another app's content provider: the to-do provider of the sync adapter app
 * com.Pripla.PlanetSyncAdapter, authority com.Pripla.PlanetSyncAdapter.todolist. A small working
 * replacement for tests and for starting the app in Robolectric (register it with
 * Robolectric.setupContentProvider(ToDoProviderStandIn.class, PlanetToDoContract.CONTENT_AUTHORITY)).
 * An in-memory SQLite database with the tables of PlanetToDoContract (todolists, todos, alarms);
 * a table URI or an item URI (table/_id) takes query, insert, update and delete with the caller's
 * selection and sort order; applyBatch is ContentProvider's own, with back references. Every
 * change notifies the changed URI and the to-do URI, which the app observes.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.android.calendar.planet.PlanetToDoContract;

import java.util.Arrays;
import java.util.List;

public class ToDoProviderStandIn extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList(PlanetToDoContract.PATH_TODOLISTS,
            PlanetToDoContract.PATH_TODOS, PlanetToDoContract.PATH_ALARMS);
    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                db.execSQL("CREATE TABLE todolists (" + id
                        + "todolist_id INTEGER, title TEXT, isSynced INTEGER)");
                db.execSQL("CREATE TABLE todos (" + id + "todo_id INTEGER, todolist_id INTEGER,"
                        + " title TEXT, priority INTEGER, status INTEGER, has_alarm INTEGER,"
                        + " dated INTEGER, due_date INTEGER, show_in_agenda INTEGER,"
                        + " show_date_as INTEGER, text_colour INTEGER, text_style INTEGER,"
                        + " completion_date INTEGER, data1 INTEGER, data2 INTEGER,"
                        + " datas1 TEXT, datas2 TEXT)");
                db.execSQL("CREATE TABLE alarms (" + id
                        + "minutes INTEGER, type INTEGER, extra TEXT, todo_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names; unknown paths fail as they do for a missing provider. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || path.size() > 2 || !TABLES.contains(path.get(0))) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return path.get(0);
    }

    /** An item URI adds "_id=?" to the selection, and its id to the arguments (args()). */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() == 2
                ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() == 2 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { uri.getLastPathSegment() }) : selectionArgs;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(PlanetToDoContract.ToDo.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.getWritableDatabase().insert(table(uri), null, values);
        if (id == -1) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        changed(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mDb.getWritableDatabase().update(table(uri), values, where(uri, selection),
                args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mDb.getWritableDatabase().delete(table(uri), where(uri, selection),
                args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
