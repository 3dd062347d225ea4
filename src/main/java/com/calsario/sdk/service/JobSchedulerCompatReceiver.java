/*
 * Runs statistics uploads from a repeating exact alarm. scheduleAlarm clears any earlier alarm,
 * arms a one-shot wake-up broadcast back to this receiver, and then tries an upload if a network
 * is active and the last success is old enough. When the alarm fires, onReceive calls
 * scheduleAlarm again, so each firing arms the next one. Uploads run as UploadTask instances on a
 * static pool, and upload() is a direct path that skips both checks.
 */
package com.calsario.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.calsario.sdk.Statistics;
import com.calsario.sdk.util.LogUtil;
import com.calsario.sdk.util.SharedPrefsUtil;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobSchedulerCompatReceiver extends BroadcastReceiver {
    /**
     * One core thread, at most five, and a SynchronousQueue that holds nothing. A task runs only
     * if a thread is free or a new one fits under five. Otherwise it goes to the handler below,
     * which only logs, and that upload is dropped.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS, new SynchronousQueue(), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            LogUtil.debug("上传的动作过于频繁，请调节上传间隔");
        }
    });

    static {
        // Keeps the single core thread alive, so only the extra threads expire after 60 idle
        // seconds.
        executor.allowCoreThreadTimeOut(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // The only action handled. Re-arming also runs the due check.
                    case "com.calsario.sdk.action.UPLOADJOB":
                        scheduleAlarm(context);
                        break;

                }
            }
        }
    }

    public static void upload(boolean collectData) {
        // Returns silently while Statistics.context is unset. No network or timing check is made,
        // and a false collectData makes UploadTask send the refusal event.
        if (Statistics.context != null) {
            UploadTask uploadTask = new UploadTask(Statistics.context,null,null, collectData);
            executor.execute(uploadTask);
        }
    }

    private static void uploadIfDue(Context context) {
        // A missing timestamp reads as -1, so the first call is always due. The gap is 900000 ms
        // (15 min) in debug and 7200000 ms (2 h) otherwise.
        long lastRunTime = SharedPrefsUtil.get(context, "KEY_STATISTICS_UPLOAD_LAST_TIME", -1L);
        if (isNetworkAvailable(context) && System.currentTimeMillis() - lastRunTime >= (Statistics.debug ?  15 * 60 * 1000 : 2 * 60 * 60 * 1000)) {
            UploadTask uploadTask = new UploadTask(context,null,null,true);
            executor.execute(uploadTask);
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only that some active network exists.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }


    public static void scheduleAlarm(Context context) {
        cancelAlarm(context);
        Intent intent = new Intent(context, JobSchedulerCompatReceiver.class);
        intent.setAction("com.calsario.sdk.action.UPLOADJOB");
        // Request code 0, flags 0 and the same component and action make this match the
        // PendingIntent built in cancelAlarm, so that cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The delay is 910000 ms in debug (15 min + 10 s) or 7260000 ms otherwise (2 h + 1
            // min). Each is just past the uploadIfDue gap, so a firing one period after a success
            // still finds it due.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (Statistics.debug ? 15 * 60 * 1000 + 10 * 1000 : 2 * 60 * 60 * 1000 + 1 * 60 * 1000), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (Statistics.debug ? 15 * 60 * 1000 + 10 * 1000 : 2 * 60 * 60 * 1000 + 1 * 60 * 1000), pendingIntent);
        }
        // Runs after arming, so an attempt does not wait for the first firing.
        uploadIfDue(context);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent uploadIntent = new Intent(context, JobSchedulerCompatReceiver.class);
        uploadIntent.setAction("com.calsario.sdk.action.UPLOADJOB");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, uploadIntent, 0);
        alarmManager.cancel(operation);
    }
}
