package com.common.lib.util;

import android.content.Context;

/**
 * Screen size in pixels. dp conversion is ResourceUtils.dpToPx.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
