/*
 * Keeps push notifications flowing while the service lives: onCreate sets an inexact repeating
 * alarm whose Periodicity intent reaches onStartCommand about every half hour, which posts a load
 * request to a handler on the "push_io" looper. That request runs loadTask, which asks the
 * constellation repository for messages; its callback shows each message whose id is not yet
 * recorded in preferences. A receiver guarded by a permission accepts debug commands, queued on
 * the same work handler, and a switch for debug logging. The volatile loading flag, set by the
 * task and cleared by the callback, allows one fetch at a time.
 */
package com.ralsalia.calendar.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.common.base.event.EventCenter;
import com.common.base.log.Logger;
import com.common.base.util.CollectionUtils;
import com.common.base.util.Prefs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.ConstellationPush;
import com.ralsalia.base.biz.ConstellationRepository;
import com.ralsalia.base.ui.LoadState;
import com.ralsalia.base.ui.WebActivity;
import com.ralsalia.base.util.LooperManager;
import com.ralsalia.calendar.AllInOneActivity;
import com.ralsalia.calendar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * PushService: loads push messages in a background period and shows them as notifications.
 */
public class PushService extends Service {

    /**
     * True from onCreate until onDestroy.
     */
    private static boolean running = false;

    public PushService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only by start intents.
        return null;
    }

    private static final String TAG = "PushService";
    /**
     * The same id names the channel created on Android O and later and is passed to every builder,
     * so both must stay in step.
     */
    private static final String CHANNEL_ID = "constellation_push";
    /** Signature-level permission that senders of the debug and immediate commands must hold. */
    private static final String COMMAND_PERMISSION = "com.ralsalia.calendar.permission.PUSH_COMMAND";

    AlarmManager alarmManager;
    PendingIntent periodicIntent;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        running = true;
        notificationManager = (NotificationManager) this.getSystemService(
                NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Created on the thread that runs onCreate, the main thread for a service, so work done on
        // push_io can post results back there.
        mainHandler = new Handler();
        LooperManager looperManager = LooperManager.getInstance();
        // The looper is looked up by name, and onDestroy quits it under that same name.
        Looper looper = looperManager.getLooper("push_io");
        workHandler = new PushHandler(looper);

        // register commandReceiver, for senders signed like this app only
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(PushAction.KeyEventImmediate.toString());
        commandFilter.addAction(PushAction.KeyEventDebug.toString());
        // The permission argument lets only senders holding COMMAND_PERMISSION reach
        // commandReceiver; onDestroy must unregister it.
        registerReceiver(commandReceiver, commandFilter, COMMAND_PERMISSION, null);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PushService.class);
        intent.setAction(PushAction.Periodicity.toString());
        // A fixed request code with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time
        // the service is created, so the alarm below replaces the earlier one instead of adding
        // another.
        periodicIntent = PendingIntent.getService(
                this,
                8888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is the current time, so a load starts almost at once; RTC_WAKEUP wakes
        // the device for each trigger.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_HOUR,
                periodicIntent
        );
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        running = false;
        unregisterReceiver(commandReceiver);
        LooperManager looperManager = LooperManager.getInstance();
        looperManager.quitLooper("push_io");
    }

    private void showPushMessages(List<ConstellationPush> pushMessages) {
        // Position of the message in this batch, used in its notification id.
        int i = 0;
        for (ConstellationPush msg : pushMessages) {
            int notifyId = computeNotifyId(msg, i++);
            showPushNotification(msg, notifyId);
        }
    }

    /**
     * Example: on the 23rd, datePart is 3, and the third message (i = 2) gets 3 * 10 + 2 + 4884 =
     * 4916; a batch of more than ten messages runs into the next day's range of ids.
     */
    private int computeNotifyId(ConstellationPush msg, int i) {
        // Day of month mod 10, so the ids repeat every ten days.
        int datePart = (new Date().getDate()) % 10;
        return datePart * 10 + i + 4884;
    }

    /**
     * The value is a newline-separated list of push ids already shown.
     */
    private static String KEY_NOTIFY_ID = "last_notify_msg";

    private void addShownPushId(Context context, String pushId) {
        // Appended, so that every message shown is remembered, not only the last one.
        Prefs.putString(context, KEY_NOTIFY_ID, getShownPushIds(context) + "\n" + pushId);
    }

    private String getShownPushIds(Context context) {
        return Prefs.getString(context, KEY_NOTIFY_ID);
    }

    private void showPushNotification(ConstellationPush msg, int notifyId) {
        // Messages without an id are dropped; the split compares whole ids, so "12" does not match
        // a stored "123".
        if (TextUtils.isEmpty(msg.id) || Arrays.asList(getShownPushIds(getApplicationContext()).split("\n")).contains(msg.id)) {
            return;
        }
        // The id is recorded before the notification is built, so a message counts as shown even
        // if posting fails.
        addShownPushId(getApplicationContext(), msg.id);
        Logger.info(TAG, "show push notification for push(id=%s, type=%d)", msg.id, msg.type);
        NotificationCompat.Builder builder = buildNotificationBuilder(this, msg, notifyId);
        RemoteViews small = new RemoteViews(getPackageName(), R.layout.notification_push);
        small.setTextViewText(R.id.title, msg.title);
        if (!TextUtils.isEmpty(msg.message)) {
            small.setViewVisibility(R.id.content, View.VISIBLE);
            // The content line is filled and made visible only when the message text is non-empty.
            small.setTextViewText(R.id.content, msg.message);
        }
        // No expanded view is passed, so only the small layout is used.
        postNotification(builder, notifyId, small, null, msg.icon);
    }

    private void postNotification(NotificationCompat.Builder builder, int notifyId,
                                  RemoteViews small, RemoteViews big, String icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Jelly Bean and later this replaces the Integer.MAX_VALUE priority set in
            // buildNotificationBuilder.
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && small != null) {
            builder.setContent(small);
        }

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && big != null) {
            notification.bigContentView = big;
        }

        // in API<=GINGERBREAD, sets contentView instead.
        if (small != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            notification.contentView = small;
        }
        // Glide loads the icon asynchronously into R.id.icon of the small view, then posts the
        // notification again under the same id; the notify below shows it at once without the
        // image.
        if (!TextUtils.isEmpty(icon)) {
            NotificationTarget target = new NotificationTarget(
                    this,
                    R.id.icon,
                    small,
                    notification,
                    notifyId
            );
            Glide.with(this).asBitmap().load(icon).into(target);
        }
        notificationManager.notify(notifyId, notification);
    }

    /**
     * The tap opens AllInOneActivity, or WebActivity with the url when jumpUrl is set; either way
     * it carries push_id, constellation and from=push.
     */
    private static NotificationCompat.Builder buildNotificationBuilder(Context context, ConstellationPush msg, int notifyId) {

        Intent main = new Intent(context, AllInOneActivity.class);
        if (!TextUtils.isEmpty(msg.jumpUrl)) {
            // Custom jump url.
            main = new Intent(context, WebActivity.class);
            main.putExtra("url", msg.jumpUrl);
        }
        main.putExtra("push_id", msg.id);
        main.putExtra("constellation", msg.constellation);
        main.putExtra("from", "push");
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notifyId as the request code gives each notification its own PendingIntent; when
        // an id repeats ten days later, FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pi = PendingIntent.getActivity(context, notifyId, main, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent("push.notify.cancel");
        // The explicit class means dismissal reaches NotificationCancelReceiver whatever the
        // action string is.
        deleteIntent.setClass(context, NotificationCancelReceiver.class);
        deleteIntent.putExtra("notify_id", notifyId);
        deleteIntent.putExtra("push_id", msg.id);
        deleteIntent.putExtra("push_type", msg.type);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notifyId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_calendar)
                .setContentIntent(pi)
                .setDeleteIntent(deletePendingIntent)
                .setPriority(Integer.MAX_VALUE)
                .setAutoCancel(true);
    }

    /**
     * Runs on the push_io looper: one message kind starts a load, the other carries an
     * ImmediateCommand in obj.
     */
    private class PushHandler extends Handler {
        private static final int WHAT_REQUEST_LOAD = 0x01;
        private static final int WHAT_IMMEDIATE_COMMAND = 0x02;

        public PushHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_REQUEST_LOAD:
                    // load push messages in background period.
                    Logger.info(TAG, "background activation period");
                    requestLoad();
                    break;
                case WHAT_IMMEDIATE_COMMAND:
                    ImmediateCommand ic = (ImmediateCommand) msg.obj;
                    handleImmediateCommand(ic);
                    break;
            }
        }
    }

    /**
     * Runs on the work thread; only an IOException from a copy or dump is caught and logged.
     */
    private void handleImmediateCommand(ImmediateCommand ic) {
        Logger.info(TAG, "immediate command: %s", ic);
        try {
            switch (ic.action) {
                case ActionCopyDB:
                    for (String name : databaseList()) {
                        // Each database file is copied under its own name into the app's external
                        // files dir, overwriting any earlier copy.
                        copy(getDatabasePath(name), new File(getExternalFilesDir(null), name));
                    }
                    break;
                case ActionOutputHtml:
                    final LoadState state = new LoadState();
                    state.code = 0;
                    // The LoadState with code 0 goes through mainHandler so EventCenter posts it
                    // on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventCenter.getInstance().post(state);
                        }
                    });
                    break;
                case ActionDumpHPROF:
                    // Each dump writes the heap to the same push.hprof file.
                    Debug.dumpHprofData(new File(getExternalFilesDir(null), "push.hprof").getPath());
                    break;
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        // Both streams close on exit even if a read or write throws; the loop copies 8 KB at a
        // time until read reports end of file.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Volatile because loadTask sets it on the work thread while loadCallback clears it on
     * whatever thread the repository calls back on.
     */
    private volatile boolean loading = false;
    private Handler workHandler;
    private Handler mainHandler;

    /**
     * Both paths clear loading, so a failed fetch does not block later alarms.
     */
    private ConstellationRepository.PushCallback loadCallback = new ConstellationRepository.PushCallback() {
        @Override
        public void onPushMessages(List<ConstellationPush> pushMessages) {
            Logger.info(TAG, "load push message success");
            if (!CollectionUtils.isEmpty(pushMessages)) {
                showPushMessages(pushMessages);
            }
            loading = false;
        }

        @Override
        public void onError(int err, String cause) {
            loading = false;
            Logger.error(TAG, "load push messages failed, err=%d, cause: %s", err, cause);
        }
    };

    private void scheduleLoad(long delayTime) {
        if (loading) {
            Logger.error(TAG, "already in loading push messages!");
            return;
        }
        // Removing the pending task first collapses repeated requests into one run.
        workHandler.removeCallbacks(loadTask);
        workHandler.postDelayed(loadTask, delayTime);
    }

    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // Checked again because a fetch may have started between scheduling and running.
            if (loading) {
                Logger.error(TAG, "already in loading push messages!");
                return;
            }
            Logger.info(TAG, "start load push message!");
            loading = true;
            ConstellationRepository repository = ConstellationManager.getInstance().getRepository();
            repository.fetchPushMessages(loadCallback);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "PushService->onStartCommand");
        // Only Periodicity intents start a load; a null intent, as on a sticky restart, loads
        // nothing.
        if (intent != null && PushAction.Periodicity.toString().equals(intent.getAction())) {
            workHandler.sendEmptyMessage(PushHandler.WHAT_REQUEST_LOAD);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            try {
                // valueOf throws on an unknown action name; the catch below logs it.
                PushAction pa = PushAction.valueOf(action);
                if (pa.equals(PushAction.KeyEventImmediate)) {
                    // receives immediate command.
                    boolean copyDB = intent.getBooleanExtra("copydb", false);
                    if (copyDB) {
                        ImmediateCommand copyCommand = new ImmediateCommand();
                        copyCommand.action = ImmediateAction.ActionCopyDB;
                        workHandler.obtainMessage(PushHandler.WHAT_IMMEDIATE_COMMAND, copyCommand).sendToTarget();
                    } else {
                        String act = intent.getStringExtra("action");
                        if (!TextUtils.isEmpty(act)) {
                            // An unknown action name throws and is logged by the outer catch;
                            // target and param default to 0 when absent.
                            ImmediateAction immediateAction = ImmediateAction.valueOf(act);
                            ImmediateCommand ic = new ImmediateCommand();
                            ic.action = immediateAction;
                            int target = intent.getIntExtra("target", 0);
                            int param = intent.getIntExtra("param", 0);
                            ic.target = target;
                            ic.param = param;
                            ic.extra = intent.getStringExtra("extra");
                            workHandler.obtainMessage(PushHandler.WHAT_IMMEDIATE_COMMAND, ic).sendToTarget();
                        }

                    }
                } else if (pa.equals(PushAction.KeyEventDebug)) {
                    // switch debug mode on/off dynamically.
                    boolean debug = intent.getBooleanExtra("debug", false);
                    // Both branches keep Log.VERBOSE as the level and differ only in turning debug
                    // mode on or off.
                    if (debug) {
                        Logger.setDebugMode(true, Log.VERBOSE);
                    } else {
                        Logger.setDebugMode(false, Log.VERBOSE);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    boolean pending = false;

    /**
     * Schedules a load without delay.
     */
    private void requestLoad() {
        // A delay of 0 runs the load on the next turn of the work looper unless one is already in
        // flight.
        scheduleLoad(0);
    }

    /**
     * for client do nothing service.
     */
    public static class VoidService extends Service {

        @Override
        public void onCreate() {
            Logger.info(TAG, "VoidService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.info(TAG, "VoidService -> onStartCommand");
            // Every start stops the service right away, so it does no work beyond logging.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            Logger.info(TAG, "VoidService -> onDestroy");
            super.onDestroy();
        }
    }
}
