package com.android.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Runs content provider queries, inserts, updates, deletes and batches on a shared worker thread
 * and hands each result, with the caller's token and cookie, to the matching on...Complete method
 * on the UI thread. A failed operation is logged and completes with a null or 0 result.
 */
public class AsyncQueryService {
    private static final String TAG = "AsyncQueryService";
    private static final int QUERY = 0, INSERT = 1, UPDATE = 2, DELETE = 3, BATCH = 4;
    private static Handler sWorker;

    private final ContentResolver mResolver;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mToken;

    public AsyncQueryService(Context context) {
        mResolver = context.getContentResolver();
    }

    /** A token not yet handed out by this service. */
    public int getNextToken() {
        return ++mToken;
    }

    public void startQuery(int token, Object cookie, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String orderBy) {
        Operation op = new Operation(QUERY, token, cookie, uri, selection, selectionArgs);
        op.mProjection = projection;
        op.mOrderBy = orderBy;
        start(op, 0);
    }

    public void startInsert(int token, Object cookie, Uri uri, ContentValues values,
            long delayMillis) {
        Operation op = new Operation(INSERT, token, cookie, uri, null, null);
        op.mValues = values;
        start(op, delayMillis);
    }

    public void startUpdate(int token, Object cookie, Uri uri, ContentValues values,
            String selection, String[] selectionArgs, long delayMillis) {
        Operation op = new Operation(UPDATE, token, cookie, uri, selection, selectionArgs);
        op.mValues = values;
        start(op, delayMillis);
    }

    public void startDelete(int token, Object cookie, Uri uri, String selection,
            String[] selectionArgs, long delayMillis) {
        start(new Operation(DELETE, token, cookie, uri, selection, selectionArgs), delayMillis);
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

    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
    }

    protected void onDeleteComplete(int token, Object cookie, int result) {
    }

    protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] results) {
    }

    private static synchronized void start(Operation op, long delayMillis) {
        if (sWorker == null) {
            HandlerThread t = new HandlerThread(TAG);
            t.start();
            sWorker = new Handler(t.getLooper());
        }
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
        ContentValues mValues;
        ArrayList<ContentProviderOperation> mOps;
        Object mResult;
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
                switch (mKind) {
                    case QUERY:
                        mResult = mResolver.query(mUri, mProjection, mSelection, mSelectionArgs,
                                mOrderBy);
                        break;
                    case INSERT:
                        mResult = mResolver.insert(mUri, mValues);
                        break;
                    case UPDATE:
                        mResult = mResolver.update(mUri, mValues, mSelection, mSelectionArgs);
                        break;
                    case DELETE:
                        mResult = mResolver.delete(mUri, mSelection, mSelectionArgs);
                        break;
                    default:
                        mResult = mResolver.applyBatch(mAuthority, mOps);
                }
            } catch (Exception e) {
                Log.w(TAG, "Operation " + mKind + " with token " + mToken + " failed", e);
            }
            mDone = true;
            mMain.post(this);
        }

        private void report() {
            switch (mKind) {
                case QUERY:
                    onQueryComplete(mToken, mCookie, (Cursor) mResult);
                    break;
                case INSERT:
                    onInsertComplete(mToken, mCookie, (Uri) mResult);
                    break;
                case UPDATE:
                    onUpdateComplete(mToken, mCookie, mResult == null ? 0 : (Integer) mResult);
                    break;
                case DELETE:
                    onDeleteComplete(mToken, mCookie, mResult == null ? 0 : (Integer) mResult);
                    break;
                default:
                    onBatchComplete(mToken, mCookie, (ContentProviderResult[]) mResult);
            }
        }
    }
}
