/*
 * Static entry point of a push SDK built on Firebase Cloud Messaging. init stores the first
 * application Context in a static field. On that first call outside a child process, it also
 * detects whether the host app is debuggable, registers a network sensor and sets up a FirebaseApp
 * from stored options. SyncFirebaseOptions.start then runs on every init call made outside a child
 * process. Most other methods are thin wrappers over Firebase messaging, Firebase instance-id
 * tokens and LocalBroadcastManager. The rest cover a notification preference flag and pulling a
 * Message parcel out of an Intent.
 */
package com.ralsadex.mibc.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.common.base.net.NetworkMonitor;
import com.ralsadex.mibc.library.annotation.Beta;
import com.ralsadex.mibc.library.push.Message;
import com.ralsadex.mibc.library.push.SyncFirebaseOptions;
import com.ralsadex.mibc.library.utils.ContextUtils;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.PushUtils;

import java.io.IOException;

public class TclPusher {
  private static final String TAG= TclPusher.class.getSimpleName();


  public static final String SPF_FILE_NAME = "com.ralsadex.push.library";
  public static final String SPF_KEY_APP_UUID = "SPF_KEY_APP_UUID";
  /**
   * Assigned only by init and never cleared, so it stays null until init runs in a non-child
   * process.
   */
  private static Context mContext;
  public static final String ACTION_MESSAGE = "ACTION_MESSAGE";
  public static final String ACTION_CONTROLNOTIFICATION = "ACTION_CONTROLNOTIFICATION";



  public static final String ISSHOWNOTIFICATION = "ISSHOWNOTIFICATION";
  public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
  public static final String FIREBASEAPPLICATIONID = "FIREBASEAPPLICATIONID";


  /**
   * Overwritten by initDebug during the first init; until then it is false.
   */
  public static boolean DEBUG = false;

  /**
   * Initialization of the tclPush sdk
   */
  public static void init(Context context) {
    PLog.i(TAG,"start init TclPusher");
    // In a child process init returns before storing the context or starting any sync.
    if (ContextUtils.isChildProcess(context)) {
      return;
    }
    // Later calls skip the one-time setup and keep the first context, even when they pass a
    // different one.
    if (null == mContext) {
      mContext = context;
      initDebug(mContext);
      NetworkMonitor.getInstance().registerNetworkSensor(mContext);
      initFirebaseFromResource(mContext);
    }
    // The stored first context is passed here, not the argument of this call.
    SyncFirebaseOptions.getInstance().start(mContext);
    PLog.i(TAG,"init   DEBUG:%s  , push sdk version:%s",DEBUG, BuildConfig.VERSION_NAME);
  }

  public static Context getmContext() {
    return mContext;
  }

  /**
   * Detects whether the host application is debuggable
   */
  private static void initDebug(final Context context) {
    try {
      // Reads the FLAG_DEBUGGABLE bit of the host app's ApplicationInfo.
      DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (final Exception e) {
      try {
        // The fallback reads a boolean "debug" entry from the app's meta-data; a missing key gives
        // false.
        String pkgName = context.getPackageName();
        DEBUG = context.getPackageManager().getApplicationInfo(
                pkgName, PackageManager.GET_META_DATA).metaData.getBoolean("debug");
      } catch (PackageManager.NameNotFoundException e1) {
        DEBUG = false;
      }
    }
  }


  private static void registerBroadcastReceiver(final Context context) {
  }

  private static void initFirebaseFromResource(Context context) {
    try {
      FirebaseApp app = null;
      try {
        // getInstance throws IllegalStateException when no default app exists. Catching it leaves
        // app null, which selects the initialization branch below.
        app = FirebaseApp.getInstance();
      } catch (IllegalStateException e) {
      }
      // A null result means no Firebase options were stored earlier.
      FirebaseOptions options = PushUtils.deserializeOptions(context);

      String appID;
      if (app == null) {
        if (options == null) {
          // With no default app and no stored options, the app is initialized from the host's
          // resources and its id is read back from the new default instance.
          FirebaseApp.initializeApp(context);
          appID=FirebaseApp.getInstance().getOptions().getApplicationId();
        } else {
          FirebaseApp.initializeApp(context, options);
          appID=options.getApplicationId();
        }
      } else {//app!=null
       appID = app.getOptions().getApplicationId();
        PLog.i(TAG,"initFirebase firebaseApp != null  curAppId : %s ",appID);
        if(options!=null){
          PLog.i(TAG,"initFirebase options != null   appId : %s ",options.getApplicationId());
          // re-initialize under the "CONFIG" name when the stored options belong to another app id
          if (!options.getApplicationId().equals(appID)) {
            FirebaseApp.initializeApp(context, options, "CONFIG");
            // The default app keeps its own id. The stored options live in a second app named
            // "CONFIG", and their id is the one saved below.
            appID = options.getApplicationId();
          }
        }
      }
      PLog.i(TAG,"initFirebaseFromResource appid : %s ",appID);
      // Saves the chosen id to the default shared preferences, so it is written only when every
      // step above succeeded.
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FIREBASEAPPLICATIONID,appID).apply();
    } catch (Exception e) {
    // Any failure is only logged, and the application id preference is then not written.
    PLog.printStackTrace(e);
    }

  }

  @Beta
  public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
    // LocalBroadcastManager delivers only within this process, so the receiver hears local
    // broadcasts only.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
  }

  @Beta
  public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  /**
   * Subscribe to a particular topic
   */
  @Beta
  public static void subscribeToTopic(String topic) {
    FirebaseMessaging.getInstance().subscribeToTopic(topic);
  }

  /**
   * Unsubscribe from a particular topic
   */
  @Beta
  public static void unsubscribeFromTopic(String topic) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
  }

  /**
   * Whether to push the specified application
   */
  @Beta
  public static boolean enablePush(Context context, boolean isUseTclPush) {
    // The flag is stored inverted: passing true saves ISSHOWNOTIFICATION as false. The method
    // returns true whatever happens.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ISSHOWNOTIFICATION,!isUseTclPush).apply();
    return true;
  }


  @Deprecated
  @Beta
  public static String token() {
    String token = "";
    try {
      // Any exception leaves the result as "", but getToken itself may still return null.
      token = FirebaseInstanceId.getInstance().getToken();
    } catch (Exception ignored) {
      //do not process
    }

    return token;
  }

  @Beta
  public static String token(FirebaseOptions options) {
      String token = null;
      try{
        // Requests a token for the sender id of the given options with scope "FCM". Only
        // IOException is caught, so it alone yields null.
        token = FirebaseInstanceId.getInstance().getToken(options.getGcmSenderId(), "FCM");
      } catch (IOException e) {
        PLog.printStackTrace(e);
      }
      return token;
  }

  /**
   * Gets the message content
   */
  public static Message parseMessage(Intent intent) {
    if (null != intent) {
      // The message is read only from this extra key; a missing extra or a null intent both give
      // null.
      Message message = intent.getParcelableExtra("com.ralsadex.push.library_message");
      if (null != message) {
        return message;
      }
    }
    return null;
  }


}
