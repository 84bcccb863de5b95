/*
 * Runs one insert batch through an AsyncQueryService subclass. Its onBatchComplete records the
 * results and whether it ran on the main looper. The test waits with await, which idles the main
 * looper until the results are there, then reads the inserted row back through the content
 * resolver.
 */
package com.android.calendar;

import static com.android.calendar.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AsyncQueryServiceTest {
    private ContentProviderResult[] mResults;
    private boolean mOnUiThread;

    @Test
    public void batchRunsAndCallsBackOnUiThread() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Application app = RuntimeEnvironment.getApplication();
        AsyncQueryService service = new AsyncQueryService(app) {
            @Override
            protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] r) {
                mOnUiThread = Looper.myLooper() == Looper.getMainLooper();
                mResults = r;
            }
        };
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(Calendars.CONTENT_URI)
                .withValue(Calendars.CALENDAR_DISPLAY_NAME, "Work").build());
        // The token comes from the service's own getNextToken; the cookie is null because
        // onBatchComplete here does not use it.
        service.startBatch(service.getNextToken(), null, "com.android.calendar", ops, 0);
        await(() -> mResults != null);
        assertTrue(mOnUiThread);
        Cursor c = app.getContentResolver().query(mResults[0].uri,
                new String[] {Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        c.close();
        // The row's id, the uri's last segment, must be a real positive id.
        assertTrue(ContentUris.parseId(mResults[0].uri) > 0);
    }
}
