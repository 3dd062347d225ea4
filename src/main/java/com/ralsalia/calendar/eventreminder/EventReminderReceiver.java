/*
 * Relaunches a fired reminder alarm's intent as EventReminderInfoActivity, keeping its data URI
 * and extras; NEW_TASK is required when starting an activity from a receiver.
 */
package com.ralsalia.calendar.eventreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, EventReminderInfoActivity.class);
        context.startActivity(intent);
    }
}
