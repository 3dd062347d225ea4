package com.ralsalia.calendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ralsalia.calendar.helper.ActivityTracker;

/**
 * Base of every screen: shortcuts to itself as activity and context, its resources and a log tag,
 * and the entry in ActivityTracker from creation to destruction, so the tracker knows the top
 * screen.
 */
public class BaseActivity extends Activity {

    protected Activity activity;
    protected Context context;
    protected Resources resources;
    protected String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        resources = getResources();
        tag = getClass().getSimpleName();
        ActivityTracker.track(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.untrack(this);
        super.onDestroy();
    }

    /**
     * Sets up the views every screen shares; called after setContentView.
     */
    protected void initBaseViews() {
        initActionBar();
    }

    /**
     * The default action bar shows an up arrow that goes back.
     */
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * Dismisses the dialog if it is showing; null is ignored.
     */
    protected void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
