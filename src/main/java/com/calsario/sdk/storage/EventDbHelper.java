/*
 * Queues events in a singleton SQLite database, one JSON string per row with a caller-supplied
 * millisecond timestamp. saveEvent adds a row. loadEvents reads every row oldest first, parses
 * each back into an EventRecord and reports the timestamp of the final row. Passing that value to
 * deleteEventsBefore removes every row stamped at or before it, while clearEvents empties the
 * table. Schema version 2 added the time column and its index.
 */
package com.calsario.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.calsario.sdk.Statistics;
import com.calsario.sdk.model.EventRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide SQLite store for queued events. Every method takes the write lock, as each closes
 * the shared database before returning, so each call reopens it.
 */
public class EventDbHelper extends SQLiteOpenHelper{

    /**
     * volatile so the double-checked creation in getInstance never hands a half-built helper to
     * another thread.
     */
    private static volatile EventDbHelper instance;

    private final String tableName = "events";
    private final String idColumn = "_id";
    private final String eventColumn = "_event";
    private final String timeColumn = "_event_time";
    private final String timeIndexName = "event_time_index";

    // Stored events together with the time of the last one read
    public static class EventBatch {
        public List<EventRecord> events;
        public long lastEventTime;

        public EventBatch(List<EventRecord> events, long lastEventTime) {
            this.events = events;
            this.lastEventTime = lastEventTime;
        }
    }

    public EventDbHelper(Context context){
        // Version 2 is the schema with the _event_time column; a database still at version 1 goes
        // through onUpgrade instead of onCreate.
        super(context, "EventsDB.db", null, 2);
    }

    private final String createTableSql =
            "CREATE TABLE IF NOT EXISTS " +
                    tableName +
                    "(" +
                    idColumn +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    eventColumn +
                    " TEXT NOT NULL,"+
                    "check("+eventColumn+" <> ''));";

    /**
     * NOT NULL rejects a null event and the CHECK rejects an empty one, so saveEvent returns false
     * for either input.
     */
    private final String createTableWithTimeSql =
            "CREATE TABLE IF NOT EXISTS " +
                    tableName +
                    "(" +
                    idColumn +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    eventColumn +
                    " TEXT NOT NULL," +
                    timeColumn +
                    " INTEGER," +
                    "check(" +
                    eventColumn +
                    " <> ''));";

    /**
     * This statement has no IF NOT EXISTS, so it must run only where the index cannot exist yet:
     * after the drop in onCreate, or in the one-time upgrade from version 1.
     */
    private final String createIndexSql =
            "CREATE INDEX " + timeIndexName + " ON " + tableName + "(" + timeColumn + ");";

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Dropping the table also drops any index on it, so the index creation below cannot
        // collide with a leftover one.
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
        database.execSQL(createTableWithTimeSql);
        database.execSQL(createIndexSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1) {
            // previous versions didn't have a timestamp column, so set it
            // to the current time
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + timeColumn + " INTEGER DEFAULT " + System.currentTimeMillis());
            db.execSQL(createIndexSql);
        }
    }

    /**
     * Statistics.context must be set before the first call, because that context is captured once
     * when the helper is built.
     */
    public static EventDbHelper getInstance() {

        if (instance == null) {
            synchronized (EventDbHelper.class) {
                if (instance == null) {
                    instance = new EventDbHelper(Statistics.context);
                }
            }
        }
        return instance;
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();


    /**
     * Returns true when insert gives back a row id. insert reports a constraint violation or other
     * error as -1, so a null or empty jsonStr gives false.
     */
    public boolean saveEvent(String jsonStr, long timestamp) {
        SQLiteDatabase mdb = null;
        try {
            writeLock.lock();
            mdb = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(eventColumn, jsonStr);
            cv.put(timeColumn, timestamp);
            return mdb.insert(tableName, null, cv) != -1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (mdb != null) {
                if (mdb.isOpen()) {
                    mdb.close();
                }
            }
            writeLock.unlock();
        }
    }


    /**
     * Rows come back sorted by time: stamps 100, 200 and 200 give three events and lastEventTime
     * 200, and an empty table gives an empty list and 0. If a row fails to read or parse, the loop
     * stops and the events read so far are returned. lastEventTime stays 0 unless the last row was
     * reached.
     */
    public EventBatch loadEvents(){
        List<EventRecord> result = new ArrayList<>();

        long lastEventTime = 0;
        SQLiteDatabase mdb = null;
        Cursor cursor = null;

        try {
            writeLock.lock();

            mdb = getWritableDatabase();
            cursor = mdb.rawQuery(
                    "SELECT * FROM " + tableName + " ORDER BY " + timeColumn + " ASC",
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    String eventStr = cursor.getString(cursor.getColumnIndex(eventColumn));
                    EventRecord event = new Gson().fromJson(eventStr, EventRecord.class);
                    result.add(event);

                    // Only the final row sets lastEventTime, and rows are in ascending order, so
                    // it holds the largest stored time.
                    if (cursor.isLast()) {
                        lastEventTime = cursor.getLong(cursor.getColumnIndex(timeColumn));
                    }
                } while(cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mdb != null) {
                if (mdb.isOpen()){
                    mdb.close();
                }
            }
            writeLock.unlock();
        }
        return new EventBatch(result, lastEventTime);
    }

    /**
     * Removes every row with no condition. Any exception is caught and ignored, so the caller gets
     * no signal about whether the delete happened.
     */
    public void clearEvents(){
        SQLiteDatabase mdb = null;
        try {
            writeLock.lock();
            mdb = getWritableDatabase();
            mdb.delete(tableName, null, null);
        } catch (Exception e) {

        }
        finally {
            if (mdb != null) {
                if (mdb.isOpen()) {
                    mdb.close();
                }
            }
            writeLock.unlock();
        }
    }

    /**
     * The bound is inclusive: before = 200 removes rows stamped 100 and 200 but keeps 201.
     * Exceptions are caught and ignored.
     */
    public void deleteEventsBefore(long before) {
        SQLiteDatabase mdb = null;
        try {
            writeLock.lock();
            mdb = getWritableDatabase();
            mdb.delete(tableName, timeColumn + " <=? ", new String[] { Long.toString(before) });
        } catch (Exception e) {

        }
        finally {
            if (mdb != null) {
                if (mdb.isOpen()) {
                    mdb.close();
                }
            }
            writeLock.unlock();
        }
    }
}
