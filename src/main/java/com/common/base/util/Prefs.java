/*
 * Reads and writes the default SharedPreferences. put picks the editor method from the value's
 * runtime type and applies the change asynchronously. get returns whatever object is stored under
 * the key, cast to the type of the default.
 */
package com.common.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences helper: values in the default preferences file, each stored with the type
 * of the value given and read back as stored.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultValue) {
        // The cast is unchecked, so a mismatch fails only at the caller: getBoolean on a key
        // stored as a String throws ClassCastException.
        Object value = prefs(context).getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            // Any other type, for example a Double 1.5, is stored as the string "1.5" and reads
            // back as a String.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static String getString(Context context, String key) {
        // A missing key reads as the empty string.
        return get(context, key, "");
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context, key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }
}
