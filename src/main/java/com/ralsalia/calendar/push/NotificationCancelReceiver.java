/*
 * Runs when a push notification is dismissed, through the delete intent PushService attaches, and
 * only logs; the notify id, push id and type extras are not read.
 */
package com.ralsalia.calendar.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.base.log.Logger;

/**
 * NotificationCancelReceiver: listen Notification cancel event.
 */
public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.info("NotificationCancelReceiver", " Notification Cancel");
    }
}
