/*
 * Runs asynchronous queries, updates, inserts and deletes on the event reminder table and hands
 * the results to one registered ReminderCallback. Each request method starts its operation with
 * its own integer token, and the matching on… override uses that token to decide whether to pass
 * the result on. Queries 10 to 14 become a list of EventReminder items, updates 15 to 17 and
 * deletes 20 to 22 pass on a row count, and insert 18 passes on the new row's Uri. The callback is
 * read when results arrive, so setCallback should come before the requests whose results are
 * wanted.
 */
package com.ralsalia.calendar.eventreminder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;

import com.ralsalia.calendar.eventlist.model.EventListItem;
import com.ralsalia.calendar.helper.AsyncQueryHelper;
import com.ralsalia.calendar.provider.CalendarContract.EventReminderTable;

import java.util.ArrayList;

public class ReminderQueryHandler extends AsyncQueryHelper {

    /**
     * The only receiver of results; while null, every result is dropped.
     */
    private ReminderCallback callback;

    public ReminderQueryHandler(ContentResolver cr) {
        super(cr);
    }

    @Override
    public void onQueried(int token, Object cookie, Cursor cursor) {
        // Only tokens 10 to 14, the ones the query methods below use, are read into a list.
        switch (token) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                ArrayList<EventListItem> reminderList = new ArrayList<>();
                try {
                    // Each row becomes an EventReminder; an empty result makes moveToFirst return
                    // false and yields an empty list.
                    if (cursor.moveToFirst()) {
                        do {
                            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                            String title = cursor.getString(cursor
                                    .getColumnIndex("eventReminderTitle"));
                            long beginTime = cursor.getLong(cursor
                                    .getColumnIndex("eventReminderTime"));
                            int repeat = cursor.getInt(cursor
                                    .getColumnIndex("eventReminderRepeat"));
                            String timezone = cursor.getString(cursor
                                    .getColumnIndex("eventReminderTimezone"));
                            int instanceId = cursor.getInt(cursor
                                    .getColumnIndex("eventReminderInstanceId"));

                            // _ID fills both the item id and the reminder id, and the stored time
                            // fills both the item time and the begin time, so either getter of a
                            // pair returns the same value.
                            EventReminder item = new EventReminder();
                            item.setItemId(id);
                            item.setItemTitle(title);
                            item.setItemTime(beginTime);
                            item.setRepeatType(repeat);
                            item.setTimeZone(timezone);
                            item.setInstanceId(instanceId);
                            item.setReminderId(id);
                            item.setBeginTime(beginTime);
                            item.setTitle(title);
                            reminderList.add(item);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // If reading a row fails, the rows already built are still delivered below.
                    e.printStackTrace();
                } finally {
                    // The cursor is closed before the callback runs, and the callback is reached
                    // from finally, so the caller gets a list (possibly partial or empty) even
                    // after a failure; the token tells it which query produced the list.
                    if (cursor != null)
                        cursor.close();
                    if (callback != null) {
                        callback.onQueried(token, reminderList);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onUpdated(int token, Object cookie, int result) {
        // Tokens 15, 16 and 17 come from updateReminder, updateInstance and updateByIdOrInstance;
        // result is the number of rows changed.
        switch (token) {
            case 15:
            case 16:
            case 17:
                if (callback != null)
                    callback.onUpdated(result);
        }
    }

    @Override
    public void onInserted(int token, Object cookie, Uri uri) {
        // 18 is insertReminder's token; the Uri identifies the new row.
        switch (token) {
            case 18:
                if (callback != null)
                    callback.onInserted(uri);
        }
    }

    @Override
    public void onDeleted(int token, Object cookie, int result) {
        // deleteById, deleteInstanceFrom and deleteByIdOrInstance use 20, 21 and 22; result is the
        // number of rows removed.
        switch (token) {
            case 19:
            case 20:
            case 21:
            case 22:
                if (callback != null)
                    callback.onDeleted(result);
        }
    }

    public void queryById(int reminderId){
        // Token 10; the id is appended to the table Uri, so only that one row is addressed.
        Uri uri = ContentUris.withAppendedId(EventReminderTable.contentUri,reminderId);
        queryHandler.startQuery(10,null,uri,null,null,null,null);
    }

    /**
     * Queries with token 12 over 00:00:00 to 23:59:59 of the given date in that Time's timezone;
     * only year, month and monthDay of the argument are used.
     */
    public void queryDay(Time time) {
        Time startTime = new Time(time.timezone);
        startTime.year = time.year;
        startTime.month = time.month;
        startTime.monthDay = time.monthDay;

        startTime.hour = 0;
        startTime.minute = 0;
        startTime.second = 0;

        Time endTime = new Time(time.timezone);
        endTime.year = time.year;
        endTime.month = time.month;
        endTime.monthDay = time.monthDay;
        endTime.hour = 23;
        endTime.minute = 59;
        endTime.second = 59;

        long from = startTime.toMillis(false);
        long to = endTime.toMillis(false);

        // Both bounds are milliseconds compared against the stored eventReminderTime, and between
        // includes both ends.
        String selection = "eventReminderTime between ? and ?";
        String[] args = new String[]{
                String.valueOf(from),String.valueOf(to)
        };
        queryHandler.startQuery(12,null,EventReminderTable.contentUri,null,selection,args,null);
    }

    /**
     * Like queryDay, but the window runs from midnight of start's date to 23:59:59 of end's date,
     * each in its own Time's timezone; token 11. If end's date is before start's, no row can
     * match.
     */
    public void queryDayRange(Time start,Time end) {
        Time startTime = new Time(start.timezone);
        startTime.year = start.year;
        startTime.month = start.month;
        startTime.monthDay = start.monthDay;

        startTime.hour = 0;
        startTime.minute = 0;
        startTime.second = 0;

        Time endTime = new Time(end.timezone);
        endTime.year = end.year;
        endTime.month = end.month;
        endTime.monthDay = end.monthDay;
        endTime.hour = 23;
        endTime.minute = 59;
        endTime.second = 59;

        long from = startTime.toMillis(false);
        long to = endTime.toMillis(false);

        String selection = "eventReminderTime between ? and ?";
        String[] args = new String[]{
                String.valueOf(from),String.valueOf(to)
        };
        queryHandler.startQuery(11,null,EventReminderTable.contentUri,null,selection,args,null);
    }

    /**
     * Token 14; one id is bound to both placeholders. For id 7 the result is the row with _ID 7
     * plus every row whose eventReminderInstanceId is 7.
     */
    public void queryByIdOrInstance(int id) {
        String selection = BaseColumns._ID + " = ? or eventReminderInstanceId = ?";
        String[] args = new String[]{String.valueOf(id),String.valueOf(id)};
        queryHandler.startQuery(14,null,EventReminderTable.contentUri,null,selection,args,null);
    }
    /**
     * Token 13; rows of one instance group whose time is at or after beginTime.
     */
    public void queryInstanceFrom(int instanceId, long beginTime) {
        String selection = "eventReminderInstanceId = ? and eventReminderTime >= ?";
        String[] args = new String[]{
                String.valueOf(instanceId),String.valueOf(beginTime)
        };

        queryHandler.startQuery(13,null,EventReminderTable.contentUri,null,selection,args,null);
    }

    /**
     * Writes title, time and repeat to the single row with this id. The time comes from
     * getBeginTime, not the list item's time text. Timezone and instance id are left as stored.
     */
    public void updateReminder(EventReminder item) {
        ContentValues values = new ContentValues();
        values.put("eventReminderTitle", item.getTitle());
        values.put("eventReminderTime", item.getBeginTime());
        values.put("eventReminderRepeat", item.getRepeatType());
        Uri uri = ContentUris.withAppendedId(EventReminderTable.contentUri,item.getReminderId());
        queryHandler.startUpdate(15,null,uri,values,null,null);
    }

    /**
     * Matches the same rows as queryInstanceFrom, using condition's instance id and begin time,
     * and writes item's title and repeat to them; stored times stay unchanged. Token 16.
     */
    public void updateInstance(EventReminder condition, EventReminder item) {
        String selection = "eventReminderInstanceId = ? and eventReminderTime >= ?";
        String[] args = new String[]{
                String.valueOf(condition.getInstanceId()),String.valueOf(condition.getBeginTime())
        };

        ContentValues values = new ContentValues();
        values.put("eventReminderTitle", item.getTitle());
        values.put("eventReminderRepeat", item.getRepeatType());
        queryHandler.startUpdate(16,null,EventReminderTable.contentUri,values,selection,args);

    }

    public void updateByIdOrInstance(EventReminder condition,EventReminder item) {
        // only update same id reminders
        int id;
        // A condition with instance id 0 or less uses its own reminder id as the key, otherwise
        // its instance id. For example, reminder 12 with instance id 7 gives key 7, and the
        // selection then matches _ID 7 or instance id 7.
        if(condition.getInstanceId() <= 0) {
            id = condition.getReminderId();
        }else {
            id = condition.getInstanceId();
        }
        String selection = BaseColumns._ID + " = ? or eventReminderInstanceId = ?";
        String[] args = new String[]{String.valueOf(id),String.valueOf(id)};
        // Only title and repeat are written, so every matched row keeps its own time. Token 17.
        ContentValues values = new ContentValues();
        values.put("eventReminderTitle", item.getTitle());
        values.put("eventReminderRepeat", item.getRepeatType());
        queryHandler.startUpdate(17,null,EventReminderTable.contentUri,values,selection,args);
    }

    /**
     * Token 18; writes title, time, repeat and timezone, but not an instance id.
     */
    public void insertReminder(EventReminder item) {
        ContentValues values = new ContentValues();
        values.put("eventReminderTitle",item.getTitle());
        values.put("eventReminderTime",item.getBeginTime());
        values.put("eventReminderRepeat",item.getRepeatType());
        values.put("eventReminderTimezone",item.getTimeZone());
        queryHandler.startInsert(18,null,EventReminderTable.contentUri,values);
    }

    /**
     * Token 20; removes only the row with this _ID.
     */
    public void deleteById(int id) {
        Uri uri = EventReminderTable.contentUri;
        String selection = BaseColumns._ID + " = ? ";
        String[] args = new String[]{
                String.valueOf(id)
        };
        queryHandler.startDelete(20,null,uri,selection,args);
    }

    /**
     * Token 21; uses the same selection as queryInstanceFrom, so it removes exactly the rows that
     * query would return.
     */
    public void deleteInstanceFrom(int instanceId, long beginTime) {
        Uri uri = EventReminderTable.contentUri;
        String selection = "eventReminderInstanceId = ? and eventReminderTime >= ?";
        String[] args = new String[]{
                String.valueOf(instanceId),String.valueOf(beginTime)
        };
        queryHandler.startDelete(21,null,uri,selection,args);
    }

    /**
     * Token 22; removes the row with this _ID and every row whose instance id equals it.
     */
    public void deleteByIdOrInstance(int id) {
        Uri uri = EventReminderTable.contentUri;
        String selection = BaseColumns._ID + " = ? or eventReminderInstanceId = ?";
        String[] args = new String[]{String.valueOf(id),String.valueOf(id)};
        queryHandler.startDelete(22,null,uri,selection,args);
    }

    /**
     * Replaces any earlier callback; results that arrive afterward go to the new one.
     */
    public void setCallback(ReminderCallback callback) {
        this.callback = callback;
    }

    /**
     * onQueried receives the token so one callback can tell the five queries apart.
     */
    public interface ReminderCallback {
        void onQueried(int token, ArrayList<EventListItem> list);
        void onDeleted(int result);
        void onUpdated(int result);
        void onInserted(Uri uri);
    }

    /**
     * Every method is empty, so a subclass overrides only the results it needs.
     */
    public static abstract class ReminderCallbackAdapter implements ReminderCallback {

        @Override
        public void onQueried(int token, ArrayList<EventListItem> list) {

        }

        @Override
        public void onDeleted(int result) {

        }

        @Override
        public void onUpdated(int result) {

        }

        @Override
        public void onInserted(Uri uri) {

        }
    }
}
