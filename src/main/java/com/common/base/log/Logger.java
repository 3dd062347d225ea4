/*
 * Every level method and alias passes a priority to one private filter. The filter compares it
 * with a shared minimum, formats the message and writes it to Android's log. setDebugMode sets
 * that minimum, while the Throwable overloads write straight to the error log.
 */
package com.common.base.log;

import android.util.Log;

import java.util.Locale;

/**
 * The app's logger. Messages are format strings with their arguments. Below the warning level
 * nothing is written unless debug mode is on, and then from its level up.
 */
public class Logger {

    private static boolean debug = false;
    private static int level = Log.WARN;

    public static void setDebugMode(boolean enabled, int minLevel) {
        debug = enabled;
        // Turning debug off resets the minimum to WARN whatever minLevel is; turning it on with
        // ERROR drops warnings too.
        level = enabled ? minLevel : Log.WARN;
    }

    public static boolean isDebuggable() {
        return debug;
    }

    public static void v(String tag, String format, Object... args) {
        write(Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        i(tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        w(tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        e(tag, format, args);
    }

    /**
     * Skips the level check, so exceptions are logged in every mode.
     */
    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void logException(Throwable t) {
        error("Exception", t);
    }

    public static void exception(Throwable t) {
        logException(t);
    }

    private static void write(int priority, String tag, String format, Object... args) {
        if (priority >= level) {
            // With no arguments the format is not parsed, so a lone '%' prints literally;
            // Locale.US keeps number formatting the same on every device locale.
            String message = args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
            // A null format with no arguments prints as the text null.
            Log.println(priority, tag, String.valueOf(message));
        }
    }
}
