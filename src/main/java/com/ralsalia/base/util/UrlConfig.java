/*
 * Holds two service base URLs and returns them as strings. refreshUrls may rewrite the schedule
 * URL through HostOverride, but only when the app holds READ_EXTERNAL_STORAGE; the platform URL is
 * not rewritten. The getters append empty strings, so they return the stored value unchanged.
 */
package com.ralsalia.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.common.base.net.HostOverride;

public class UrlConfig {

    private static String scheduleUrl = "https://schedule.service.example/";
    private static String platformUrl = "https://platform.service.example/";

    public static void refreshUrls(Context context) {
        if(context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process
                .myPid(), Process
                .myUid()) == PackageManager.PERMISSION_GRANTED) {
            // HostOverride is enabled and loaded only around this one replace, then unloaded and
            // disabled again, so its state does not outlast the call.
            HostOverride.enabled = true;
            HostOverride.load(null);
            scheduleUrl = HostOverride.replace(scheduleUrl);
            HostOverride.unload();
            HostOverride.enabled = false;
        }
    }

    public static String getScheduleUrl() {
        return concatPair(scheduleUrl, "");
    }

    public static String getPlatformUrl() {
        return concatPair(platformUrl, "");
    }

    /**
     * Returns null when given no arguments; concatPair always passes three, so its toString never
     * runs on null.
     */
    private static StringBuilder concat(final String... params) {
        if (params == null || params.length == 0) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (final String p : params) {
            sb.append(p);
        }
        return sb;
    }

    private static String concatPair(final String key, final String value) {
        return concat(key, "", value).toString();
    }
}
