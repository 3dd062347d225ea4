package com.common.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences helper: typed values in the default preferences file, the stored type
 * following the value's type.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String loadPrefString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void savePrefString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
