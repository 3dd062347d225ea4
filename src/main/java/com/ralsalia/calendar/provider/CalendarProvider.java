/*
 * Serves the reminder and category tables through one SQLite database. Each URI maps to a matcher
 * code: half the code picks the table in TABLES, and the parity tells a whole table from one row.
 * For a row URI, where and args add an _id test and its argument in front of the caller's own.
 * Queries watch their URI for changes. Insert, delete and update notify observers only when a row
 * was actually written. The helper is made in onCreate, which runs before any other call.
 */
package com.ralsalia.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Stores the tables of CalendarContract in SQLite. A <table>/<id> URI narrows the selection to
 * that row.
 */
public class CalendarProvider extends ContentProvider {

    /**
     * The order here fixes the matcher codes: table i gets codes 2i and 2i+1, so a table added at
     * the end leaves the existing codes unchanged.
     */
    private static final String[] TABLES = {
            CalendarContract.EventReminderTable.TABLE, CalendarContract.CategoryTable.TABLE};

    /**
     * Shared by every provider instance and filled once in the static block below.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // even codes: the table, odd codes: one row of it
            matcher.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
            // "#" matches digits only. eventReminder/7 gets code 1; eventCategory/7 gets code 3,
            // and 3 / 2 = 1 picks the category table.
            matcher.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    /**
     * The database file is created or opened on the first getReadableDatabase or
     * getWritableDatabase call below, not here.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Throwing here keeps an unknown URI from being read as table 0, because NO_MATCH is -1 and -1
     * / 2 is 0 in Java.
     */
    private static int match(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * For a row URI, the id test comes first and the caller's clause is wrapped in parentheses so
     * an OR inside it cannot widen the match past that row. For example, "a = ? OR b = ?" becomes
     * "_id = ? AND (a = ? OR b = ?)".
     */
    private static String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    /**
     * The selection arguments, led by the row id for a <table>/<id> URI.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[count + 1];
        // The digits matched by "#" are bound to the first ?, which lines up with the _id test
        // that where puts first.
        all[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, count);
        }
        return all;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor watches the URI, so a change notified on the table URI or on one of its row
        // URIs reaches it.
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = TABLES[match(uri) / 2];
        // For example, eventCategory/3 gives
        // vnd.android.cursor.item/com.ralsalia.calendar.eventCategory.
        return (match(uri) % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + CalendarContract.AUTHORITY + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // A row URI already names an id, so it cannot take a new row.
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Insert needs a table URI: " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        // SQLiteDatabase.insert returns -1 when the row is not written. Returning null tells the
        // caller this, and no observer is notified.
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), args(uri, selectionArgs));
        // When no row matched, observers are not woken for a write that changed nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "calendar.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when calendar.db does not exist yet. eventReminderInstanceId is 0 when an
            // insert leaves it out.
            db.execSQL("CREATE TABLE " + CalendarContract.EventReminderTable.TABLE + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "eventReminderTitle TEXT,"
                    + "eventReminderTime INTEGER,"
                    + "eventReminderRepeat INTEGER,"
                    + "eventReminderTimezone TEXT,"
                    + "eventReminderInstanceId INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + CalendarContract.CategoryTable.TABLE + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "eventId INTEGER,"
                    + "categoryId INTEGER,"
                    + "color INTEGER,"
                    + "categoryName TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
