package com.ralsalia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.ralsalia.calendar.constellat.ConstellAvailability;
import com.ralsalia.calendar.constellat.ConstellView;
import com.ralsalia.calendar.eventreminder.EditEventReminderActivity;
import com.ralsalia.calendar.helper.UpgradeUtil;
import com.ralsalia.calendar.permission.PermissionCheckActivity;

/**
 * The main screen: the calendar's cards, among them the constellation card when it is available,
 * and an action to add a reminder. Each return to it runs the upgrade check.
 */
public class AllInOneActivity extends PermissionCheckActivity {

    private ConstellView constellView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_in_one);
        if (!hasPermission) {
            return;
        }
        UpgradeUtil.applyUpgradeState();
        if (ConstellAvailability.isAvailable(this)) {
            constellView = new ConstellView(this);
            ((ViewGroup) findView(R.id.cards)).addView(constellView);
            constellView.loadContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPermission) {
            UpgradeUtil.handleUpgrade();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_in_one, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_reminder) {
            startActivity(new Intent(this, EditEventReminderActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (constellView != null) {
            constellView.release();
        }
        super.onDestroy();
    }
}
