package com.ralsalia.calendar.provider;

import android.net.Uri;

/**
 * The app's own provider: authority, tables and their URIs (content://com.ralsalia.calendar/<table>
 * and <table>/<id>).
 */
public class CalendarContract {

    public static final String AUTHORITY = "com.ralsalia.calendar";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Reminders; a repeat row points at its first reminder through eventReminderInstanceId.
     */
    public static class EventReminderTable {
        public static final String TABLE = "eventReminder";
        public static final Uri contentUri = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
    }

    /**
     * The category given to an event.
     */
    public static class CategoryTable {
        public static final String TABLE = "eventCategory";
        public static final Uri contentUri = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
    }
}
