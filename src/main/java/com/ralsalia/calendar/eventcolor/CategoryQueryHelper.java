/*
 * Runs asynchronous queries, inserts, updates and deletes on the category table through the
 * queryHandler inherited from AsyncQueryHelper, and forwards each result to one QueryListener.
 * Each start method tags its request with a fixed token: 5 for a query, 6 for an update, 7 for an
 * insert, 8 for a delete by row and 9 for a delete by category. Each callback ignores tokens other
 * than its own. Query rows link an event to a category; they are turned into EventCategory objects
 * and handed over both as a list paired with row ids and as a map keyed by event id.
 */
package com.ralsalia.calendar.eventcolor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.LongSparseArray;
import android.util.Pair;

import com.common.base.log.Logger;
import com.ralsalia.calendar.helper.AsyncQueryHelper;
import com.ralsalia.calendar.provider.CalendarContract;

import java.util.ArrayList;

public class CategoryQueryHelper extends AsyncQueryHelper {

    /**
     * Set with setListener. While it is null, every callback result is dropped.
     */
    private QueryListener listener;

    public CategoryQueryHelper(ContentResolver resolver) {
        super(resolver);
    }

    @Override
    public void onQueried(int token, Object cookie, Cursor cursor) {
        switch (token) {
            // Token 5 is the one queryByEventIds uses.
            case 5:
                ArrayList<Pair<Long, EventCategory>> list = new ArrayList<>();
                LongSparseArray<EventCategory> map = new LongSparseArray<>();
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // If any read here throws, the catch below ends the loop, and the
                                // rows read so far are still delivered.
                                long entityId = cursor.getLong(cursor.getColumnIndex("_id"));
                                long eventId = cursor.getLong(cursor.getColumnIndex("eventId"));
                                int categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
                                int color = cursor.getInt(cursor.getColumnIndex("color"));
                                String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));

                                EventCategory category = new EventCategory();
                                category.setId(categoryId);
                                category.setColor(color);
                                category.setName(categoryName);

                                // The list keeps one pair per row, pairing the row's _id with the
                                // category. That _id is the id the update and delete-by-row
                                // methods take.
                                list.add(Pair.create(entityId, category));
                                // If two rows share an eventId, the later row replaces the earlier
                                // one in the map, while the list keeps both.
                                map.put(eventId, category);

                            } while (cursor.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("EventCategoryResolverHelper", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // This runs in finally, so the listener is called even after an error or a
                    // null cursor, then with empty or partial results. onListLoaded always comes
                    // before onMapLoaded.
                    if (listener != null) {
                        listener.onListLoaded(list);
                        listener.onMapLoaded(map);
                    }
                }
                break;
        }
    }

    @Override
    public void onUpdated(int token, Object cookie, int result) {
        switch (token) {
            case 6:
                if (listener != null) {
                    // result is the count reported by the update, passed on unchanged.
                    listener.onUpdated(result);
                }
                break;
        }
    }

    @Override
    public void onInserted(int token, Object cookie, Uri uri) {
        switch (token) {
            case 7:
                if (listener != null) {
                    listener.onInserted(uri);
                }
                break;
        }
    }

    @Override
    public void onDeleted(int token, Object cookie, int result) {
        switch (token) {
            case 8:
            // Both delete tokens share one callback, so the listener cannot tell a single-row
            // delete from a delete by category.
            case 9:
                if (listener != null) {
                    listener.onDeleted(result);
                }
                break;
        }
    }

    public void queryByEventIds(long... eventIds) {
        // With no ids, no query is started and the listener gets no callback.
        if (eventIds.length == 0) {
            return;
        }
        // For three ids, the selection becomes "eventId IN ( ?, ?, ? )". The ids go in as bound
        // arguments, one placeholder each, and the last placeholder closes the bracket.
        StringBuilder where = new StringBuilder();
        where.append("eventId IN ( ");
        for (int i = 0; i < eventIds.length; i++) {
            if (i == eventIds.length - 1) {
                where.append("? )");
            } else {
                where.append("?, ");
            }
        }
        String[] selectionArgs = new String[eventIds.length];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = String.valueOf(eventIds[i]);
        }
        queryHandler.startQuery(5, null, CalendarContract.CategoryTable.contentUri, null, where.toString(), selectionArgs, null);
    }

    /**
     * id is a row _id from the query list. It is appended to the table URI so only that row
     * changes, and all three category fields are overwritten.
     */
    public void updateEventCategory(long id, EventCategory category) {
        ContentValues values = new ContentValues();
        values.put("color", category.getColor());
        values.put("categoryName", category.getName());
        values.put("categoryId", category.getId());
        queryHandler.startUpdate(6, null, ContentUris.withAppendedId(CalendarContract.CategoryTable.contentUri, id), values, null, null);
    }

    /**
     * Adds a new row linking the event to the category's current id, colour and name. The new
     * row's URI arrives in onInserted.
     */
    public void insertEventCategory(long eventId, EventCategory category) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("categoryId", category.getId());
        values.put("color", category.getColor());
        values.put("categoryName", category.getName());
        queryHandler.startInsert(7, null, CalendarContract.CategoryTable.contentUri, values);
    }

    public void deleteEventCategory(long id) {
        queryHandler.startDelete(8, null, ContentUris.withAppendedId(CalendarContract.CategoryTable.contentUri, id), null, null);
    }

    /**
     * Deletes every row whose categoryId matches, across all events, in one request.
     */
    public void deleteAllWithCategory(EventCategory category) {
        int categoryId = category.getId();
        queryHandler.startDelete(9, null, CalendarContract.CategoryTable.contentUri, "categoryId=?", new String[]{String.valueOf(categoryId)});
    }

    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    public interface QueryListener {
        void onListLoaded(ArrayList<Pair<Long, EventCategory>> recordList);
        void onMapLoaded(LongSparseArray<EventCategory> recordMap);
        void onUpdated(int result);
        void onInserted(Uri uri);
        void onDeleted(int result);
    }

    /**
     * Gives empty bodies for all five callbacks, so a subclass overrides only those it needs.
     */
    public abstract static class SimpleQueryListener implements QueryListener {
        @Override
        public void onListLoaded(ArrayList<Pair<Long, EventCategory>> recordList) {

        }

        @Override
        public void onMapLoaded(LongSparseArray<EventCategory> recordMap) {

        }

        @Override
        public void onUpdated(int result) {

        }

        @Override
        public void onInserted(Uri uri) {

        }

        @Override
        public void onDeleted(int result) {

        }
    }
}
