/*
 * Turns a Firebase push payload into a Message and either shows it as a notification, forwards it
 * inside the app or starts a service or broadcast. parseMessage checks the show-notification
 * preference, builds the Message through MessageFactory and passes it to handleMessageDelay.
 * handleMessageDelay either calls handleMessage at once or sets AlarmManager alarms for the
 * message's time window. handleMessage picks the route from msg.action. Notification building goes
 * through buildNotificationFrom, with a channel added on Android O and later. Every notification,
 * alarm and click PendingIntent is keyed by message.id, so a later message with the same id
 * replaces the earlier one's notification and pending intents.
 */
package com.ralsadex.mibc.library.push;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralsadex.mibc.library.R;
import com.ralsadex.mibc.library.TclPusher;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.receiver.PushInternalBroadcastReceiver;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * FireBase Cloud Message Helper
 */
public class FCMHelper {

    private static final String TAG = "FCMHelper";

    /**
     * Base of the notification channel id; buildAndroidONotification appends suffixes to it for
     * each ring and vibrate combination.
     */
    private static String PUSH_CHANNEL_ID = "normal";

    /**
     * Handle Message from Firebase Cloud Message Service
     */
    public static void parseMessage(Context context, String msgString) {
        PLog.i(TAG, "FCM parse message : %s  ", msgString);
        // The preference defaults to true, so messages are processed unless the flag has been
        // stored as false; when it is false the payload is not even parsed.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TclPusher.ISSHOWNOTIFICATION, true)) {
            PLog.w(TAG, "enable push ");
            return;
        }
        JSONObject jobj = null;
        Message msg = null;
        try {
            // Malformed JSON, an unsupported protocolVersion (MessageFactory throws) or any
            // failure while handling lands in the catch, so the message is logged and dropped.
            jobj = new JSONObject(msgString);
            msg = MessageFactory.message(context, jobj);
            handleMessageDelay(context, msg);
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }

    }

    /**
     * A message with a positive startShowTime is timed against endShowTime; any other message goes
     * straight to handleMessage.
     */
    private static void handleMessageDelay(Context context, Message msg) {
        PLog.i(TAG, " handleMessageDelay ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!PushUtils.isNotificationEnabled(context)) {
                PLog.i(TAG, " isNotificationEnabled ");
            }
        }
        if (msg.startShowTime > 0) {
            long now = System.currentTimeMillis();
            // show now if inside the time window, register show/dismiss alarms if it is still to
            // come, and drop it once it has ended
            PLog.i(TAG, " shouldSpecificTimeShow, message.startShowTime -  current = %d",
                    (msg.startShowTime - now));
            // Example: start 1000, end 5000. At now 3000 it shows at once; at now 500 a show alarm
            // at 1000 and a dismiss alarm at 5000 are registered; at now 5000 nothing is shown.
            if (msg.startShowTime <= now && now < msg.endShowTime) {
                handleMessage(context, msg);
            } else if (now < msg.endShowTime) {
                // Both alarms are set only while the window has not ended, so a message whose
                // window has already passed is silently discarded.
                registerSpecificTimeShow(context, msg);
                registerSpecificTimeDismiss(context, msg);
            }
        } else {
            handleMessage(context, msg);
        }
    }

    /**
     * 按指定的时间显示msg
     */
    private static void registerSpecificTimeShow(Context context, Message message) {
        PLog.i(TAG, "registerSpecificTimeShow message is %s  ", message.toString());
        // Schedules a one-shot broadcast to PushInternalBroadcastReceiver with action
        // ACTION_TIME_SHOW at startShowTime.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent(context, PushInternalBroadcastReceiver.class);
        it.setAction("com.ralsadex.mibc.library.ACTION_TIME_SHOW");
        // On N and later the Message is stored as Gson JSON in default preferences under its id,
        // and the intent carries only that id as a String extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // store the message in preferences and pass only its id
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(String.valueOf(message.id), new Gson().toJson(message)).apply();
            it.putExtra("message_id", String.valueOf(message.id));
        } else {
            // Before N the Message itself is put in the intent under EXTRA_MESSAGE.
            it.putExtra("EXTRA_MESSAGE", message);
        }
        // Request code is message.id; the dismiss alarm uses the same code but a different action,
        // so the two PendingIntents stay separate.
        PendingIntent operation =
                PendingIntent.getBroadcast(context, message.id, it, PendingIntent.FLAG_ONE_SHOT);
        // setExact on KitKat and later keeps the alarm at the exact time; plain set there may be
        // deferred by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, message.startShowTime, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, message.startShowTime, operation);
        }
    }

    /**
     * 按指定的时间销毁msg
     */
    private static void registerSpecificTimeDismiss(Context context, Message message) {
        PLog.i(TAG, " registerSpecificTimeDismiss ");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent(context, PushInternalBroadcastReceiver.class);
        it.setAction("com.ralsadex.mibc.library.ACTION_TIME_DISMISS");
        // Here message_id is put as an int, unlike the String id the show alarm uses on N and
        // later.
        it.putExtra("message_id", message.id);
        PendingIntent operation =
                PendingIntent.getBroadcast(context, message.id, it, PendingIntent.FLAG_ONE_SHOT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, message.endShowTime, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, message.endShowTime, operation);
        }
    }

    /**
     * Routes by msg.action: 0 broadcasts custom data locally, 1 shows a notification unless the
     * start intent asks for control, 4 starts a service or sends a broadcast, and every other
     * value shows a notification.
     */
    public static void handleMessage(Context context, Message msg) {
        PLog.i(TAG, "handleMessage");
        if (msg == null) {
            PLog.w(TAG, "handleMessage is null");
            return;
        }

        switch (msg.action) {
            case 0: // 透传
                sendCustomData(context, msg);
                break;
            case 1: // Start activity
                Intent intent = msg.startActivityIntent;
                if (intent != null) {
                    // When the start intent has Control set to the string "true", the message is
                    // handed to in-app listeners through a local broadcast and no notification is
                    // posted.
                    if ("true".equals(intent.getStringExtra("Control"))) {
                        Intent it = new Intent(TclPusher.ACTION_CONTROLNOTIFICATION);
                        it.putExtra("com.ralsadex.push.library_message", msg);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
                        return;
                    }
                }
                PLog.i(TAG, "only open app");
                fireNotification(context, msg);
                break;
            case 4://start service or broadcast
                PLog.i(TAG, "service = : %s ", msg.toString());
                if (msg.isStartService) {
                    gotoStartService(context, msg);
                    // The flag is cleared after the start attempt, so a second handleMessage call
                    // on this same object sends the broadcast instead if isStartBroadcast is set,
                    // or does nothing.
                    msg.isStartService = false;
                    PLog.i(TAG, "service = :  isStartService");
                } else if (msg.isStartBroadcast) {
                    // startBroadcastIntent is used as the action string of a new global broadcast.
                    context.sendBroadcast(new Intent(msg.startBroadcastIntent));
                }
                break;
            default:
                fireNotification(context, msg);
                break;
        }
    }

    /**
     * 透传
     */
    private static void sendCustomData(Context context, Message message) {
        Intent intent = new Intent(TclPusher.ACTION_MESSAGE);
        // Each custom key and value becomes a String extra on the ACTION_MESSAGE intent.
        for (Map.Entry<String, String> entry : message.customData.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Put after the custom entries, so a custom key equal to this one is overwritten by the
        // Message.
        intent.putExtra("com.ralsadex.push.library_message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * start a service
     */
    private static void gotoStartService(Context context, Message message) {
        // An empty class name or the literal text "null" means there is nothing to start.
        if (TextUtils.isEmpty(message.startServiceIntent) || "null".equalsIgnoreCase(message.startServiceIntent)) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are checked; if one has the same class name, no start
        // is made.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName()
                    .toString()
                    .equals(message.startServiceIntent)) {
                PLog.i(TAG, "service running ");
                return;
            }
        }
        Intent intent = new Intent();
        // The component uses this app's package name, so startServiceIntent must name a service
        // class inside this package.
        intent.setComponent(
                new ComponentName(context.getPackageName(), message.startServiceIntent));
        context.startService(intent);
    }

    /**
     * fire a notification
     */
    private static void fireNotification(Context context, Message message) {
        try {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android O and later the notification is built with a channel; earlier versions
            // use the builder alone. Any Throwable is logged, so a failed notification never
            // reaches the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.notify(message.id, buildAndroidONotification(context, message));
            } else {
                Notification notification = buildNotificationFrom(context, message).build();
                manager.notify(message.id, notification);
            }
        } catch (Throwable e) {
            PLog.printStackTrace(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static Notification buildAndroidONotification(Context context, Message message) {
        try {
            // channel, ring, vibrate
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Example: ring false and vibrate true gives "normal_no_ring"; both false gives
            // "normal_no_ring_no_vibrate". Each ring and vibrate combination gets its own channel
            // because a channel's sound and vibration cannot be changed after creation.
            StringBuilder sb = new StringBuilder(PUSH_CHANNEL_ID);
            if (!message.ring) {
                sb.append("_no_ring");
            }
            if (!message.vibrate) {
                sb.append("_no_vibrate");
            }
            String channelId = sb.toString();

            // The channel is named and described with the current message's title and content;
            // creating an existing channel id again only updates these texts.
            CharSequence channelName = message.title;
            String description = message.content;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);

            // A null sound makes the channel silent; channels play the default sound unless told
            // otherwise.
            if (!message.ring) {
                try {
                    notificationChannel.setSound(null, null);        // no ring
                } catch (Exception e) {
                    PLog.e(TAG, "buildAndroidONotification  setSound error : %s ", e.getMessage());
                }
            }
            notificationChannel.enableVibration(message.vibrate);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = buildNotificationFrom(context, message);
            // The channel id must match the channel created above, or Android O and later will not
            // post the notification.
            notificationBuilder.setChannelId(channelId);

            return notificationBuilder.build();
        } catch (Throwable e) {
            PLog.e(TAG, "buildAndroidONotification  error : %s ", e.getMessage());
        }
        // Reached only after a failure above; the fallback notification has no channel id.
        return buildNotificationFrom(context, message).build();
    }

    private static NotificationCompat.Builder buildNotificationFrom(Context context, Message message) {
        // The same icon resource is used for the small icon and, decoded, for the large icon.
        int iconResourceId = findIconResFrom(context, message);
        // Clearable messages auto-cancel on tap, non-clearable ones are ongoing, and
        // showOnLockScreen false hides the notification on the lock screen entirely.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(message.title)
                .setContentText(message.content)
                .setAutoCancel(true)
                .setColor(findColorFrom(context, message))
                .setSmallIcon(iconResourceId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResourceId))
                .setContentIntent(buildPendingIntentFrom(context, message))
                .setShowWhen(true)
                .setOngoing(!message.clearable)
                .setVisibility(message.showOnLockScreen ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET);

        PLog.i(TAG, "message.type : %d", message.messageType);
        // Expandable notifications
        switch (message.messageType) {
            // messageType 1 expands to the full content text and 2 expands to the icon bitmap; any
            // other value keeps the default collapsed layout.
            case 1: {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message.content);
                style.setBigContentTitle(message.title);
                builder.setStyle(style);
            }
            break;
            case 2: {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(message.title);
                style.bigPicture(BitmapFactory.decodeResource(context.getResources(), iconResourceId));
                builder.setStyle(style);
            }
            break;
            case 3: {
                // Type 3 also fires the click intent as a full-screen intent, with high priority.
                builder.setFullScreenIntent(buildPendingIntentFrom(context, message), true);
            }
            break;
        }
        // Sound
        int defaults = 0;
        // Sound and vibration bits are combined; setDefaults is called only if at least one is
        // set, so a silent, non-vibrating message keeps the builder defaults.
        if (message.ring) {
            defaults = defaults | Notification.DEFAULT_SOUND;
        }
        // Vibration
        if (message.vibrate && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            defaults = defaults | Notification.DEFAULT_VIBRATE;
        }
        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        // Pictures
        if (!TextUtils.isEmpty(message.iconUrl)) {
            // loadPicture runs on the calling thread; its result replaces the large icon from the
            // resource.
            Bitmap bitmap = NetworkManager.getInstance().loadPicture(message.iconUrl);
            builder.setLargeIcon(bitmap);
            // imageUrl is only read when iconUrl is also set, and a loaded image replaces any
            // style chosen from messageType above.
            if (!TextUtils.isEmpty(message.imageUrl)) {
                Bitmap largeBitmap =
                        NetworkManager.getInstance().loadPicture(message.imageUrl);
                if (largeBitmap != null) {
                    builder.setStyle((new NotificationCompat.BigPictureStyle()).setBigContentTitle(message.title)
                            .setSummaryText(message.content)
                            .bigLargeIcon(bitmap)
                            .bigPicture(largeBitmap));
                }
            }
        }
        return builder;
    }

    /**
     * Returns a color for setColor: a fixed value for system messages, otherwise the color
     * resource named in the app's Firebase meta-data.
     */
    private static int findColorFrom(Context context, Message message) {
        int colorResId = 0;
        try {
            if ("system".equalsIgnoreCase(message.level)) {
                colorResId = 0xFF303F9F;
            } else {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                colorResId = info.metaData
                        .getInt("com.google.firebase.messaging.default_notification_color", -1);
                // If the meta-data key is missing, -1 is passed to getColor, which fails; the
                // catch then returns 0, as it does when metaData is null.
                colorResId = ContextCompat.getColor(context, colorResId);
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
            colorResId = 0;
        }
        return colorResId;
    }

    /**
     * Get Notification Icon
     *
     * @return the configured icon, the launcher icon, or the library default icon
     */
    private static int findIconResFrom(Context context, Message message) {
        int iconResId = 0;
        // System messages always use the library icon, ignoring app meta-data and the launcher
        // icon.
        if ("system".equalsIgnoreCase(message.level)) {
            iconResId = R.drawable.push_ic_notify_smartphone_24dp;
            return iconResId;
        }
        // 1. try firebase default icon
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                iconResId = info.metaData
                        .getInt("com.google.firebase.messaging.default_notification_icon", -1);
                PLog.i(TAG, "notification  icon  res  = %d ", iconResId);
                // Order of choice: the Firebase meta-data icon if positive, then the launcher icon
                // if positive, then the library icon. Example: meta-data absent (-1) and launcher
                // icon set gives the launcher icon.
                if (iconResId > 0) return iconResId;
            }
            // 2. try launcher icon
            int launcherId = context.getApplicationInfo().icon;
            PLog.i(TAG, "notification  icon  launcherId  = %d ", launcherId);
            if (launcherId > 0) return launcherId;
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }
        // 3. library default icon
        return R.drawable.push_ic_notify_smartphone_24dp;
    }

    /**
     * @return pendingIntent delivering the notification click to the internal receiver
     */
    private static PendingIntent buildPendingIntentFrom(Context context, Message message) {
        // The click goes to the internal receiver with the Message attached, not straight to an
        // activity.
        Intent it = new Intent(context, PushInternalBroadcastReceiver.class);
        it.setAction("ACTION_CLICK_FROM_NOTIFICATION");
        it.putExtra("EXTRA_MESSAGE", message);
        // FLAG_UPDATE_CURRENT with request code message.id lets a newer message with the same id
        // replace the extras of an older pending click.
        return PendingIntent.getBroadcast(context, message.id, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
