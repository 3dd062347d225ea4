/*
 * Resolves an identifier for the device, falling back to a random UUID kept in shared preferences
 * when the telephony device ID cannot be read. getDeviceId and getIMEI read the TelephonyManager
 * device ID only below M or when READ_PHONE_STATE is granted, and both store any non-empty value
 * under the IMEI cache key that getIMEI checks first. getDeviceId also keeps its own result cache,
 * which is used only on M and later. getSubscriberId reads the IMSI without caching.
 */
package com.ralsadex.base;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.common.base.util.Prefs;
import com.ralsadex.mibc.library.TclPusher;

import java.util.UUID;

public class TelephonyManagerUtil {

    public static String getDeviceId(Context context) {
        boolean needSaveId = false;
        boolean permissionDenied = false;

        // Below M the result cache is skipped and needSaveId stays false, so the value is worked
        // out again on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String cache = getPrefDeviceId(context);
            if (!TextUtils.isEmpty(cache)) {
                return cache;
            }
            // With permission denied nothing is cached, so a later call made after the grant can
            // still return the real device ID instead of the UUID fallback.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
            } else {
                needSaveId = true;
            }
        }
        String deviceID = "";
        if (!permissionDenied) {
            try {
                deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (!TextUtils.isEmpty(deviceID)) {
                    savePrefDeviceIMEI(context, deviceID);
                }
            } catch (Exception e) {
                deviceID = "";
            }
        }
        // Reached when permission is denied, the read throws, or the ID is empty; for example,
        // with no permission the result is "UUID_" followed by the stored UUID.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = "UUID_" + uuid(context);
        }
        if (!TextUtils.isEmpty(deviceID) && needSaveId) {
            savePrefDeviceId(context, deviceID);
        }
        return deviceID;
    }

    /**
     * The UUID is generated once and persisted in TclPusher's preference file, so repeated calls
     * return the same value until that file is cleared.
     */
    public static String uuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TclPusher.SPF_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(TclPusher.SPF_KEY_APP_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(TclPusher.SPF_KEY_APP_UUID, uuid).apply();
        }
        return uuid;
    }

    private static final String PREF_DEVICE_ID = "DEVICE_ID_CACHE";
    private static final String PREF_DEVICE_IMEI = "DEVICE_IMEI_CACHE";

    private static String getPrefDeviceId(Context context) {
        return Prefs.getString(context, PREF_DEVICE_ID);
    }

    private static void savePrefDeviceId(Context context, String deviceId) {
        Prefs.putString(context, PREF_DEVICE_ID, deviceId);
    }

    private static void savePrefDeviceIMEI(Context context, String deviceId) {
        Prefs.putString(context, PREF_DEVICE_IMEI, deviceId);
    }

    private static String getPrefDeviceIMEI(Context context) {
        return Prefs.getString(context, PREF_DEVICE_IMEI);
    }

    // get imei from cache or read device property
    public static String getIMEI(Context context) {
        String deviceID = getPrefDeviceIMEI(context);
        // Empty results are never cached, so each call with an empty cache tries the read again; a
        // denied permission or a failed read yields an empty string, not null.
        if (TextUtils.isEmpty(deviceID)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } catch (Exception e) {
                    deviceID = "";
                }
                if (!TextUtils.isEmpty(deviceID)) {
                    savePrefDeviceIMEI(context, deviceID);
                }
            } else {
                deviceID = "";
            }
        }
        return deviceID;
    }

    public static String getSubscriberId(Context context) {
        boolean permissionDenied = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
            }
        }
        // Stays null when permission is denied on M and later, while an exception during the read
        // leaves an empty string.
        String imsi = null;
        if (!permissionDenied) {
            imsi = "";
            try {
                imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            } catch (Exception e) {
            }
        }
        return imsi;
    }
}
