/*
 * Serves as a base activity that, on creation and on each new intent, looks up the permissions
 * registered for its runtime class name in PermissionUtil.permissionsByActivity. If any of them is
 * not granted, it starts PermissionRequestActivity with the missing ones and the launching intent,
 * then finishes itself. Otherwise it sets hasPermission to true. A class with no registered list
 * is not checked, and hasPermission stays false for it.
 */
package com.ralsalia.calendar.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.common.base.log.Logger;
import com.ralsalia.calendar.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that checks the permissions registered for its concrete class.
 */
public class PermissionCheckActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Subclasses can read this flag; it becomes true only after a check finds every registered
     * permission granted.
     */
    protected boolean hasPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The new launch is the one to replay once access is granted.
        setIntent(intent);
        checkPermissions();
    }

    /**
     * Checks if permissions need to be requested.
     */
    private void checkPermissions() {
        Logger.log("BaseActivity", "checkPermission()");
        // The lookup key is the concrete subclass name, so each subclass can register its own
        // list.
        String[] permissions = PermissionUtil.permissionsByActivity.get(getClass().getName());
        if (permissions != null) {
            List<String> unauthorizedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(PermissionCheckActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    unauthorizedPermissions.add(permission);
                }
            }
            if (!unauthorizedPermissions.isEmpty()) {
                hasPermission = false;
                Logger.log("BaseActivity", "hasPermission = false");
                Intent intent = new Intent(PermissionCheckActivity.this, PermissionRequestActivity.class);
                // The cast holds because unauthorizedPermissions is created as an ArrayList.
                intent.putStringArrayListExtra("extra_permissions", (ArrayList<String>) unauthorizedPermissions);
                Intent originalIntent = getIntent();
                if (originalIntent != null) {
                    // The launching intent travels along so it can be replayed once access is
                    // granted.
                    intent.putExtra("extra_intent",originalIntent);
                }
                startActivity(intent);
                // The activity finishes so the guarded screen is not left running without its
                // permissions.
                finish();
            } else {
                hasPermission = true;
                Logger.log("BaseActivity", "hasPermission = true");
            }
        }

    }

    private final static int PERMISSION_REQUEST_CODE = 3;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 3 is handled, and the current grant state is rechecked instead of
        // reading grantResults; any permission still missing finishes the activity.
        if (PERMISSION_REQUEST_CODE == requestCode) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(PermissionCheckActivity.this, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            }
        }
    }
}
