/*
 * Tests ConstellationManager's repository, settings and upgrade checker against a StandInServer
 * whose schedule service can be switched off. setUp starts a server, installs a BaseApplication
 * over the Robolectric app, registers NetworkMonitor again and inits the singleton manager, so
 * each test starts online with the manager bound to this app. Every asynchronous answer goes into
 * one queue, and next() idles the main looper until an answer appears, so tests read results in
 * order. Offline cases are made by clearing the active network info, and a second init stands for
 * an app restart.
 */
package com.ralsalia.base.biz;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static com.ralsalia.calendar.testing.TestSupport.setField;
import static com.ralsalia.calendar.testing.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.common.base.net.NetworkMonitor;
import com.common.base.util.Prefs;
import com.ralsalia.base.biz.impl.UpgradeInfo;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.util.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

// the SDK on its own, in a plain host app: the calendar app's start-up is tested with the app
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConstellationManagerTest {

    private Application app;
    private StandInServer server;
    private ConstellationManager manager;
    /** What the callbacks heard: the result, or "error <code>". */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    /**
     * Both typed callbacks feed the shared queue through Heard.
     */
    private final Callback<ConstellationFortune> fortuneCallback = new Heard<>();
    private final Callback<UpgradeInfo> upgradeCallback = new Heard<>();
    private final ConstellationRepository.PushCallback pushCallback = new ConstellationRepository.PushCallback() {
        @Override
        public void onPushMessages(List<ConstellationPush> messages) {
            // A LinkedBlockingQueue rejects null, so a null list is queued as "none".
            heard.add(messages == null ? "none" : messages);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            heard.add("error " + errorCode);
        }
    };

    /**
     * An inner class, so each instance adds to this test's own queue.
     */
    private class Heard<T> implements Callback<T> {
        @Override
        public void onSuccess(T data) {
            heard.add(data);
        }

        @Override
        public void onError(int err, String msg) {
            heard.add("error " + err);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, with the schedule service turned on so fetches succeed.
        server = StandInServer.start();
        server.schedule.available = true;
        app = RuntimeEnvironment.getApplication();
        // as the start-up does: the app's BaseApplication, then the network sensor
        setStatic(BaseApplication.class, "instance", new BaseApplication(app) {
        });
        // Resets the singleton monitor's context before registering it with this test's app.
        setField(NetworkMonitor.getInstance(), "context", null);
        NetworkMonitor.getInstance().registerNetworkSensor(app);
        manager = ConstellationManager.getInstance();
        // Binds the singleton to this app and loads its stored settings. Tests call it again to
        // act as a restart.
        manager.init(app);
    }

    private Object next() throws Exception {
        // await repeats the lambda until poll gives a value. Idling each time runs callbacks
        // posted to the main thread.
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return heard.poll();
        });
    }

    private void offline() {
        // A null active network is how the tests go offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void todaysFortuneComesFromTheServiceThenFromTheCache() throws Exception {
        // Sign 5 is chosen before fetching, so the service answers with that sign's fortune.
        manager.getSettings().setConstellation(5);
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        ConstellationFortune fortune = (ConstellationFortune) next();
        assertEquals(5, fortune.id);
        assertTrue(fortune.content.startsWith("Leo"));

        // With the service off and no network, the answer can only come from the day's list cached
        // by the first fetch.
        server.schedule.available = false;
        offline();
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        assertEquals(5, ((ConstellationFortune) next()).id);
        // a sign the day's list lacks
        manager.getSettings().setConstellation(13);
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        // Sign 13 is not in the cached list, and the repository answers error -3.
        assertEquals("error -3", next());
    }

    @Test
    public void aFortuneListFromAnEarlierDayIsNotServed() throws Exception {
        // No sign has been set, so the fortune for sign 1 is returned.
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        assertEquals(1, ((ConstellationFortune) next()).id);
        // the app kept running past midnight: the list is yesterday's, and offline there is none
        setField(manager.getRepository(), "cachedDay", "20240101");
        offline();
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        // Offline with no usable list, the answer is error -6.
        assertEquals("error -6", next());
    }

    @Test
    public void fortuneFallsBackToTheDefaultSignAndNeedsTheNetwork() throws Exception {
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        assertEquals(1, ((ConstellationFortune) next()).id);

        // After init, the list fetched above is not served: offline the fetch answers -6.
        manager.init(app);
        offline();
        manager.getRepository().fetchTodayFortune(fortuneCallback);
        assertEquals("error -6", next());
        // The upgrade check also fails with -6 when offline.
        manager.getUpgradeChecker().checkUpgrade(upgradeCallback);
        assertEquals("error -6", next());
    }

    @Test
    public void chosenSignAndGenderAreKeptAndSentWithTheDeviceId() throws Exception {
        // saved right after the start: the save waits for the device id that the service gives
        server.schedule.saved.clear();
        // Gender.female is sent as "2" and the sign as "7".
        manager.getRepository().setConstellationAndGender(7, Gender.female);
        // Polls, idling each time, until the server's saved map has an entry, and returns its key
        // as the device id.
        String deviceId = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return server.schedule.saved.isEmpty() ? null : server.schedule.saved.keySet().iterator().next();
        });
        // The key is the id kept under api_uuid, which is 16 characters long.
        assertEquals(Prefs.getString(app, "api_uuid"), deviceId);
        assertEquals(16, deviceId.length());
        assertEquals("7", server.schedule.saved.get(deviceId).get("star"));
        assertEquals("2", server.schedule.saved.get(deviceId).get("gender"));
        // The chosen values survive init, so they were written to storage and not only held in
        // memory.
        manager.init(app);
        assertEquals(7, manager.getSettings().getConstellation());
        assertEquals(Gender.female, manager.getSettings().getGender());
    }

    @Test
    public void pushMessagesNeedASign() throws Exception {
        // With no sign set the callback gets null, queued as "none".
        manager.getRepository().fetchPushMessages(pushCallback);
        assertEquals("none", next());

        manager.getSettings().setConstellation(3);
        manager.getRepository().fetchPushMessages(pushCallback);
        List<?> messages = (List<?>) next();
        // Sign 3 gives messages titled for Gemini, each carrying the sign number.
        assertEquals("Gemini today", ((ConstellationPush) messages.get(0)).title);
        assertEquals(3, ((ConstellationPush) messages.get(0)).constellation);
    }

    @Test
    public void upgradeCheckAnswersTheOfferedVersion() throws Exception {
        manager.getUpgradeChecker().checkUpgrade(upgradeCallback);
        // The answer holds the version code the server offers, 2.
        assertEquals(2, ((UpgradeInfo) next()).getVersionCode());
    }

    @Test
    public void settingsAreKeptAcrossRestarts() {
        ConstellationSettings settings = manager.getSettings();
        // Defaults on fresh storage: more menu shown, feature off, first open true.
        assertTrue(settings.isShowMoreMenu());
        assertFalse(settings.isConstellEnable());
        assertTrue(settings.isFirstOpen());
        settings.setShowMoreMenu(false);
        settings.setConstellEnable(true);
        settings.setFirstOpen(false);
        settings.setUpgradeTimestamp(1234L);
        settings.setUpgradeDialogCheckOpenType(2);

        // init reloads everything set above from storage.
        manager.init(app);
        settings = manager.getSettings();
        assertFalse(settings.isShowMoreMenu());
        assertTrue(settings.isConstellEnable());
        assertFalse(settings.isFirstOpen());
        assertEquals(1234L, settings.getUpgradeTimestamp());
        assertEquals(2, settings.getUpgradeDialogCheckOpenType());

        // The language check reads the default locale at call time: German is not supported and
        // Spanish is.
        Locale.setDefault(Locale.GERMANY);
        assertFalse(settings.isSupportedLanguage());
        Locale.setDefault(new Locale("es", "ES"));
        assertTrue(settings.isSupportedLanguage());
    }
}
