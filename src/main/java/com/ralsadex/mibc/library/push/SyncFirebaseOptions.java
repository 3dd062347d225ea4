/*
 * Periodically fetches Firebase options for this package, stores them, requests an FCM token for
 * the fetched sender id and reports it to the server. start runs on the caller's thread and lets a
 * check through only when the interval has passed, none is running and the network is connected.
 * The check itself runs on a worker thread in checkFirebaseOptions. Its finally block always
 * records the check time and clears mChecking, whether the check succeeds, returns early or fails.
 * The last check time is cached in mLastCheckTime and mirrored in default preferences, so it
 * outlives the process.
 */
package com.ralsadex.mibc.library.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.common.base.net.NetworkMonitor;
import com.ralsadex.base.thread.ThreadPool;
import com.ralsadex.mibc.library.TclPusher;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.stat.FcmRegisterEntity;
import com.ralsadex.mibc.library.utils.PLog;

/**
 * sync firebase options and re get token
 *
 */
public class SyncFirebaseOptions {
    private static final String TAG = "SyncFirebaseOptions";
    /**
     * auto check interval, 24 hours
     */
    private static final long AUTO_CHECK_TIMESPAN = 24 * 60 * 60 * 1000L;
    /**
     * Stored in "com.ralsadex.push.library" preferences. A value > 0 counts as registered.
     */
    public static final String SPF_KEY_TOKEN_REGISTRATION_CODE = "SPF_KEY_TOKEN_REGISTRATION_CODE";
    /**
     * Default-preferences key holding the last check time in epoch milliseconds.
     */
    private static final String FIREBASE_OPTIONS_SYNC_TIMES = "firebase_options_sync_times";
    /**
     * Zero means no time has been read or recorded yet; getLastCheckTime then loads it from
     * preferences.
     */
    private long mLastCheckTime = 0;
    /**
     * Set in start before the worker runs and cleared in the finally block, so a second start in
     * between is refused.
     */
    private boolean mChecking;

    private static class SingleHolder {
        private static final SyncFirebaseOptions sInst = new SyncFirebaseOptions();
    }

    public static SyncFirebaseOptions getInstance() {
        return SingleHolder.sInst;
    }

    /**
     * A registration code above 0 allows one check per 7 days, otherwise one per 24 hours.
     * Example: unregistered and last checked 25 hours ago gives true; registered and last checked
     * 3 days ago gives false. With no stored time the difference is the whole epoch time, so a
     * first check always runs.
     */
    private boolean needSync(Context context) {
        boolean needSync = false;
        SharedPreferences sp = context.getSharedPreferences(TclPusher.SPF_FILE_NAME,
                Context.MODE_PRIVATE);
        int registrationCode = sp.getInt(SPF_KEY_TOKEN_REGISTRATION_CODE, -1);
        if (registrationCode > 0) { // registered: check weekly
            if ((System.currentTimeMillis() - getLastCheckTime(context)) > 7 * AUTO_CHECK_TIMESPAN) {
                needSync = true;
            }
        } else if ((System.currentTimeMillis() - getLastCheckTime(context)) > AUTO_CHECK_TIMESPAN) {
            needSync = true;
        }
        return needSync;
    }

    /**
     * Reads preferences only while the cache is 0; once setLastCheckTime has run, the cached value
     * is used.
     */
    private long getLastCheckTime(Context context) {
        if (mLastCheckTime == 0) {
            mLastCheckTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                    FIREBASE_OPTIONS_SYNC_TIMES, 0);
        }
        return mLastCheckTime;
    }

    /**
     * Stamps the current time both in memory and in default preferences.
     */
    private void setLastCheckTime(Context context) {
        this.mLastCheckTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(FIREBASE_OPTIONS_SYNC_TIMES, mLastCheckTime).apply();
    }

    /**
     * Order of gates: interval, then a running check, then connectivity; only when all pass is
     * mChecking set and work queued.
     */
    public void start(final Context context) {
        PLog.v(TAG, "start ");
        if (!needSync(context)) {
            PLog.i(TAG, "auto check too frequently");
            return;
        } else if (mChecking) {
            PLog.w(TAG, "already checking...");
            return;
        }
        if (!NetworkMonitor.getInstance().isConnected()) {
            PLog.w(TAG, "network unavailable");
            return;
        }
        PLog.i(TAG, "start checking...");
        mChecking = true;
        // The token request blocks, so the whole check runs off the UI thread.
        ThreadPool.runOnNonUIThread(new Runnable() {
            @Override
            public void run() {
                checkFirebaseOptions(context);
            }
        });
    }

    private void checkFirebaseOptions(Context context) {
        try {
            FirebaseOptions options = NetworkManager.getInstance()
                    .fetchOptions(context.getPackageName());
            // With no options the method still records the check time in finally, so the next try
            // waits a full interval.
            if (options == null) {
                return;
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            PLog.i(TAG, "refresh app id: %s", options.getApplicationId());
            String initAppId = sp.getString(TclPusher.FIREBASEAPPLICATIONID, "");
            // mLastCheckTime is still 0 only when no check time was ever stored, so on that first
            // run the same app id as at setup means there is nothing to re-register.
            if (options.getApplicationId().equals(initAppId) && mLastCheckTime == 0) { // first request
                PLog.i(TAG, "refresh appId == initAppId  first!");
                return;
            }
            // restart fcm send token register request
            sp.edit().putString(TclPusher.FIREBASEAPPLICATIONID, options.getApplicationId()).apply();
            // The fetched options go into the library's own preferences file, apart from the app
            // id kept in default preferences.
            serializeOptions(context, options);

            // 获取注册Token
            String token = FirebaseInstanceId.getInstance().getToken(
                    options.getGcmSenderId(), "FCM");
            // Logs only whether each token is present, not the token value.
            PLog.i(TAG, "default token present: %b  ,  getToken present : %b",
                    !TextUtils.isEmpty(token), !TextUtils.isEmpty(FirebaseInstanceId.getInstance().getToken()));
            // An empty token is neither stored nor reported; the check time is still recorded.
            if (!TextUtils.isEmpty(token)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TclPusher.FIREBASE_TOKEN, token).apply();
                FcmRegisterEntity fcmRegisterInfo = new FcmRegisterEntity.Builder()
                        .token(token)
                        .appId(options.getApplicationId())
                        .extra(context)
                        .build();
                // 上报数据
                NetworkManager.getInstance().fcmTokenRegister(context, fcmRegisterInfo);
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Runs after every outcome, including exceptions, so a failed check is not retried
            // until the interval has passed again.
            setLastCheckTime(context);
            mChecking = false;
        }
    }

    /**
     * Writes the option fields under the options_ prefix keys in the TclPusher.SPF_FILE_NAME
     * preferences file.
     */
    private void serializeOptions(Context context, FirebaseOptions options) {
        context.getSharedPreferences(TclPusher.SPF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("options_ApiKey", options.getApiKey())
                .putString("options_ApplicationId", options.getApplicationId())
                .putString("options_DatabaseUrl", options.getDatabaseUrl())
                .putString("options_GcmSenderId", options.getGcmSenderId())
                .putString("options_StorageBucket", options.getStorageBucket())
                .apply();
    }
}
