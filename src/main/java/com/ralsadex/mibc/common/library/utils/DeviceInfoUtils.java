/*
 * Reads hardware identifiers for the device: a Wi-Fi MAC address, the IMEI and the build serial
 * number. getMacAddress first scans the network interfaces for one named wlan0 and formats its
 * hardware address itself. Only if that gives nothing does it ask WifiManager, which needs
 * ACCESS_WIFI_STATE. Each public method catches every Throwable and falls back to the empty string
 * it started with instead of throwing.
 */
package com.ralsadex.mibc.common.library.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfoUtils {


    /**
     * Get the Mac address of the WIFI
     */
    private static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0, compared case-insensitively, is used. The first
                // match decides the result, so no other interface is ever tried.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                // An interface with no hardware address ends the search with null at once.
                if (mac == null) {
                    return null;
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, treated as unsigned.
                    // For example, bytes 0x0A and 0xFF give "0A:FF:".
                    buf.append(String.format("%02X:", aMac));
                }
                // The trailing colon is dropped, so "0A:FF:" becomes "0A:FF". The length guard
                // covers a zero-length address, which yields "".
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                // The result is lowercased, so the caller sees "0a:ff".
                return buf.toString().toLowerCase();
            }
        } catch (Exception e) {
            // ignore
        }
        // Reached when no wlan0 interface exists or when listing the interfaces throws.
        return null;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        String imei = "";
        try {
            // The runtime-permission check runs only on API 23 and later. Below that the check is
            // skipped and the device id is read directly.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return imei;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Throwable e) {
        }
        return imei;
    }

    @SuppressLint("MissingPermission")
    public static String getSerialNumber(Context context) {
        String serialNumber = "";
        try {
            serialNumber = Build.SERIAL;
        } catch (Throwable e) {
            //ignore
        }
        return serialNumber;
    }


    /**
     * Get the Mac address
     */
    @SuppressLint("MissingPermission")
    public static String getMacAddress(Context context) {
        try {
            String macAddress = getWifiMacAddress();
            // A null or empty result from the interface scan falls through to the WifiManager
            // lookup.
            if (!TextUtils.isEmpty(macAddress)) {
                return macAddress;
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Without ACCESS_WIFI_STATE the method skips the lookup and returns "".
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiInfo info = wifi.getConnectionInfo();
                return info.getMacAddress();
            }
        } catch (Throwable ex) {
            // ignore
        }
        return "";
    }
}
