package com.ralsadex.mibc.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ContextUtils {

    /**
     * True when this process is not the app's main process (its name is not the package name,
     * e.g. "com.example:remote"). An unknown process name counts as the main process.
     */
    public static boolean isChildProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return !context.getPackageName().equals(process.processName);
                }
            }
        }
        return false;
    }
}
