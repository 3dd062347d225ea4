/*
 * Debug logging gated on whether the host app is debuggable, read once when the class loads.
 * Statistics.context must already be set at that point, or debugEnabled stays false unless it is
 * assigned directly.
 */
package com.calsario.sdk.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calsario.sdk.Statistics;

public class LogUtil {

    public static boolean debugEnabled = false;

    static {
        if (Statistics.context != null) {
            debugEnabled = (Statistics.context.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static String tag = "statistics sdk";

    public static void debug(String msg) {
        if (debugEnabled && (msg != null)) {
            Log.d(tag, msg);
        } else if (msg == null) {
            Log.e(tag, "LogUtil msg is NULL");
        }
    }
}
