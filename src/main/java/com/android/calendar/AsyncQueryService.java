package com.android.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Runs content provider queries and batches on a shared worker thread and hands each result, with
 * the caller's token and cookie, to the matching on...Complete method on the UI thread. A failed
 * operation is logged and completes with a null result.
 */
public class AsyncQueryService {
    private static final String TAG = "AsyncQueryService";
    private static final int QUERY = 0, BATCH = 1;
    /**
     * One worker thread for all instances, started on first use; every operation runs on it in
     * turn.
     */
    private static Handler sWorker;

    private final ContentResolver mResolver;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mToken;

    public AsyncQueryService(Context context) {
        mResolver = context.getContentResolver();
    }

    /** A token not yet handed out by this service. */
    public int getNextToken() {
        // Counts up from 1 for each service instance.
        return ++mToken;
    }

    public void startQuery(int token, Object cookie, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String orderBy) {
        Operation op = new Operation(QUERY, token, cookie, uri, selection, selectionArgs);
        op.mProjection = projection;
        op.mOrderBy = orderBy;
        start(op, 0);
    }

    /** Applies the operations to the provider of authority as one batch. */
    public void startBatch(int token, Object cookie, String authority,
            ArrayList<ContentProviderOperation> ops, long delayMillis) {
        Operation op = new Operation(BATCH, token, cookie, null, null, null);
        op.mAuthority = authority;
        op.mOps = ops;
        start(op, delayMillis);
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] results) {
    }

    /**
     * Static and synchronized so two first callers cannot start two worker threads.
     */
    private static synchronized void start(Operation op, long delayMillis) {
        if (sWorker == null) {
            HandlerThread t = new HandlerThread(TAG);
            t.start();
            sWorker = new Handler(t.getLooper());
        }
        // A delay of 0 queues the operation behind the ones already due.
        sWorker.postDelayed(op, delayMillis);
    }

    /** Runs first on the worker, then posts itself to the UI thread to report. */
    private class Operation implements Runnable {
        final int mKind, mToken;
        final Object mCookie;
        final Uri mUri;
        final String mSelection;
        final String[] mSelectionArgs;
        String[] mProjection;
        String mOrderBy, mAuthority;
        ArrayList<ContentProviderOperation> mOps;
        Object mResult;
        /**
         * The same Runnable is posted twice: false on the worker, where it runs the operation, and
         * true on the UI thread, where it reports.
         */
        boolean mDone;

        Operation(int kind, int token, Object cookie, Uri uri, String selection, String[] args) {
            mKind = kind;
            mToken = token;
            mCookie = cookie;
            mUri = uri;
            mSelection = selection;
            mSelectionArgs = args;
        }

        @Override
        public void run() {
            if (mDone) {
                report();
                return;
            }
            try {
                mResult = mKind == QUERY
                        ? mResolver.query(mUri, mProjection, mSelection, mSelectionArgs, mOrderBy)
                        : mResolver.applyBatch(mAuthority, mOps);
            } catch (Exception e) {
                // mResult stays null here, so the matching on...Complete gets a null cursor or
                // null results.
                Log.w(TAG, "Operation " + mKind + " with token " + mToken + " failed", e);
            }
            mDone = true;
            // mDone is set before posting so the UI-thread run takes the report branch.
            mMain.post(this);
        }

        private void report() {
            if (mKind == QUERY) {
                onQueryComplete(mToken, mCookie, (Cursor) mResult);
            } else {
                onBatchComplete(mToken, mCookie, (ContentProviderResult[]) mResult);
            }
        }
    }
}
