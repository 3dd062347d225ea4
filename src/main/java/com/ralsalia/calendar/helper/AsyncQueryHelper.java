/*
 * Wraps the platform AsyncQueryHandler so that subclasses receive the results of background
 * content-resolver queries, inserts, updates and deletes through four abstract callbacks. Callers
 * start operations on the protected queryHandler with a token. When an operation finishes, the
 * matching QueryHandler override passes token, cookie and result on to the outer helper's abstract
 * method. cancelQuery hands the same token to cancelOperation to drop pending work.
 */
package com.ralsalia.calendar.helper;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public abstract class AsyncQueryHelper {

    protected QueryHandler queryHandler;
    private ContentResolver resolver;

    public AsyncQueryHelper(ContentResolver resolver) {
        this.resolver = resolver;
        this.queryHandler = new QueryHandler(resolver);
    }

    /**
     * The token must match the one used to start the operation, since AsyncQueryHandler cancels by
     * token.
     */
    public void cancelQuery(int token) {
        if (this.queryHandler != null) {
            this.queryHandler.cancelOperation(token);
        }
    }


    /**
     * Non-static inner class, so each handler holds its outer helper and can dispatch into it.
     * Each override runs the base-class handling before forwarding.
     */
    public class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            AsyncQueryHelper.this.onQueried(token, cookie, cursor);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            AsyncQueryHelper.this.onUpdated(token, cookie, result);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            AsyncQueryHelper.this.onInserted(token, cookie, uri);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            AsyncQueryHelper.this.onDeleted(token, cookie, result);
        }
    }

    /**
     * Nothing here closes the cursor, so the implementation owns it once it is delivered.
     */
    public abstract void onQueried(int token, Object cookie, Cursor cursor);

    public abstract void onInserted(int token, Object cookie, Uri uri);

    public abstract void onDeleted(int token, Object cookie, int result);

    public abstract void onUpdated(int token, Object cookie, int result);

}
