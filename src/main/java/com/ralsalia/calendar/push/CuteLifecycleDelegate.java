/*
 * Logs each lifecycle transition reported by a CuteLifecycle host and reports a background timeout
 * of 60 * 1000 = 60000, the one minute its own note names. setHost only stores the host, and no
 * callback reads it.
 */
package com.ralsalia.calendar.push;

import android.content.Context;

import com.common.base.log.Logger;
import com.ralsalia.calendar.helper.ActivityTracker;
import com.ralsalia.calendar.helper.CuteLifecycle;

public class CuteLifecycleDelegate implements CuteLifecycle.LifecycleCallback {

    private CuteLifecycle host;

    public CuteLifecycleDelegate() {

    }

    public void setHost(CuteLifecycle host) {
        this.host = host;
    }

    @Override
    public int getBackgroundTimeout() {
        // 1 minute
        return 60 * 1000;
    }

    @Override
    public void onWillEnterBackground(Context context) {
        Logger.debug("CuteLifecycleDelegate", "willEnterBackground");
    }

    @Override
    public void onEnterBackground(Context context) {
        Logger.debug("CuteLifecycleDelegate", "enterBackground");
    }

    @Override
    public void onBecomeActiveFromSuspend(Context context) {
        Logger.debug("CuteLifecycleDelegate", "becomeActiveFromSuspend");
    }

    @Override
    public void onEnterForeground(Context context) {
        Logger.debug("CuteLifecycleDelegate", "enterForeground");
        if (ActivityTracker.getCurrentActivity() == null) {

        }
    }
}
