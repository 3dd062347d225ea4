/*
 * Reads push-related state from the device: whether notifications may be shown, and a Firebase
 * configuration rebuilt from the push SDK's private preferences file.
 */
package com.ralsadex.mibc.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.FirebaseOptions;
import com.ralsadex.mibc.library.TclPusher;

public class PushUtils {

    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The Firebase options that SyncFirebaseOptions stored last; null when none are stored.
     */
    public static FirebaseOptions deserializeOptions(Context context) {
        // The same private file that TclPusher.SPF_FILE_NAME names; each option is stored under a
        // key with an options_ prefix.
        SharedPreferences sp = context.getSharedPreferences(TclPusher.SPF_FILE_NAME, Context.MODE_PRIVATE);
        String applicationId = sp.getString("options_ApplicationId", null);
        // An absent or empty application id means no usable options were stored, so the other four
        // keys are not read at all.
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        }
        // Each remaining key is read with a null default and passed to the builder as it is.
        return new FirebaseOptions.Builder()
                .setApiKey(sp.getString("options_ApiKey", null))
                .setApplicationId(applicationId)
                .setDatabaseUrl(sp.getString("options_DatabaseUrl", null))
                .setGcmSenderId(sp.getString("options_GcmSenderId", null))
                .setStorageBucket(sp.getString("options_StorageBucket", null))
                .build();
    }
}
