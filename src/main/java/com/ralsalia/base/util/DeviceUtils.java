/*
 * Reads device facts: the SDK level, the locale from system settings and the screen resolution as
 * text. Failures are logged through Logger; getLocale then returns null and getScreenResolution
 * falls back to DisplayUtils sizes.
 */
package com.ralsalia.base.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.common.base.log.Logger;
import com.common.lib.util.DisplayUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public final class DeviceUtils {

    public static boolean isSdkAtLeast(int target) {
        return getSdkVersion() >= target;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static Locale getLocale(Context context) {
        Locale locale = null;
        try {
            Configuration config = new Configuration();
            // Fills a fresh Configuration from the system settings; if this throws, locale stays
            // null and null is returned, whereas a missing setting gives the default locale.
            Settings.System.getConfiguration(context.getContentResolver(), config);
            locale = config.locale;
            if (locale == null) {
                // Applies the default locale
                locale = Locale.getDefault();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return locale;
    }

    public static String getScreenResolution(Context context) {
        String resolution = null;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            //反射方法
            Class c = Class.forName("android.view.Display");
            // getRealMetrics is looked up at run time, so a lookup or call failure lands in the
            // fallback below.
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            // Height comes before width, so a 1080 by 1920 portrait screen gives "1920X1080".
            resolution = String.format(Locale.US, "%dX%d", displayMetrics.heightPixels, displayMetrics.widthPixels);
        } catch (Exception ex) {
            Logger.logException(ex);
            resolution = String.format(Locale.US, "%dX%d", DisplayUtils.getScreenHeight(context),
                    DisplayUtils.getScreenWidth(context));
        }
        return resolution;
    }
}
