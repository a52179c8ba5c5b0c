/*
 * An abstract ContentProvider that runs subclass writes inside SQLite transactions and sends
 * change notifications only after they end. Subclasses supply the open helper and the
 * insertInternal, updateInternal and deleteInternal methods, and queue affected URIs with
 * addPendingUri. notifyPendingUris sends those notifications once the surrounding transaction has
 * ended. applyBatch runs every operation in one transaction and marks the thread with a
 * ThreadLocal flag, so insert, update and delete calls made by those operations skip their own
 * transaction and notification. onCreate must run first because it creates both openHelper and the
 * pending set.
 */
package com.mivorio.dev335074.app381999;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Reassigned to the writable database before each write path, so the Internal methods can use
     * it inside the transaction already begun.
     */
    protected SQLiteDatabase database;

    SQLiteOpenHelper openHelper;

    private Set<Uri> pendingUris;
    /**
     * Per-thread flag: a batch on one thread does not change how another thread's single insert,
     * update or delete is wrapped.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri insertInternal(Uri uri, ContentValues values);
    public abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    protected final void addPendingUri(Uri uri) {
        // Holds the set's lock, because writes on different threads can queue URIs at the same
        // time; the set is null before onCreate.
        synchronized (pendingUris) {
            pendingUris.add(uri);
        }
    }

    private boolean isInBatch() {
        // A thread that never ran applyBatch has no value set, and the null check makes that count
        // as not in a batch.
        return inBatch.get() != null && inBatch.get().booleanValue();
    }

    private void notifyPendingUris() {
        Set<Uri> pendingUrisCopy;
        // Copies and clears the set under the lock, then notifies outside it, so a URI queued
        // during notification waits for the next flush. Because the set holds each URI once,
        // repeated changes to the same URI produce one notification.
        synchronized (pendingUris) {
            pendingUrisCopy = new HashSet<Uri>(pendingUris);
            pendingUris.clear();
        }

        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : pendingUrisCopy) {
            resolver.notifyChange(uri, null, false);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        database = openHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            inBatch.set(true);
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            int operationsCount = 0;
            int yieldCount = 0;
            for (int i = 0; i < numOperations; i++) {
                // Counting happens before the check, so with no yield points the 500th operation
                // (i = 499) throws and at most 499 run. A yield-allowed operation resets the
                // counter to 0 after being counted, so the operations that follow it get another
                // 499.
                if (++operationsCount >= 500) {
                    throw new OperationApplicationException("Too many content provider operations between yield points. " +
                            "The maximum number of operations per yield point is " + 500, yieldCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // The first operation is never treated as a yield point. yieldIfContendedSafely
                // commits the work done so far and lets waiting threads use the database, with the
                // 4000 ms sleep-after-yield delay; yieldCount is reported in the exception above.
                if (i > 0 && operation.isYieldAllowed()) {
                    operationsCount = 0;
                    if (database.yieldIfContendedSafely(4000L)) {
                        yieldCount++;
                    }

                }
                operation.getUri();
                // apply calls back into insert, update or delete on this provider, which see the
                // batch flag and run directly in this transaction.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // The flag is cleared before endTransaction, which commits only if
            // setTransactionSuccessful was reached and rolls back otherwise. Queued URIs are sent
            // in either case.
            inBatch.set(false);
            database.endTransaction();
            notifyPendingUris();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numValues = values.length;
        database = openHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                // Calls insertInternal directly, so rows get neither a transaction nor a
                // notification of their own. A yield between rows commits the rows inserted so
                // far, and those rows stay committed even if a later row throws.
                insertInternal(uri, values[i]);
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only when no exception was thrown; otherwise the queued URIs wait for the next
        // notifyPendingUris call. The count returned is the array length, whatever insertInternal
        // returned; an empty array gives 0.
        notifyPendingUris();
        return numValues;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retValue = 0;
        // Outside a batch, the delete gets its own transaction and notifications go out after it
        // ends. Inside a batch, applyBatch owns both.
        if (!isInBatch()) {
            database = openHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                retValue = deleteInternal(uri, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingUris();
        } else {
            retValue = deleteInternal(uri, selection, selectionArgs);
        }
        return retValue;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retValue = null;
        // Same pattern as delete: a standalone transaction with its own notification, or direct
        // execution inside applyBatch's transaction.
        if (!isInBatch()) {
            database = openHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                retValue = insertInternal(uri, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingUris();
        } else {
            retValue = insertInternal(uri, values);
        }
        return retValue;
    }

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper(getContext());
        // Created here rather than at declaration, so addPendingUri and notifyPendingUris depend
        // on onCreate having run.
        pendingUris = new HashSet<Uri>();
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retValue = 0;
        // Same pattern as delete and insert: a standalone transaction with its own notification,
        // or direct execution inside applyBatch's transaction.
        if (!isInBatch()) {
            database = openHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                retValue = updateInternal(uri, values, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingUris();
        } else {
            retValue = updateInternal(uri, values, selection, selectionArgs);
        }

        return retValue;
    }
}
