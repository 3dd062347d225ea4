/*
 * Schedules and cancels wake-up alarms for reminders and expands a repeating reminder into stored
 * occurrences covering one year. A single reminder is handled directly with AlarmManager. Bulk
 * scheduling, bulk cancelling and the occurrence inserts are sent to EventReminderService as
 * intents whose EXTRA_REPEAT_TOKEN picks the job (1 insert, 2 schedule, 3 cancel). Each alarm
 * PendingIntent is built from the receiver component plus the reminder table URI with the id
 * appended, so a cancel finds the alarm that a schedule set.
 */
package com.ralsalia.calendar.eventreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;

import com.ralsalia.calendar.CalendarUtil;
import com.ralsalia.calendar.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventReminderManager {

    /**
     * When the alarm fires at the begin time, even while the device sleeps, EventReminderReceiver
     * opens the info screen with this intent's data and extras.
     */
    public static void scheduleReminder(Context context, EventReminder reminder) {
        Intent intent = new Intent(context, EventReminderReceiver.class);
        intent.putExtra("title_reminder", reminder.getTitle());
        intent.putExtra("beginTime_reminder", reminder.getBeginTime());
        Uri uri = ContentUris.withAppendedId(CalendarContract.EventReminderTable.contentUri, reminder.getReminderId());
        intent.setData(uri);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Matched by component and data URI only, so scheduling the same reminder id again
        // replaces its alarm, and FLAG_UPDATE_CURRENT puts the new title and time in its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getBeginTime(), pendingIntent);
    }

    public static void scheduleReminders(Context context, ArrayList<EventReminder> reminders) {
        Intent intent = new Intent(context, EventReminderService.class);
        intent.putExtra("EXTRA_REPEAT_TOKEN", 2);
        intent.putParcelableArrayListExtra("EXTRA_REPEAT_EVENT_REMINDER", reminders);
        EventReminderService.start(context, null, intent);
    }

    /**
     * Rebuilds the same component and data URI as scheduleReminder; AlarmManager matches on those,
     * not on extras, so the missing title and time do not matter.
     */
    public static void cancelReminder(Context context, int reminderId) {
        Intent intent = new Intent(context, EventReminderReceiver.class);
        Uri uri = ContentUris.withAppendedId(CalendarContract.EventReminderTable.contentUri, reminderId);
        intent.setData(uri);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelReminders(Context context, ArrayList<Integer> reminderIds) {
        Intent intent = new Intent(context, EventReminderService.class);
        intent.putExtra("EXTRA_REPEAT_TOKEN", 3);
        intent.putIntegerArrayListExtra("EXTRA_REPEAT_EVENT_REMINDER_ID", reminderIds);
        EventReminderService.start(context, null, intent);
    }

    /**
     * Repeat type 1 means no repetition; 2 daily, 3 weekly, 4 monthly and 5 yearly produce one
     * insert per occurrence after the first, up to the same clock time a year later. The
     * operations and their times go to the service as token 1, which reports the inserted
     * reminders to handler.
     */
    public static void scheduleRepeats(Context context, EventReminder reminder, Handler handler) {
        if (reminder.getRepeatType() != 1) {
            // collect the repeated occurrences up to one year after the first one
            long beginTime = reminder.getBeginTime();
            Time time = new Time(CalendarUtil.getTimeZoneId(context, null));
            time.set(beginTime);

            // The limit is the same month, day, hour and minute one year on, with seconds left at
            // zero.
            Time maxTime = new Time(CalendarUtil.getTimeZoneId(context, null));
            maxTime.year = time.year + 1;
            maxTime.month = time.month;
            maxTime.monthDay = time.monthDay;
            maxTime.hour = time.hour;
            maxTime.minute = time.minute;

            long maxTimeNext = maxTime.toMillis(false);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtil.getTimeZoneId(context, null)));
            calendar.setTimeInMillis(beginTime);

            // Counters advance from the original date instead of stepping the calendar, so a
            // monthly reminder on day 31 stays on 31 rather than drifting to 30 after a short
            // month.
            int year = time.year;
            int weekYear = calendar.getWeekYear();
            int weekNum = calendar.get(Calendar.WEEK_OF_YEAR);
            int selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            int month = calendar.get(Calendar.MONTH);
            int monthlyDay = calendar.get(Calendar.DAY_OF_MONTH);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ArrayList<String> reminderTimes = new ArrayList<String>();
            long nextTime = beginTime;
            do {
                ContentProviderOperation.Builder builder = null;
                switch (reminder.getRepeatType()) {

                    case 1:
                        return;
                    case 2:
                        // An overflowing day rolls over on conversion, so day 32 of January gives
                        // February 1.
                        time.monthDay++;
                        nextTime = time.toMillis(false);
                        break;
                    case 3:
                        // The week number is counted in the week-based year because the first week
                        // can start in the previous calendar year; a number past the last week
                        // rolls into the next year, since Calendar is lenient.
                        weekNum++;
                        calendar.set(Calendar.YEAR, weekYear);
                        calendar.set(Calendar.WEEK_OF_YEAR, weekNum);
                        calendar.set(Calendar.DAY_OF_WEEK, selectedDay);
                        nextTime = calendar.getTimeInMillis();
                        break;
                    case 4:
                        month++;
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        // Day 1 is set first so getActualMaximum measures the target month and an
                        // old day such as 31 cannot spill into the next month; month 12 of the
                        // kept year rolls to January of the next one.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        // months too short for the day are skipped
                        if (monthlyDay > calendar.getActualMaximum(Calendar.DATE)) {
                            // In a do-while, continue jumps to the condition with nextTime still
                            // at the last occurrence, so the loop moves on to the following month.
                            continue;
                        }
                        calendar.set(Calendar.DAY_OF_MONTH, monthlyDay);
                        nextTime = calendar.getTimeInMillis();
                        break;
                    case 5:
                        year++;
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        // A yearly reminder on February 29 is stored only in leap years.
                        if (monthlyDay > calendar.getActualMaximum(Calendar.DATE)) {
                            continue;
                        }
                        calendar.set(Calendar.DAY_OF_MONTH, monthlyDay);
                        nextTime = calendar.getTimeInMillis();
                        break;
                }
                // Checked before inserting, so an occurrence exactly at the limit is kept and
                // nothing later is.
                if (nextTime > maxTimeNext) {
                    break;
                }
                ContentValues values = new ContentValues();
                values.put("eventReminderTitle", reminder.getTitle());
                values.put("eventReminderTime", nextTime);
                values.put("eventReminderRepeat", reminder.getRepeatType());
                values.put("eventReminderTimezone", reminder.getTimeZone());
                // The source reminder's id becomes the instance id that links each copy to its
                // series.
                values.put("eventReminderInstanceId", reminder.getReminderId());
                builder = ContentProviderOperation.newInsert(CalendarContract.EventReminderTable.contentUri).withValues(values);
                ContentProviderOperation operation = builder.build();
                operations.add(operation);
                // Times are kept in the same order as the operations, since the service pairs
                // insert result i with time i.
                reminderTimes.add(String.valueOf(nextTime));
            } while (nextTime <= maxTimeNext);

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("EXTRA_REPEAT_EVENT_REMINDER_TIME", reminderTimes);

            Intent intent = new Intent(context, EventReminderService.class);
            intent.putExtra("EXTRA_REPEAT_TOKEN", 1);
            intent.putParcelableArrayListExtra("EXTRA_REPEAT_OPERATION", operations);
            intent.putExtra("EXTRA_REPEAT_EVENT_REMINDER_TITLE", reminder.getTitle());
            intent.putExtras(bundle);

            EventReminderService.start(context, handler, intent);
        }
    }
}
