package com.ralsalia.calendar.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.ralsalia.calendar.eventreminder.EditEventReminderActivity;
import com.ralsalia.calendar.eventreminder.EventReminderInfoActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The permissions the app needs and the screens that need them.
 */
public class PermissionUtil {

    /**
     * The permissions the app needs, the same that PermissionBlockActivity waits for.
     */
    public static final String[] permissions = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Keyed by class name, as PermissionCheckActivity looks it up: the main screen and the
     * reminder screens.
     */
    public static final Map<String, String[]> permissionsByActivity = new HashMap<>();

    static {
        permissionsByActivity.put("com.ralsalia.calendar.AllInOneActivity", permissions);
        permissionsByActivity.put(EditEventReminderActivity.class.getName(), permissions);
        permissionsByActivity.put(EventReminderInfoActivity.class.getName(), permissions);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether some activity handles the action.
     */
    public static boolean isActivityAvailable(Context context, String action) {
        return !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }
}
