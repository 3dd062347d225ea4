/*
 * Tests the base SDK's helpers in a plain Application host: a logged event reaching both the
 * analytics recorder and the statistics database, reflective calls to private and overloaded
 * methods, the host override file, named looper threads, and manifest metadata. The tests share
 * only the application object. Where work finishes on another thread, a test polls with await,
 * passing a lambda that returns null until the result is ready.
 */
package com.ralsalia.base.util;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import com.calsario.sdk.Statistics;
import com.calsario.sdk.storage.EventDbHelper;
import com.ralsadex.faext.FAStats;
import com.ralsalia.base.analytics.EventLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

// the SDK on its own, in a plain host app: the calendar app's start-up is tested with the app
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseUtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The method is private, so the test shows that invokeMethod can reach non-public methods.
     */
    static class Target {
        private long twice(long value) {
            return value * 2;
        }
    }

    /**
     * The two overloads differ only in int or long, so the result shows which one invokeMethod
     * picks for an Integer argument.
     */
    static class Overloads {
        public String kind(long value) {
            return "long";
        }

        public String kind(int value) {
            return "int";
        }
    }

    @Test
    public void loggedEventReachesAnalyticsAndTheStatisticsQueue() throws Exception {
        // Statistics is set up before the event is logged so that the event can be queued in its
        // database.
        Statistics.init(app, null);
        Bundle parameters = new Bundle();
        parameters.putString("from", "card");
        EventLogger.logEvent("cal_constellation", parameters);

        // FAStats.loggedEvents keeps the analytics calls in order, and the entry for this event
        // starts with its name.
        assertTrue(FAStats.loggedEvents.get(0).startsWith("cal_constellation"));
        // The database write is asynchronous, so loadEvents is polled until the queue holds at
        // least one event.
        assertEquals("cal_constellation", await(() -> {
            var events = EventDbHelper.getInstance().loadEvents().events;
            return events.isEmpty() ? null : events.get(0).eventName;
        }));
    }

    @Test
    public void invokeMethodFindsPrivateMethodsAndWidensArguments() throws Exception {
        // The boxed Integer 21 still matches twice(long), because the argument is widened to long:
        // 21 * 2 gives 42L.
        assertEquals(42L, ReflectUtils.invokeMethod(new Target(), "twice", 21));
        try {
            // A String cannot widen to long, so no method matches and NoSuchMethodException is the
            // expected result.
            ReflectUtils.invokeMethod(new Target(), "twice", "21");
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }

    @Test
    public void invokeMethodPrefersTheExactOverload() throws Exception {
        // The array is kept to check afterwards: the exact match kind(int) needs no widening, so
        // arguments[0] stays the Integer 21 and is not turned into a Long.
        Object[] arguments = {21};
        assertEquals("int", ReflectUtils.invokeMethod(new Overloads(), "kind", arguments));
        assertEquals(Integer.valueOf(21), arguments[0]);
    }

    @Test
    public void hostOverrideFileReplacesTheScheduleHostOnlyWithStoragePermission() throws Exception {
        // The file holds a comment line starting with '#' and one pair of a host and its
        // replacement.
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "host_override.txt"))) {
            writer.write("# test servers\nschedule.service.example server-one.example\n");
        }
        // Storage permission is not granted yet, so the file is ignored and the default schedule
        // host remains.
        UrlConfig.refreshUrls(app);
        assertEquals("https://schedule.service.example/", UrlConfig.getScheduleUrl());

        // Once the permission is granted, the refresh reads the file and maps the schedule host to
        // server-one; the platform host is not listed and keeps its default.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UrlConfig.refreshUrls(app);
        assertEquals("https://server-one.example/", UrlConfig.getScheduleUrl());
        assertEquals("https://platform.service.example/", UrlConfig.getPlatformUrl());
    }

    @Test
    public void namedLoopersRunPostedWorkUntilQuit() throws Exception {
        LooperManager loopers = LooperManager.getInstance();
        loopers.createLooper("io", null);
        AtomicReference<String> ranOn = new AtomicReference<>();
        // The post is retried until postToLooper accepts it, and the ternary turns a false result
        // into null so that await keeps polling.
        await(() -> loopers.postToLooper("io", () -> ranOn.set(Thread.currentThread().getName())) ? true : null);
        // The task records the name of the thread it ran on, and that name is the looper's name,
        // "io".
        assertEquals("io", await(ranOn::get));

        // Once the looper has quit, its name takes no more posts and postToLooper returns false.
        loopers.quitLooper("io");
        assertFalse(loopers.postToLooper("io", () -> { }));
    }

    @Test
    public void manifestMetaDataGivesTheChannel() {
        // The test manifest's CHANNEL value is "GP", and an absent key gives null rather than an
        // exception.
        assertEquals("GP", AppInfoUtils.getMetaData(app, "CHANNEL"));
        assertNull(AppInfoUtils.getMetaData(app, "MISSING"));
        assertTrue(ChannelUtils.isGpChannel(app));
        assertFalse(ChannelUtils.isPreChannel(app));
        assertTrue(AppInfoUtils.isMainProcess(app));
    }
}
