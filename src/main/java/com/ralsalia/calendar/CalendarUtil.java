package com.ralsalia.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.ralsalia.base.util.ResourceUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The calendar's time zone, first day of the week and dp conversion.
 */
public class CalendarUtil {

    /**
     * The app's preferences file, the one the time-zone list keeps its recent zones in.
     */
    private static final String PREFS_NAME = "com.ralsalia.calendar_preferences";
    private static final String KEY_HOME_TZ = "preferences_home_tz";

    /**
     * The stored home time zone when one is set, else the device's. Read at once, so the callback
     * is never needed to deliver a later value.
     */
    public static String getTimeZoneId(Context context, Runnable callback) {
        String homeZone = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_HOME_TZ, null);
        return TextUtils.isEmpty(homeZone) ? TimeZone.getDefault().getID() : homeZone;
    }

    /**
     * The locale's first day of the week as a Calendar constant (Calendar.SUNDAY ... SATURDAY).
     */
    public static int getFirstDayOfWeek(Context context) {
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    public static int dpToPx(Context context, float dp) {
        return ResourceUtils.dpToPx(context, dp);
    }
}
