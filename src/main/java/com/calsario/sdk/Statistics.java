/*
 * Static entry point of the SDK: init stores the application context, an optional listener and the
 * event names that get immediate upload, while setEnabled and reportEvent return early and report
 * an init failure until a context exists. setEnabled moves between enabled and disabled; enabling
 * registers activity callbacks that feed resume and pause into EventDispatcher and schedules
 * periodic work through JobSchedulerService, or through an alarm before Lollipop. reportEvent
 * hands events to EventDispatcher's background thread, which reads the shared static fields here.
 */
package com.calsario.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.calsario.sdk.service.JobSchedulerCompatReceiver;
import com.calsario.sdk.service.JobSchedulerService;
import com.calsario.sdk.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <b>Description：在使用该sdk的时候只需要在自己有需要在eventName页面上加上reportEvent调用。
 * ,需要什么属性加入到传入的map中即可</b><p>
 *
 */
public class Statistics {

    /**
     * May be null; each use checks it first.
     */
    public static EventCallback listener;
    public static Context context;
    public static boolean debug = false;
    /**
     * Compared exactly against reported event names by EventDispatcher.
     */
    public static String[] reportEvents;
    private static ActivityLifecycleAdapter lifecycleCallbacks;
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Stays None until the first setEnabled call, so that first call takes effect whichever way it
     * goes.
     */
    private static EnableState state = EnableState.None;

    /**
     * 初始化
     */
    @Deprecated
    public static void init(Context context, EventCallback listener, String... reportEvents) {
        // Only the first call with a context takes effect; later calls are ignored, so the context,
        // listener and event list cannot be swapped afterwards.
        if (initialized.compareAndSet(false, true)) {//cas
            // The application context is assigned inside the test; on failure the flag is reset so
            // a later call with a valid context can still initialize.
            if (context == null || (Statistics.context = context.getApplicationContext()) == null) {
                initialized.set(false);
                throw new IllegalArgumentException("Context is not allowed to be null");
            }
            // Set from the manifest's debuggable flag of the host app.
            debug = (Statistics.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Statistics.listener = listener;
            Statistics.reportEvents = reportEvents;
        }
    }

    /**
     * The listener is called on a new thread rather than the caller's.
     */
    public static void reportInitFailure() {
        if (Statistics.listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("init_fail", "init_fail");
                    Statistics.listener.onEvent("statistics_sdk_init_fail", map);
                }
            }).start();
        }
    }

    /**
     * 开关
     */
    public static void setEnabled(boolean enabled) {
        if (context == null) {
            reportInitFailure();
            return;
        }
        // Only real changes pass: None to either state, Enable to UnEnable or back; calling
        // setEnabled(true) while enabled does nothing, so callbacks are not registered twice.
        if (state == EnableState.None
                || (enabled ? state == EnableState.UnEnable : state == EnableState.Enable)) {
            if (enabled) {
                state = EnableState.Enable;
                registerLifecycle();
            } else {
                state = EnableState.UnEnable;
                unregisterLifecycle();
            }
        }
    }

    public static void reportEvent(String name, HashMap<String, String> properties) {
        if (context == null) {
            reportInitFailure();
            return;
        }
        EventDispatcher.getInstance().queueEvent(name, properties);
    }

    private static void registerLifecycle() {
        // Casting context to Application below relies on init having stored
        // getApplicationContext().
        lifecycleCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (context != null) {
                    EventDispatcher.getInstance().onForeground(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (context != null) {
                    EventDispatcher.getInstance().onBackground(activity);
                }
            }
        };
        ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        startJobScheduler();
        // Marks that an enable happened, for unregisterLifecycle to see.
        SharedPrefsUtil.putAndApply(context, "KEY_STATISTICS_UPLOAD_REJECT_FIRST_ONE", true);
    }

    private static void unregisterLifecycle() {
        stopJobScheduler();
        // The null check keeps unregistering from running on callbacks that were never registered.
        if (context instanceof Application && lifecycleCallbacks != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        // Missing values read as true, so one upload(false) runs per enable-disable cycle and also
        // on a first disable with no stored value; the flag is then cleared.
        if (SharedPrefsUtil.get(context, "KEY_STATISTICS_UPLOAD_REJECT_FIRST_ONE", true)) {
            SharedPrefsUtil.putAndApply(context, "KEY_STATISTICS_UPLOAD_REJECT_FIRST_ONE", false);
            JobSchedulerCompatReceiver.upload(false);
        }
    }

    private static void startJobScheduler() {
        // JobScheduler is available from API 21 (Lollipop); older devices fall back to an alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.scheduleJob(context, 0);
        } else {
            JobSchedulerCompatReceiver.scheduleAlarm(context);
        }
    }

    private static void stopJobScheduler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.cancelAllJobs();
        } else {
            JobSchedulerCompatReceiver.cancelAlarm(context);
        }
    }

    /**
     * Empty bodies let the anonymous subclass override only resume and pause.
     */
    private abstract static class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public enum EnableState {
        None,
        Enable,
        UnEnable
    }


    /**
     * Receives upload outcomes and init failures, called on background threads rather than
     * necessarily the main thread.
     */
    public interface EventCallback {
        void onEvent(String name, HashMap<String, String> properties);
    }

}
