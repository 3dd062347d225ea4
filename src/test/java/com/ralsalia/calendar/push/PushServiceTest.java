/*
 * Runs the constellation push service against a local server started once for the class. Each test
 * sets up the settings and the network sensor and creates the service. It then fires the service's
 * half-hour alarm by hand, idling the push_io looper and the main looper until the private loading
 * flag clears. The checks cover the notification, its channel and tap page, and the custom view
 * with an icon fetched from the server. They also check that a message already shown is not shown
 * again even after other messages, that two pushed messages get distinct tap intents, and that the
 * debug and immediate broadcasts reach Logger and EventCenter.
 */
package com.ralsalia.calendar.push;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static com.ralsalia.calendar.testing.TestSupport.setField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.base.event.EventCenter;
import com.common.base.event.EventListener;
import com.common.base.log.Logger;
import com.common.base.net.NetworkMonitor;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.ConstellationPush;
import com.ralsalia.base.biz.ConstellationRepository;
import com.ralsalia.base.ui.LoadState;
import com.ralsalia.base.ui.WebActivity;
import com.ralsalia.base.util.LooperManager;
import com.ralsalia.calendar.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

/** The constellation push service: periodic load, notifications, repeats skipped, debug commands. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Started once and shared by every test; its schedule part records each path it served, which
     * the icon check reads.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PushService> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // the settings and the network sensor of this test's app, as the start-up sets them up
        ConstellationManager.getInstance().init(app);
        // Clears the monitor singleton's context before registering, so the sensor is registered
        // against this test's application as at a fresh start.
        setField(NetworkMonitor.getInstance(), "context", null);
        NetworkMonitor.getInstance().registerNetworkSensor(app);
        // Only onCreate runs here; fireAlarm expects the repeating alarm to be scheduled by then.
        controller = Robolectric.buildService(PushService.class).create();
    }

    /** Fires the periodic alarm the service set and waits until its load has ended. */
    private void fireAlarm() throws Exception {
        AlarmManager alarms = controller.get().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm must repeat every 30 minutes, which is 1,800,000 ms.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        // Replays the intent saved in the alarm's pending intent as a start command, with flags 0
        // and start id 1.
        controller.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 1);
        // Runs the work the command posted to the service's push_io looper.
        shadowOf(LooperManager.getInstance().getLooper("push_io")).idle();
        Field loading = PushService.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // Each pass idles the main looper so callbacks posted back there run. A null result keeps
        // await polling, for up to 15 seconds, until loading is false.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return loading.getBoolean(controller.get()) ? null : true;
        });
    }

    @Test
    public void alarmShowsTheSignsMessagesOnceWithTheirIconAndPage() throws Exception {
        // Sign 3 is expected to give the Gemini title, the /fortune/3 page and the /icon/3.png
        // icon checked below.
        ConstellationManager.getInstance().getSettings().setConstellation(3);
        fireAlarm();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One message gives exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("constellation_push", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("constellation_push"));
        // The tap opens WebActivity on the sign's fortune page, followed by a date query.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("url").startsWith("https://schedule.service.example/fortune/3?date="));

        // the custom view: the sign's title and text, and the icon Glide fetched from the service (its disc's colour)
        int disc = java.awt.Color.getHSBColor(3 / 12f, 0.75f, 0.8f).getRGB();
        // The icon arrives later, so each poll idles the main looper and inflates the
        // notification's remote view afresh. It waits for the pixel at (24, 24) to take the colour
        // computed above from the sign index.
        View shown = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            View view = notification.contentView.apply(app, null);
            return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getBitmap().getPixel(24, 24) == disc ? view : null;
        });
        assertEquals("Gemini today", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Your fortune for today is ready.", ((TextView) shown.findViewById(R.id.content)).getText().toString());
        // The icon came from the local server, which logged its path.
        assertTrue(server.schedule.served.contains("/icon/3.png"));

        // the next alarm brings the same message: not shown again
        notifications.cancelAll();
        // Notifications were cancelled first, so a repeat would show as a count of 1; the 0 proves
        // the same message was skipped.
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void messagesShownBeforeTheLastAreNotShownAgain() throws Exception {
        ConstellationManager.getInstance().getSettings().setConstellation(3);
        fireAlarm();
        // Showing another sign's message in between checks that suppression is not limited to the
        // last message shown.
        ConstellationManager.getInstance().getSettings().setConstellation(4);
        fireAlarm();
        // back to the first sign: its message was shown already
        ConstellationManager.getInstance().getSettings().setConstellation(3);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clears the earlier notifications, so only a repeat from the third alarm could be
        // counted.
        notifications.cancelAll();
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        ConstellationPush first = new ConstellationPush();
        ConstellationPush second = new ConstellationPush();
        first.id = "first";
        second.id = "second";
        // Feeds two messages straight to the service's private load callback, skipping the server
        // and the alarm.
        Field callback = PushService.class.getDeclaredField("loadCallback");
        callback.setAccessible(true);
        ((ConstellationRepository.PushCallback) callback.get(controller.get())).onPushMessages(Arrays.asList(first, second));
        Set<String> opened = new HashSet<>();
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            opened.add(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("push_id"));
        }
        // Both ids must come back, so the two notifications cannot share one tap intent's extras.
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), opened);
    }

    @Test
    public void debugAndImmediateCommandsReachLoggingAndTheWebPage() throws Exception {
        // Broadcasts are delivered on the main looper, hence the idle before each check.
        app.sendBroadcast(new Intent("KeyEventDebug").putExtra("debug", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Logger.isDebuggable());
        app.sendBroadcast(new Intent("KeyEventDebug").putExtra("debug", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Logger.isDebuggable());

        BlockingQueue<LoadState> heard = new LinkedBlockingQueue<>();
        // Collects LoadState events into a queue that await can poll without blocking.
        EventListener<LoadState> listener = heard::add;
        EventCenter.getInstance().register(LoadState.class, listener);
        app.sendBroadcast(new Intent("KeyEventImmediate").putExtra("action", "ActionOutputHtml"));
        // The immediate command answers with a LoadState event, and code 0 is expected.
        LoadState state = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return heard.poll();
        });
        assertEquals(0, state.code);
        // Unregistering keeps the listener from hearing events in later tests.
        EventCenter.getInstance().unregister(LoadState.class, listener);
    }
}
