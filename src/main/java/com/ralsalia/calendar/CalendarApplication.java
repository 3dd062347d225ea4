package com.ralsalia.calendar;

import android.app.Application;
import android.content.Intent;

import com.calsario.sdk.Statistics;
import com.ralsadex.mibc.library.TclPusher;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.util.UrlConfig;
import com.ralsalia.calendar.helper.CalendarStore;
import com.ralsalia.calendar.helper.CuteLifecycle;
import com.ralsalia.calendar.push.CuteLifecycleDelegate;
import com.ralsalia.calendar.push.PushService;

/**
 * Sets up, once per process and before any screen, what the app's parts expect: the app's store
 * and cache folders (the base library's application instance), the service addresses, the
 * statistics SDK as the user's setting says, the push SDK, the push service and the foreground
 * tracking.
 */
public class CalendarApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CalendarStore.init(this);
        UrlConfig.refreshUrls(this);
        Statistics.init(this, null);
        Statistics.setEnabled(ConstellationManager.getInstance().getSettings().isCollectDataEnable());
        TclPusher.init(this);
        startService(new Intent(this, PushService.class));
        CuteLifecycleDelegate delegate = new CuteLifecycleDelegate();
        CuteLifecycle lifecycle = new CuteLifecycle(this, delegate);
        delegate.setHost(lifecycle);
        registerActivityLifecycleCallbacks(lifecycle);
    }
}
