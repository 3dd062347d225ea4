/*
 * Stores and reads single values in the private "share_data" preferences file, choosing the typed
 * editor call or getter from the value's runtime class. put writes with a synchronous commit,
 * while putAndApply prefers an asynchronous apply found by reflection. get returns the given
 * default when the key is absent.
 */
package com.calsario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtil {

    /**
     * object must be non-null. Types other than String, Integer, Boolean, Float and Long are
     * stored as their toString text, so a Double 1.5 is stored as "1.5".
     */
    public static void put(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        // commit blocks until the write finishes and returns whether it succeeded; that result is
        // discarded here.
        editor.commit();
    }
    
        public static void putAndApply(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (object instanceof String) {
            editor.putString(key, (String)object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer)object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean)object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float)object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long)object);
        } else {
            editor.putString(key, object.toString());
        }

        EditorApplyCompat.applyOrCommit(editor);
    }

    // Uses Editor.apply() when it exists, otherwise falls back to commit()
    private static class EditorApplyCompat {

        /**
         * Looked up once when the nested class first loads; null means Editor has no apply method,
         * and every call then commits.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                // A null parameter-type array is treated as an empty one, so this finds the
                // no-argument apply().
                return SharedPreferences.Editor.class.getMethod("apply", (Class<?>[]) null);
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor);
                    return;
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

                }
            }
            editor.commit();
        }
    }

    /**
     * The default's class picks the getter, so a null default or an unsupported type returns null
     * without reading anything. A stored value of a different type, such as an Integer read with a
     * String default, makes SharedPreferences throw ClassCastException.
     */
    public static <T> T get(Context context, String key, T defaultObject) {

        SharedPreferences sP = context.getSharedPreferences(
                "share_data", Context.MODE_PRIVATE);

        if (defaultObject instanceof String) {
            return (T) sP.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return (T) Integer.valueOf(sP.getInt(key, (Integer) defaultObject));
        } else if (defaultObject instanceof Boolean) {
            return (T) Boolean.valueOf(sP.getBoolean(key, (Boolean) defaultObject));
        } else if (defaultObject instanceof Float) {
            return (T) Float.valueOf(sP.getFloat(key, (Float) defaultObject));
        } else if (defaultObject instanceof Long) {
            return (T) Long.valueOf(sP.getLong(key, (Long) defaultObject));
        }

        return null;
    }
}
