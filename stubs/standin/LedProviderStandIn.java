/*
 * Stand-in for another app's content provider: the LED app's sequence list, authority
 * com.pripla.gemini.ledison (LEDisonHelper), which drives a device's LEDs. A small working
 * replacement for tests and for starting the app in Robolectric (register it with
 * Robolectric.setupContentProvider(LedProviderStandIn.class, LEDisonHelper.AUTHORITY)). An
 * in-memory SQLite table "sequence" (sequence_id, sequence_name, sequence_color, step_color,
 * step_duration) that takes query and insert at content://com.pripla.gemini.ledison/sequence.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class LedProviderStandIn extends ContentProvider {
    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sequence (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " sequence_id TEXT, sequence_name TEXT, sequence_color INTEGER,"
                        + " step_color INTEGER, step_duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        return mDb.getReadableDatabase().query("sequence", projection, selection, args, null,
                null, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri,
                mDb.getWritableDatabase().insertOrThrow("sequence", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
