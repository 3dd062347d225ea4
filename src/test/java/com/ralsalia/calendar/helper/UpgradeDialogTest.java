/*
 * Runs the main screen's upgrade check against the server started once for the class, and checks
 * the state that UpgradeUtil reads from ConstellationSettings. The first test waits for the
 * dialog, follows its update button to a view intent, then builds a second main screen that must
 * show no further dialog. The second test sets the stored timestamp and reset flag directly and
 * reads the state and due flag back. Both tests use the same settings object from
 * ConstellationManager.
 */
package com.ralsalia.calendar.helper;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.ConstellationSettings;
import com.ralsalia.calendar.AllInOneActivity;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.permission.PermissionUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The upgrade check of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void newerVersionIsOfferedOnceAndUpdateOpensTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the main screen is built.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        ConstellationSettings settings = ConstellationManager.getInstance().getSettings();
        Activity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();

        // The test waits for the dialog, idling the main looper on each call so that posted work
        // can show it.
        Dialog dialog = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog();
        });
        assertTrue(dialog.isShowing());
        // Offering the dialog records a non-zero upgrade timestamp, which later checks are
        // measured against.
        assertNotEquals(0L, settings.getUpgradeTimestamp());
        TextView update = dialog.findViewById(R.id.right_text);
        assertEquals(main.getString(R.string.upgrade_dialog_update), update.getText().toString());
        // Update must start a view intent for the app's store page and set the open type to 2.
        update.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralsalia.calendar", store.getDataString());
        assertEquals(2, settings.getUpgradeDialogCheckOpenType());

        // checked: the next main screen within two days offers nothing
        Robolectric.buildActivity(AllInOneActivity.class).setup();
        // The pause gives any check started by the second screen time to run before the looper is
        // idled; the latest dialog must still be the first one.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeStateFollowsTheResetFlagAndTheLastCheck() {
        ConstellationSettings settings = ConstellationManager.getInstance().getSettings();
        // A timestamp of 0 reads as state 1; with the reset flag set, it reads as 0 and the flag
        // is cleared.
        settings.setUpgradeTimestamp(0L);
        assertEquals(1, UpgradeUtil.getUpgradeState());
        settings.setUpgradeStateReset(true);
        assertEquals(0, UpgradeUtil.getUpgradeState());
        assertFalse(settings.isUpgradeStateReset());

        // A check one day ago reads as state 2 and is not yet due, while one 49 hours ago is due,
        // so the boundary lies between 24 and 49 hours.
        settings.setUpgradeTimestamp(System.currentTimeMillis() - 24 * 3600 * 1000L);
        assertEquals(2, UpgradeUtil.getUpgradeState());
        assertFalse(UpgradeUtil.isCheckDue());
        settings.setUpgradeTimestamp(System.currentTimeMillis() - 49 * 3600 * 1000L);
        assertTrue(UpgradeUtil.isCheckDue());
    }
}
