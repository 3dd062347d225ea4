/*
 * Handles three intent actions and ignores any other. A timed show rebuilds the message and passes
 * it to FCMHelper.handleMessage. A timed dismiss cancels the notification whose id is in the int
 * extra message_id. A click builds an intent carrying the message and starts it. An exception from
 * any branch is only logged.
 */
package com.ralsadex.mibc.library.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ralsadex.mibc.library.push.FCMHelper;
import com.ralsadex.mibc.library.push.Message;
import com.ralsadex.mibc.library.push.MessageFactory;
import com.ralsadex.mibc.library.utils.PLog;

import org.json.JSONObject;

/**
 * What FCMHelper's alarms and notifications deliver: show a timed message, dismiss it, and a
 * notification click, which opens the message's activity (else the app) with the message.
 */
public class PushInternalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PushInternalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PLog.i(TAG, "onReceive %s", action);
        try {
            if ("com.ralsadex.mibc.library.ACTION_TIME_SHOW".equals(action)) {
                FCMHelper.handleMessage(context, timedMessage(context, intent));
            } else if ("com.ralsadex.mibc.library.ACTION_TIME_DISMISS".equals(action)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing message_id extra cancels notification 0.
                manager.cancel(intent.getIntExtra("message_id", 0));
            } else if ("ACTION_CLICK_FROM_NOTIFICATION".equals(action)) {
                Message message = intent.getParcelableExtra("EXTRA_MESSAGE");
                // The copy keeps the extra and flag added below out of the message's own intent;
                // with neither a message intent nor a launch intent nothing opens.
                Intent open = message != null && message.startActivityIntent != null
                        ? new Intent(message.startActivityIntent)
                        : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (open != null) {
                    open.putExtra("com.ralsadex.push.library_message", message);
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context.
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(open);
                }
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }
    }

    /** From API 24 the message waits in the default preferences under its id, else in the intent. */
    private static Message timedMessage(Context context, Intent intent) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String id = intent.getStringExtra("message_id");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String json = sp.getString(id, null);
            // The entry is removed once read, so this path shows a stored message at most once; a
            // missing entry yields null, which is passed on to handleMessage.
            sp.edit().remove(id).apply();
            return json == null ? null : MessageFactory.message(context, new JSONObject(json));
        }
        return intent.getParcelableExtra("EXTRA_MESSAGE");
    }
}
