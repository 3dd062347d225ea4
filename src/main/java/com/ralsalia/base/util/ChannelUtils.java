/*
 * Compares the manifest CHANNEL meta-data, ignoring case, with "PRE" or "GP"; the entry must be
 * present or the call throws.
 */
package com.ralsalia.base.util;

import android.content.Context;

public class ChannelUtils {

    public static boolean isPreChannel(Context context) {
        return AppInfoUtils.getMetaData(context, "CHANNEL").equalsIgnoreCase("PRE");
    }

    public static boolean isGpChannel(Context context) {
        return AppInfoUtils.getMetaData(context, "CHANNEL").equalsIgnoreCase("GP");
    }
}
