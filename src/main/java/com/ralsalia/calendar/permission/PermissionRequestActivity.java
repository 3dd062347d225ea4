/*
 * Runs the system permission request for the names in "extra_permissions", skipping those already
 * granted. Results come back to onRequestPermissionsResult with request code 0. If any requested
 * permission is still denied, it forwards the original intent to PermissionBlockActivity. If all
 * are granted, it relaunches the original intent when that intent targets this package. When
 * nothing is left to ask, the handler is called directly with an empty list, which goes straight
 * to the relaunch.
 */
package com.ralsalia.calendar.permission;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ralsalia.calendar.BaseActivity;
import com.ralsalia.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_request_activity);
        final List<String> permissionsExtra = getIntent().getStringArrayListExtra("extra_permissions");
        // A missing or empty list leaves nothing to request, so the activity closes.
        if (permissionsExtra == null || permissionsExtra.isEmpty()) {
            finish();
            return;
        }
        final List<String> unauthorizedPermissions = new ArrayList<>();
        for (String permission : permissionsExtra) {
            if (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                unauthorizedPermissions.add(permission);
            }
        }
        // The savedInstanceState check keeps a recreated activity, for example after rotation,
        // from starting a second request or replay.
        if (!unauthorizedPermissions.isEmpty() && savedInstanceState == null) {
            // Request code 0 is what onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, unauthorizedPermissions.toArray(new String[unauthorizedPermissions.size()]), 0);
        } else if (savedInstanceState == null) {
            // Everything was granted meanwhile, so there is no request and the launch is replayed.
            onRequestPermissionsResult(0, new String[0], new int[0]);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Live grant state is rechecked instead of grantResults, and an empty array skips this
            // loop entirely.
            for (String permissionName : permissions) {
                if (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    // The first denied permission sends the user to the blocking screen, carrying
                    // the original intent along so it can still be replayed from there.
                    Intent permissionBlockIntent = new Intent(PermissionRequestActivity.this, PermissionBlockActivity.class);
                    Intent originalIntent = getIntent().getParcelableExtra("extra_intent");
                    if (originalIntent != null) {
                        permissionBlockIntent.putExtra("extra_intent", originalIntent);
                    }
                    startActivity(permissionBlockIntent);
                    finish();
                    return;
                }
            }
            Intent originalIntent = getIntent().getParcelableExtra("extra_intent");
            // The replay is limited to components in this app's own package.
            if (originalIntent != null && isOwnComponent(originalIntent)) {
                Intent newIntent = new Intent();
                newIntent.setAction(originalIntent.getAction());
                newIntent.setData(originalIntent.getData());
                // The copy keeps the original's flags except the four URI-grant flags, so the
                // relaunch passes on no URI access.
                newIntent.setFlags(originalIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                newIntent.setComponent(originalIntent.getComponent());
                // This copies all extras of the original intent, including those its earlier hops
                // carried.
                newIntent.putExtras(originalIntent);
                startActivity(newIntent);
                finish();
            }
        }

    }

    private boolean isOwnComponent(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && getPackageName().equals(component.getPackageName());
    }

}
