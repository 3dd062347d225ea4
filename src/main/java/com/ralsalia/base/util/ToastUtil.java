/*
 * Shows toasts from any thread. On the main thread the toast is shown directly; otherwise the same
 * work is posted to a Handler bound to the main looper. The application context is used, so a
 * shown or pending toast holds no activity.
 */
package com.ralsalia.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示 Toast 的工具类
 */
public class ToastUtil {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showRes(Context context, int resId) {
        // The string is resolved on the calling thread, before any posting.
        showToast(context, ResourceUtils.getString(context, resId), Toast.LENGTH_SHORT);
    }

    /**
     * context must not be null, since getApplicationContext is called on it either at once or
     * later in the posted Runnable.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        if (isMainThread()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
        } else {
            if(mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), message, duration).show();
                }
            });
        }
    }

    private static boolean isMainThread() {
        // Compares this thread's Looper with the main one. A thread without a Looper gets null and
        // counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
