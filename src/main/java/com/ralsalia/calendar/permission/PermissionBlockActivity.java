/*
 * Shows a blocking screen after the calendar and storage permissions were refused, offering to
 * exit or to open this app's permission settings. Each onResume rechecks its four required
 * permissions and closes the screen once all of them are granted. When the settings screen returns
 * with request code 0 and every permission in PermissionUtil.permissions is held, it relaunches
 * the intent passed in "extra_intent" if that intent targets this package. Before relaunching it
 * strips the URI grant flags from the copy.
 */
package com.ralsalia.calendar.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralsalia.calendar.BaseActivity;
import com.ralsalia.calendar.R;

public class PermissionBlockActivity extends BaseActivity implements View.OnClickListener {

    Button exitButton;
    Button settingsButton;

    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.block_screen_exit_btn) {
            finish();
        } else if (v.getId() == R.id.block_screen_settings_btn) {
            // Request code 0 is the value onActivityResult looks for.
            PermissionBlockActivity.openAppSettings(PermissionBlockActivity.this, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_block_activity);
        exitButton = (Button) findViewById(R.id.block_screen_exit_btn);
        settingsButton = (Button) findViewById(R.id.block_screen_settings_btn);
        exitButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so a replay there comes first; this
        // check then closes the screen on every other return path too, such as granting through
        // other means.
        if (hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            finish();
        }
    }

    private boolean hasAllPermissions(Context context, String[] permissions) {
        // The loop stops at the first permission not granted, and an empty array would count as
        // all granted.
        boolean hasAllPermission = true;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                hasAllPermission = false;
                break;
            }
        }
        return hasAllPermission;
    }

    /**
     * Launches the permission settings of this application to allow the user to change permission state.
     */
    public static void openAppSettings(Activity context, int requestCode) {
        Intent intent;
        // A handler for the vendor permission-management action is preferred, and the standard
        // app-details screen, addressed with a "package:" URI, is the fallback.
        if (PermissionUtil.isActivityAvailable(context, "android.intent.action.tct.MANAGE_PERMISSIONS")) {
            intent = new Intent("android.intent.action.tct.MANAGE_PERMISSIONS");
            intent.putExtra("android.intent.extra.tct.PACKAGE_NAME", context.getPackageName());
        } else {
            Uri packageUri = Uri.parse("package:" + context.getPackageName());
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        }
        try {
            // If no activity handles the intent, the failure is only logged and the blocking
            // screen stays open.
            context.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.d("PermissionRequestActivity", "goto settings failed" + e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This must match the request code passed from onClick.
        final int settingsRequestCode = 0;
        if (requestCode == settingsRequestCode) {
            String[] permissions = PermissionUtil.permissions;
            for (String permission : permissions) {
                // If any listed permission is still missing, the method returns and the screen
                // stays open.
                if (!PermissionUtil.hasPermission(this, permission)) {
                    return;
                }
            }
            Intent originalIntent = getIntent().getParcelableExtra("extra_intent");
            // The replay is limited to components in this app's own package.
            if (originalIntent != null && isOwnComponent(originalIntent)) {
                Intent newIntent = new Intent();
                newIntent.setAction(originalIntent.getAction());
                newIntent.setData(originalIntent.getData());
                // The intent is rebuilt field by field and the four URI-grant flags are cleared,
                // so the relaunch keeps the original's other flags but passes on no URI access.
                newIntent.setFlags(originalIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                newIntent.setComponent(originalIntent.getComponent());
                // This copies all extras of the original intent onto the rebuilt one.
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
