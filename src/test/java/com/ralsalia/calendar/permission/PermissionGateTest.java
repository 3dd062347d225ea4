/*
 * Drives a gated screen through the permission flow with Robolectric. Starting the event reminder
 * editor without its permissions finishes it and starts the request screen. A refusal there starts
 * the block screen, whose settings button opens the app's system details page. The original intent
 * travels along as an extra and is started again once the permissions are held. The tests check
 * that it comes back with its component and title extra, that an intent for another package is not
 * started, and that the block screen's exit button finishes it.
 */
package com.ralsalia.calendar.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralsalia.calendar.R;
import com.ralsalia.calendar.eventreminder.EditEventReminderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** A gated screen without its permissions goes through the request and block screens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {

    private Application app;
    /**
     * One result per requested permission, all set to PERMISSION_DENIED in setUp, for handing the
     * request screen a refusal.
     */
    private final int[] denied = new int[PermissionUtil.permissions.length];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    }

    @Test
    public void refusalBlocksAndGrantingInSettingsReplaysTheIntent() {
        // The title extra is what assertReplayed looks for later, proving the extras survive every
        // hop of the flow.
        Intent original = new Intent(app, EditEventReminderActivity.class).putExtra("title_reminder", "Tea");
        Activity editor = Robolectric.buildActivity(EditEventReminderActivity.class, original).setup().get();
        // Without the permissions the editor finishes at once, and the next activity it starts is
        // the request screen.
        assertTrue(editor.isFinishing());
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());

        PermissionRequestActivity requester = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(requester).getLastRequestedPermission();
        // The request screen asks for exactly the app's permission list, in the same order.
        assertArrayEquals(PermissionUtil.permissions, asked.requestedPermissions);
        // Answering with the recorded request code and all-denied results makes the requester
        // start the block screen.
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        Intent block = shadowOf(requester).getNextStartedActivity();
        assertEquals(PermissionBlockActivity.class.getName(), block.getComponent().getClassName());

        PermissionBlockActivity blocker = Robolectric.buildActivity(PermissionBlockActivity.class, block).setup().get();
        blocker.findViewById(R.id.block_screen_settings_btn).performClick();
        Intent settings = shadowOf(blocker).getNextStartedActivity();
        // The settings button opens the system details page for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // back from settings with a permission still missing: nothing is replayed
        shadowOf(app).clearNextStartedActivities();
        shadowOf(blocker).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(blocker).getNextStartedActivity());

        // Once every permission is granted, the same result makes the block screen start the
        // original intent and finish.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        shadowOf(blocker).receiveResult(settings, Activity.RESULT_OK, null);
        assertReplayed(shadowOf(blocker).getNextStartedActivity());
        assertTrue(blocker.isFinishing());
    }

    @Test
    public void grantingReplaysAndExitLeaves() {
        Intent original = new Intent(app, EditEventReminderActivity.class).putExtra("title_reminder", "Tea");
        // Builds the request intent by hand, with the two extras the gate uses: the permission
        // list and the intent to replay.
        Intent request = new Intent(app, PermissionRequestActivity.class)
                .putStringArrayListExtra("extra_permissions", new ArrayList<>(Arrays.asList(PermissionUtil.permissions)))
                .putExtra("extra_intent", original);
        PermissionRequestActivity requester = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED. The permissions are granted
        // on the app first, so the app state and the result agree.
        requester.onRequestPermissionsResult(0, PermissionUtil.permissions, new int[PermissionUtil.permissions.length]);
        assertReplayed(shadowOf(requester).getNextStartedActivity());

        // an intent for another package is not replayed
        request.putExtra("extra_intent", new Intent().setClassName("other.app", "other.app.Main"));
        requester = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // Clears what the first requester started, so only the second requester's starts are
        // checked.
        shadowOf(app).clearNextStartedActivities();
        requester.onRequestPermissionsResult(0, PermissionUtil.permissions, new int[PermissionUtil.permissions.length]);
        assertNull(shadowOf(requester).getNextStartedActivity());

        shadowOf(app).denyPermissions(PermissionUtil.permissions);
        // An empty intent is enough to build the block screen, since only the exit button's
        // finishing is checked.
        PermissionBlockActivity blocker = Robolectric.buildActivity(PermissionBlockActivity.class, new Intent()).setup().get();
        blocker.findViewById(R.id.block_screen_exit_btn).performClick();
        assertTrue(blocker.isFinishing());
    }

    /**
     * Checks that the started intent targets the editor and still carries the title extra set at
     * the start.
     */
    private void assertReplayed(Intent replay) {
        assertEquals(EditEventReminderActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals("Tea", replay.getStringExtra("title_reminder"));
    }
}
