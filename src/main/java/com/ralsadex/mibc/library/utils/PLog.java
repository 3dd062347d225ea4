/*
 * Wraps android.util.Log so that every push-SDK entry gets one tag prefix and is formatted only
 * after the debug flag lets it through. All five public methods share that gate and the private
 * format helper.
 */
package com.ralsadex.mibc.library.utils;

import android.util.Log;

import com.ralsadex.mibc.library.TclPusher;

/**
 * The push SDK's log: quiet unless TclPusher.DEBUG. Messages with arguments are String.format
 * patterns.
 */
public class PLog {

    /**
     * Put in front of every caller tag, so a tag "Net" is logged as "TclPush_Net".
     */
    private static final String PREFIX = "TclPush_";

    public static void v(String tag, String format, Object... args) {
        if (TclPusher.DEBUG) {
            Log.v(PREFIX + tag, format(format, args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (TclPusher.DEBUG) {
            Log.i(PREFIX + tag, format(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (TclPusher.DEBUG) {
            Log.w(PREFIX + tag, format(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (TclPusher.DEBUG) {
            Log.e(PREFIX + tag, format(format, args));
        }
    }

    /**
     * Logs the full trace at error level under the fixed tag TclPush_Exception.
     */
    public static void printStackTrace(Throwable e) {
        if (TclPusher.DEBUG) {
            Log.e(PREFIX + "Exception", Log.getStackTraceString(e));
        }
    }

    /**
     * With no arguments the message is used as is, so a literal % in a plain message is never read
     * as a format pattern.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
