/*
 * Counts started activities to tell when the app goes out of view and comes back. When the count
 * drops to zero, it reports the coming background at once and posts the real background event on
 * the main looper after the callback's timeout. A start before the timeout cancels that pending
 * event, so a short absence reports only foreground again. A start after it first reports the
 * return from suspension.
 */
package com.ralsalia.calendar.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows the app's started activities and tells its callback when the app leaves the screen,
 * when it has stayed in the background longer than the callback's timeout, and when it returns.
 */
public class CuteLifecycle implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleCallback {
        int getBackgroundTimeout();

        void onWillEnterBackground(Context context);

        void onEnterBackground(Context context);

        void onBecomeActiveFromSuspend(Context context);

        void onEnterForeground(Context context);
    }

    private final Context context;
    private final LifecycleCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The number of started but not yet stopped activities; the guard in onActivityStopped keeps
     * it from going below zero.
     */
    private int started = 0;
    /**
     * Set only by the delayed runnable, so true means the whole timeout passed while no activity
     * was started.
     */
    private boolean suspended = false;

    private final Runnable enterBackground = new Runnable() {
        @Override
        public void run() {
            suspended = true;
            callback.onEnterBackground(context);
        }
    };

    public CuteLifecycle(Context context, LifecycleCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the change from 0 to 1 counts. Starting activity B before A stops gives counts 1,
        // 2, 1 and no callbacks.
        if (started++ == 0) {
            handler.removeCallbacks(enterBackground);
            if (suspended) {
                suspended = false;
                callback.onBecomeActiveFromSuspend(context);
            }
            callback.onEnterForeground(context);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            callback.onWillEnterBackground(context);
            // The delay is in milliseconds, as postDelayed takes it, and is read again at each
            // stop.
            handler.postDelayed(enterBackground, callback.getBackgroundTimeout());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
