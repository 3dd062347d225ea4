/*
 * Runs reminder jobs one intent at a time on IntentService's worker thread, and EXTRA_REPEAT_TOKEN
 * chooses the job: 1 applies a batch of inserts and posts the new reminders to a Handler, 2 sets
 * one alarm per reminder, and 3 cancels alarms by id. The Handler travels through a static field
 * that start overwrites, so a token 1 job reports to whichever handler the latest start call
 * supplied. Any failure inside a job is printed, and the job ends without a reply.
 */
package com.ralsalia.calendar.eventreminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ralsalia.calendar.provider.CalendarContract;

import java.util.ArrayList;

public class EventReminderService extends IntentService {

    /**
     * Static because the system creates the service instance; null means token 1 results are
     * dropped.
     */
    private static Handler resultHandler;

    public EventReminderService() {
        super("EventReminderService");
    }

    public EventReminderService(String name) {
        super(name);
    }

    public static void start(Context context, Handler handler, final Intent intent) {
        EventReminderService.resultHandler = handler;
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing token reads as -1, which, like any unknown token, does nothing.
        int token = intent.getIntExtra("EXTRA_REPEAT_TOKEN", -1);
        switch (token) {
            case 1:
                try {
                    ArrayList<ContentProviderOperation> operations = intent
                            .getParcelableArrayListExtra("EXTRA_REPEAT_OPERATION");
                    // All inserts go in one batch, and the results come back in operation order.
                    ContentProviderResult[] results = getContentResolver().applyBatch(CalendarContract.AUTHORITY, operations);
                    ArrayList<String> reminderTimes = intent.getStringArrayListExtra("EXTRA_REPEAT_EVENT_REMINDER_TIME");
                    String title = intent.getStringExtra("EXTRA_REPEAT_EVENT_REMINDER_TITLE");
                    ArrayList<EventReminder> reminders = new ArrayList<EventReminder>();
                    for (int i = 0; i < results.length; i++) {
                        // The last path segment of each result URI is the new row id (.../17 gives
                        // 17), paired by index with the matching time string.
                        reminders.add(new EventReminder(Integer.valueOf(results[i].uri.getLastPathSegment()), title, Long
                                .valueOf(reminderTimes.get(i))));
                    }
                    if (resultHandler != null) {
                        Message msg = resultHandler.obtainMessage();
                        msg.what = token;
                        // msg.what is 1 and msg.obj is the list; those reminders carry only id,
                        // title and time.
                        msg.obj = reminders;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    ArrayList<EventReminder> reminders = intent.getParcelableArrayListExtra("EXTRA_REPEAT_EVENT_REMINDER");
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    for (int i = 0; i < reminders.size(); i++) {
                        // Built like the intent in EventReminderManager.scheduleReminder, so
                        // cancelReminder or token 3 can cancel this alarm.
                        Intent alarmIntent = new Intent(EventReminderService.this, EventReminderReceiver.class);
                        alarmIntent.putExtra("title_reminder", reminders.get(i).getTitle());
                        alarmIntent.putExtra("beginTime_reminder", reminders.get(i).getBeginTime());
                        Uri uri = ContentUris.withAppendedId(CalendarContract.EventReminderTable.contentUri,
                                reminders.get(i).getReminderId());
                        alarmIntent.setData(uri);
                        // Request code 0: the alarm is identified by component and data URI, so
                        // each reminder id has one alarm and a new one replaces it, extras too.
                        PendingIntent pendingIntent = PendingIntent
                                .getBroadcast(EventReminderService.this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, reminders.get(i).getBeginTime(), pendingIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    ArrayList<Integer> reminderIds = intent.getIntegerArrayListExtra("EXTRA_REPEAT_EVENT_REMINDER_ID");
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    for (int i = 0; i < reminderIds.size(); i++) {
                        Intent dismissIntent = new Intent(EventReminderService.this, EventReminderReceiver.class);
                        // Matches alarms set by token 2 or scheduleReminder through component and
                        // URI; flags 0 is enough to build a PendingIntent for cancel.
                        Uri uri = ContentUris.withAppendedId(CalendarContract.EventReminderTable.contentUri,
                                reminderIds.get(i));
                        dismissIntent.setData(uri);

                        PendingIntent pendingIntent = PendingIntent
                                .getBroadcast(EventReminderService.this, 0, dismissIntent, 0);

                        alarmManager.cancel(pendingIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
