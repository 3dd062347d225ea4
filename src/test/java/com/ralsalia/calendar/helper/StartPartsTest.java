/*
 * Tests two start-up pieces under Robolectric. The first is a CuteLifecycle, registered as
 * activity lifecycle callbacks and driven by one activity's pause, stop and restart, with the main
 * looper's clock advanced in between. The second is a DirectoryManager built on
 * CalendarCacheConfig, whose prepare runs once to create the folders and again to clean them. The
 * callback appends each event name to a list, so the whole order of events is checked at once.
 */
package com.ralsalia.calendar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sdk.core.storage.DirectoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the start rests on: the foreground tracking and the cache folders' cleaning. */
@RunWith(RobolectricTestRunner.class)
public class StartPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lifecycleTellsOfBackgroundAfterTheTimeoutAndOfTheReturn() {
        List<String> heard = new ArrayList<>();
        // With a 60000 ms timeout, 30 s away counts as a quick return and 61 s as a stay in the
        // background.
        CuteLifecycle lifecycle = new CuteLifecycle(app, new CuteLifecycle.LifecycleCallback() {
            public int getBackgroundTimeout() {
                return 60000;
            }

            public void onWillEnterBackground(Context context) {
                heard.add("will");
            }

            public void onEnterBackground(Context context) {
                heard.add("background");
            }

            public void onBecomeActiveFromSuspend(Context context) {
                heard.add("suspend");
            }

            public void onEnterForeground(Context context) {
                heard.add("foreground");
            }
        });
        app.registerActivityLifecycleCallbacks(lifecycle);
        var screen = Robolectric.buildActivity(Activity.class).setup();
        // back within the timeout: no background; past it: background, then the return from it
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screen.restart().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        screen.restart();
        // setup gives foreground and the first stop gives will; the restart after 30 s gives only
        // foreground. The second stop gives will, the 61 s wait gives background, and the final
        // restart gives suspend, then foreground.
        assertEquals(List.of("foreground", "will", "foreground", "will", "background", "suspend", "foreground"), heard);
    }

    @Test
    public void preparingTheCacheEmptiesOnlyTheAutoCleanFolderOfOldFiles() throws Exception {
        DirectoryManager folders = new DirectoryManager(new CalendarCacheConfig(app, "Calendar"));
        // The first prepare creates the folders; without them, createNewFile below would fail.
        assertTrue(folders.prepare());
        File old = new File(app.getFilesDir(), "Calendar/cache/old.tmp");
        File fresh = new File(app.getFilesDir(), "Calendar/cache/fresh.tmp");
        File log = new File(app.getFilesDir(), "Calendar/log/old.log");
        for (File file : new File[]{old, fresh, log}) {
            assertTrue(file.createNewFile());
        }
        // Two days is 172800000 ms; only the cache file and the log file are aged.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        old.setLastModified(twoDaysAgo);
        log.setLastModified(twoDaysAgo);

        // Age alone doesn't decide removal: the aged log file survives while the aged cache file
        // goes.
        assertTrue(folders.prepare());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(log.exists());
    }
}
