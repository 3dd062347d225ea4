/*
 * Static helpers that each read one app, device, locale or network attribute and return it as a
 * String, the kinds of values held in DeviceInfo. Lookups that can fail fall back instead of
 * throwing: the version code becomes "0", the version name null, and the Android ID, UUID and ROM
 * value "". Metadata reads give "" or null. getImei, getNetworkType and getBluetoothName have no
 * such guard. Methods taking a Context need it non-null, except readMetaData, which returns "" for
 * null.
 */
package com.calsario.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ralsadex.mibc.common.library.TCommon;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfoUtil {

    /**
     * Reads this package's own PackageInfo; any failure leaves the code at 0, which is returned as
     * "0".
     */
    public static String getVersionCode(Context context) {
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(code);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Null when the lookup fails or the package declares no version name.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * Uses the system-wide Resources, so no Context is needed. A display 1080 wide and 2340 tall
     * gives "1080*2340", width first.
     */
    public static String getResolution() {
        Resources res = Resources.getSystem();
        DisplayMetrics d = res.getDisplayMetrics();
        return d.widthPixels + "*" + d.heightPixels;
    }

    /**
     * The raw setting is passed through TCommon.encodeData before it is returned. Any Throwable,
     * including one from that call, leaves the result as "".
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = TCommon.encodeData(Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable e) {
        }
        return androidId;
    }

    /**
     * Calls TCommon.getEI without a try block, so, unlike getUuid, anything it throws reaches the
     * caller.
     */
    public static String getImei() {

        return TCommon.getEI();

    }

    public static String getUuid() {
        String uuid = "";
        try {
            uuid = TCommon.getUUID();
        } catch (Throwable e) {
        }
        return uuid;
    }


    public static String getSdkVersion() {
        return "2.0.13.4";
    }

    /**
     * Returns "" for a null context or when the package or its metadata bundle cannot be read. It
     * returns null when the bundle exists but lacks the key, and getChannel relies on that
     * difference.
     */
    private static String readMetaData(Context context, String key) {
        if (context == null){
            return "";
        }
        String value = "";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Falls back to CHANNELKEY only when CHANNEL is absent from an existing metadata bundle. A
     * null context or a missing bundle gives "" with no fallback, and a bundle missing both keys
     * gives null.
     */
    public static String getChannel(Context context) {
        String channel = readMetaData(context, "CHANNEL");
        if(channel == null){
            channel = readMetaData(context, "CHANNELKEY");
        }
        return channel;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }


    /**
     * Mobile data is classed by its radio type first, then a connected Wi-Fi overrides it, so a
     * device on both reports "Wi-Fi". With neither connected the result is the four-letter text
     * "null", not a null reference.
     */
    public static String getNetworkType(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String networkType = "null";//No network
        if (mobile != null && mobile.isConnected()) {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int downType = tm.getNetworkType();
            if (downType == TelephonyManager.NETWORK_TYPE_LTE) {
                networkType = "4g";
            } else if (downType == TelephonyManager.NETWORK_TYPE_EDGE ||
                    downType == TelephonyManager.NETWORK_TYPE_CDMA ||
                    downType == TelephonyManager.NETWORK_TYPE_GPRS ||
                    downType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                    downType == TelephonyManager.NETWORK_TYPE_IDEN ) {//2g
                networkType = "2g";
            } else if (downType == TelephonyManager.NETWORK_TYPE_UMTS
                    || downType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                    downType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                    downType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                    downType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                    downType == TelephonyManager.NETWORK_TYPE_HSPA ||
                    downType == TelephonyManager.NETWORK_TYPE_EHRPD ||
                    downType == TelephonyManager.NETWORK_TYPE_HSPAP ||
                    downType == TelephonyManager.NETWORK_TYPE_HSUPA) {//3g
                networkType = "3g";
            } else {
                // Radio types not listed keep their raw value; a type of 99 gives "unknow type
                // ,but the value is 99".
                networkType = "unknow type ,but the value is " + downType;//Unknown
            }
        }
        if ( wifi != null && wifi.isConnected()) {
            networkType = "Wi-Fi";//WIFI
        }
        return networkType;
    }

    /**
     * Reads a system property through the hidden SystemProperties.get(String) by reflection. The
     * method is static, so the receiver object passed to invoke is ignored. A null result or any
     * reflection failure yields "".
     */
    public static String getRomVersion(){
        String property = "";
        try {
            @SuppressLint("PrivateApi") Class cls = Class.forName("android.os.SystemProperties");
            Object obj = cls.getMethod("get", new Class[]{String.class}).invoke(new Object(), new Object[]{"ro.tct.curef"});
            property = (String) obj;

            if (property == null) {
                property = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return property;
    }

    /**
     * Returns null when that secure setting is not set.
     */
    public static String getBluetoothName(Context context){
        return Settings.Secure.getString(context.getContentResolver(),"bluetooth_name");
    }

    /**
     * Gives the short standard-time name of the default zone, so the value does not change when
     * daylight saving starts or ends.
     */
    public static String getTimeZone(){
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }
}
