/*
 * Drives the push SDK under Robolectric against a StandInServer that records token registrations
 * and posted logs. setUp returns the process to a fresh state before each test: it clears
 * TclPusher's static context and FirebaseApp's registry, waits for any running sync to finish,
 * zeroes the sync's last check time and empties the server's lists. Tests then call
 * TclPusher.init, SyncFirebaseOptions.start or FCMHelper.parseMessage with JSON built by
 * message(). They check the resulting Firebase options, the two preference files (the SDK's own
 * and the default one), and the shadow notifications, alarms, started activities, services and
 * broadcasts.
 */
package com.ralsadex.mibc.library;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static com.ralsalia.calendar.testing.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.ralsadex.mibc.library.net.NetworkManager;
import com.ralsadex.mibc.library.push.FCMHelper;
import com.ralsadex.mibc.library.push.Message;
import com.ralsadex.mibc.library.push.MessageV2;
import com.ralsadex.mibc.library.push.SyncFirebaseOptions;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

// the SDK on its own, in a plain host app: the calendar app's start-up is tested with the app
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushTest {

    /**
     * The app id the service answers for this package. Tests expect it in both preference files
     * and in the registration body, so it must match what the server returns.
     */
    private static final String APP_ID = "1:410000000001:android:ca1e0da0000001";
    /**
     * Started once for the class and shared by every test. setUp clears its lists so counts start
     * at zero in each test.
     */
    private static StandInServer server;
    private Application app;
    /**
     * The SDK's own file, holding stored options under the "options_" keys and the token
     * registration code.
     */
    private SharedPreferences pushPrefs;
    /**
     * Default preferences, where the app id, the token and the last sync time are read.
     */
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // as a fresh process: no SDK context, no Firebase app, no sync done
        setStatic(TclPusher.class, "mContext", null);
        // Empties FirebaseApp's static registry so the next init creates the default app anew.
        // Otherwise the app from an earlier test would remain and its options would be the ones
        // asserted.
        setStatic(FirebaseApp.class, "apps", new HashMap<>());
        // an earlier test's sync thread ends first
        Field checking = syncField("mChecking");
        // await polls until the lambda returns non-null, and the lambda gives null while mChecking
        // is true. This blocks until an earlier sync has stopped, so it cannot write preferences
        // or post to the server during this test.
        await(() -> checking.getBoolean(SyncFirebaseOptions.getInstance()) ? null : true);
        // A zero last check time makes the next start count as due, so each test's first sync
        // runs.
        syncField("mLastCheckTime").setLong(SyncFirebaseOptions.getInstance(), 0L);
        server.push.registrations.clear();
        server.push.logs.clear();
        app = RuntimeEnvironment.getApplication();
        pushPrefs = app.getSharedPreferences(TclPusher.SPF_FILE_NAME, Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void initSetsUpFirebaseFromStoredOptionsAndSyncRegistersTheToken() throws Exception {
        // The stored app id differs from APP_ID. init therefore first builds Firebase from these
        // options, and the sync then sees another app and registers.
        storeOptions("1:99:android:old", "99");
        TclPusher.init(app);
        // Firebase is set up from the stored options during init itself, before the sync replaces
        // them.
        assertEquals("1:99:android:old", FirebaseApp.getInstance().getOptions().getApplicationId());

        // the service's project for this package is stored, its token registered, the code kept
        await(() -> pushPrefs.getInt(SyncFirebaseOptions.SPF_KEY_TOKEN_REGISTRATION_CODE, -1) == 200 ? true : null);
        // The wait above ends once the stored registration code is 200. Only then are the new
        // options and the token checked.
        assertEquals(APP_ID, prefs.getString(TclPusher.FIREBASEAPPLICATIONID, ""));
        assertEquals(APP_ID, pushPrefs.getString("options_ApplicationId", ""));
        JsonObject registration = server.push.registrations.get(0);
        assertEquals(APP_ID, registration.get("appId").getAsString());
        assertEquals("com.ralsalia.calendar", registration.get("packageName").getAsString());
        assertEquals(prefs.getString(TclPusher.FIREBASE_TOKEN, ""), registration.get("token").getAsString());
        // The token's prefix is the sender id belonging to APP_ID (the one stored at the sync
        // test), not 99. This shows the token was taken after the switch to the service's project.
        assertTrue(registration.get("token").getAsString().startsWith("410000000001:"));

        // within the interval a second start does nothing
        TclPusher.init(app);
        // A fixed wait, because no state change is expected. It gives a wrongly started sync time
        // to post before the count is checked.
        Thread.sleep(1000);
        // Still only the single entry from the first sync.
        assertEquals(1, server.push.registrations.size());
    }

    @Test
    public void firstStartTakesTheAppsOwnFirebaseProject() {
        // a fresh install: no options stored, so the app's google-services values
        TclPusher.init(app);
        // With no stored options the app's own values are used, so the id is APP_ID without
        // waiting for a sync.
        assertEquals(APP_ID, FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals(APP_ID, prefs.getString(TclPusher.FIREBASEAPPLICATIONID, ""));
        TclPusher.subscribeToTopic("news");
        // The subscription reaches the FirebaseMessaging instance of the app that init set up.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
    }

    @Test
    public void childProcessIsNotSetUp() {
        // The only reported process has this test's pid but a ":remote" name, so the SDK sees
        // itself running outside the main process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName() + ":remote";
        process.pid = Process.myPid();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        storeOptions("1:99:android:old", "99");
        TclPusher.init(app);
        // init returns before keeping the context or touching Firebase and the preferences, so the
        // stored options are never applied.
        assertNull(TclPusher.getmContext());
        assertEquals("", prefs.getString(TclPusher.FIREBASEAPPLICATIONID, ""));
    }

    @Test
    public void syncRegistersOnlyWhenDueAndForAnotherApp() throws Exception {
        // first check with the app id already in use: stored time, no registration
        storeOptions(APP_ID, "410000000001");
        TclPusher.init(app);
        // The sync records its run under firebase_options_sync_times. Waiting for a non-zero value
        // shows the check has finished.
        await(() -> prefs.getLong("firebase_options_sync_times", 0) > 0 ? true : null);
        // An extra pause so that any registration, if one were posted, arrives before the
        // emptiness check.
        Thread.sleep(500);
        assertTrue(server.push.registrations.isEmpty());

        // registered two days ago: weekly, so nothing; unregistered: daily, so it registers
        syncField("mLastCheckTime").setLong(SyncFirebaseOptions.getInstance(), System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // A stored code of 200 marks the token as already registered.
        pushPrefs.edit().putInt(SyncFirebaseOptions.SPF_KEY_TOKEN_REGISTRATION_CODE, 200).commit();
        SyncFirebaseOptions.getInstance().start(app);
        Thread.sleep(1000);
        assertTrue(server.push.registrations.isEmpty());
        // Same last check time as before. Only the missing code changes the result.
        pushPrefs.edit().remove(SyncFirebaseOptions.SPF_KEY_TOKEN_REGISTRATION_CODE).commit();
        SyncFirebaseOptions.getInstance().start(app);
        // Waits until the server has at least one registration.
        await(() -> server.push.registrations.isEmpty() ? null : true);

        // a package the service does not know gets no options
        assertNull(NetworkManager.getInstance().fetchOptions("com.unknown.app"));
    }

    @Test
    public void messagesBecomeNotificationsWithChannelAndStyleAndClickOpensTheMessage() throws Exception {
        // Protocol version 1, id 7. Action 1 with ring off and vibrate on, messageType 1, and an
        // activity intent to open on click.
        FCMHelper.parseMessage(app, message(1, 7, "\"action\":1,\"ring\":false,\"vibrate\":true,\"messageType\":1,"
                + "\"startActivityIntent\":\"intent:#Intent;action=android.intent.action.VIEW;end\""));
        FCMHelper.parseMessage(app, message(2, 8, "\"action\":2,\"ring\":true,\"vibrate\":false,\"messageType\":2"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications are posted under the message id, so they are fetched by 7 and 8.
        Notification first = shadowOf(manager).getNotification(7);
        assertEquals("Title", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel follows ring and vibrate. Message 7 (no ring) gets normal_no_ring; message 8
        // (no vibrate) gets normal_no_vibrate.
        assertEquals("normal_no_ring", first.getChannelId());
        // messageType 1 gives the big-text style and messageType 2 the big-picture style.
        assertEquals("android.app.Notification$BigTextStyle", first.extras.getString(Notification.EXTRA_TEMPLATE));
        Notification second = shadowOf(manager).getNotification(8);
        assertEquals("normal_no_vibrate", second.getChannelId());
        assertEquals("android.app.Notification$BigPictureStyle", second.extras.getString(Notification.EXTRA_TEMPLATE));

        // the click reaches the receiver, which opens the message's activity with the message
        first.contentIntent.send();
        // Sending the PendingIntent queues a broadcast. Idling the main looper delivers it to the
        // receiver, which then starts the activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The started intent carries the message, so parseMessage reads back id 7.
        assertEquals(7, TclPusher.parseMessage(opened).id);
        // without an activity the app's launch intent is opened
        ComponentName main = new ComponentName(app, "com.ralsalia.calendar.AllInOneActivity");
        // Gives the package manager a launcher activity, so a launch intent can be resolved for
        // message 8, which has no startActivityIntent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        second.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(app).getNextStartedActivity();
        // The launch intent points at the registered launcher activity and still carries message
        // 8.
        assertEquals(main, opened.getComponent());
        assertEquals(8, TclPusher.parseMessage(opened).id);
    }

    @Test
    public void customDataAndControlGoToLocalReceivers() throws Exception {
        List<Intent> heard = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(TclPusher.ACTION_MESSAGE);
        filter.addAction(TclPusher.ACTION_CONTROLNOTIFICATION);
        // Registered through TclPusher, so it receives the SDK's broadcasts for messages and
        // control notices.
        TclPusher.registerReceiver(app, receiver, filter);
        // Action 0 delivers customData fields as intent extras instead of posting a notification.
        FCMHelper.parseMessage(app, message(1, 3, "\"action\":0,\"customData\":{\"city\":\"Oslo\"}"));
        // An intent string with the extra Control=true turns action 1 into a control broadcast
        // rather than a notification.
        FCMHelper.parseMessage(app, message(1, 4, "\"action\":1,\"startActivityIntent\":\"intent:#Intent;S.Control=true;end\""));
        // Idling the looper lets both queued broadcasts reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oslo", heard.get(0).getStringExtra("city"));
        assertEquals(3, TclPusher.parseMessage(heard.get(0)).id);
        assertEquals(TclPusher.ACTION_CONTROLNOTIFICATION, heard.get(1).getAction());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        TclPusher.unregisterReceiver(app, receiver);
        FCMHelper.parseMessage(app, message(1, 5, "\"action\":0"));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, message 5 reaches no one, so the list still holds only the two
        // earlier intents.
        assertEquals(2, heard.size());
    }

    @Test
    public void actionFourStartsTheServiceOrSendsTheBroadcast() {
        // Action 4 with isStartService starts the class named in startServiceIntent as a service.
        FCMHelper.parseMessage(app, message(1, 3, "\"action\":4,\"isStartService\":true,"
                + "\"startServiceIntent\":\"com.ralsalia.calendar.push.PushService\""));
        assertEquals("com.ralsalia.calendar.push.PushService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Action 4 with isStartBroadcast sends a broadcast whose action is startBroadcastIntent.
        FCMHelper.parseMessage(app, message(1, 3, "\"action\":4,\"isStartBroadcast\":true,\"startBroadcastIntent\":\"com.example.PING\""));
        assertEquals("com.example.PING", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void timeWindowSetsAlarmsThatShowAndDismiss() throws Exception {
        // The window starts one hour ahead (now + 3,600,000 ms) and ends 600,000 ms (ten minutes)
        // later.
        long start = System.currentTimeMillis() + 3600_000L;
        FCMHelper.parseMessage(app, message(2, 9, "\"action\":1,\"startShowTime\":" + start + ",\"endShowTime\":" + (start + 600_000L)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Nothing is posted yet, because the start time lies in the future.
        assertNull(shadowOf(manager).getNotification(9));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorting by trigger time puts the show alarm first and the dismiss alarm second.
        Collections.sort(scheduled);
        assertEquals(start, scheduled.get(0).getTriggerAtMs());
        assertEquals(start + 600_000L, scheduled.get(1).getTriggerAtMs());

        // Firing the show alarm and idling the looper posts the notification under id 9.
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title", shadowOf(manager).getNotification(9).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        alarms.fireAlarm(scheduled.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The end alarm removes it again.
        assertNull(shadowOf(manager).getNotification(9));
    }

    @Test
    public void unknownVersionBadJsonAndSwitchedOffPushPostNothing() {
        // Protocol version 3 is not handled, so it posts nothing.
        FCMHelper.parseMessage(app, message(3, 1, "\"action\":1"));
        // Malformed JSON is dropped without throwing.
        FCMHelper.parseMessage(app, "{not json");
        TclPusher.enablePush(app, true); // stored inverted: the switch is off
        // With push switched off, even a valid version-1 message posts nothing.
        FCMHelper.parseMessage(app, message(1, 2, "\"action\":1"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        TclPusher.enablePush(app, false);
        FCMHelper.parseMessage(app, message(1, 2, "\"action\":1"));
        // The same message now posts. This shows the earlier empty list came from the switch, not
        // from the message.
        assertNotNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void tokensTopicsAndMessageFromIntent() throws Exception {
        // Before init there is no token, and an empty string is returned.
        assertEquals("", TclPusher.token());
        storeOptions("1:77:android:x", "77");
        // A sync time of now keeps init's sync from running, so stored sender 77 stays in use.
        prefs.edit().putLong("firebase_options_sync_times", System.currentTimeMillis()).commit(); // no sync
        TclPusher.init(app);
        String token = TclPusher.token();
        // The token begins with the stored sender id followed by a colon.
        assertTrue(token.startsWith("77:"));
        // Reading the options back from preferences and asking for their token gives the same
        // value.
        assertEquals(token, TclPusher.token(com.ralsadex.mibc.library.utils.PushUtils.deserializeOptions(app)));

        TclPusher.subscribeToTopic("news");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
        TclPusher.unsubscribeFromTopic("news");
        assertFalse(FirebaseMessaging.getInstance().topics.contains("news"));

        // An intent without the message extra gives null.
        assertNull(TclPusher.parseMessage(new Intent()));
        Message message = new MessageV2();
        message.id = 12;
        // The message travels as a serializable extra under this key, and parseMessage reads it
        // back.
        Message read = TclPusher.parseMessage(new Intent().putExtra("com.ralsadex.push.library_message", message));
        assertEquals(12, read.id);
    }

    @Test
    public void activeLogsArePostedOneByOne() throws Exception {
        // The argument is split at "|" and each part is posted separately, in order, so "a|b"
        // gives two logs.
        NetworkManager.getInstance().sendActive("a|b");
        assertEquals(2, server.push.logs.size());
        assertEquals("a", server.push.logs.get(0));
        assertEquals("b", server.push.logs.get(1));
    }

    /**
     * Writes the three option keys the SDK reads, with a fixed API key value.
     */
    private void storeOptions(String appId, String senderId) {
        pushPrefs.edit().putString("options_ApplicationId", appId).putString("options_GcmSenderId", senderId)
                .putString("options_ApiKey", "key").commit();
    }

    /**
     * Example: message(1, 2, "\"action\":1") gives
     * {"protocolVersion":1,"id":2,"title":"Title","content":"Text","action":1}. An empty fields
     * string adds no trailing comma.
     */
    private static String message(int version, int id, String fields) {
        return "{\"protocolVersion\":" + version + ",\"id\":" + id + ",\"title\":\"Title\",\"content\":\"Text\""
                + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    private static Field syncField(String name) throws Exception {
        // Reflection is used because mChecking and mLastCheckTime are private. setAccessible lets
        // setUp and the sync test read and reset them.
        Field field = SyncFirebaseOptions.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
