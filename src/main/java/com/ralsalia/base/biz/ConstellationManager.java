/*
 * Builds one process-wide object that wires together the settings, device id provider, fortune
 * repository and upgrade checker. The first getInstance call creates it through LazyValue and at
 * once runs init with the application context. init loads the saved settings before building the
 * repository, which reads them. It also marks the device manager ready before handing it to the
 * repository as its DeviceIdProvider. The getters then return the objects init built.
 */
package com.ralsalia.base.biz;

import android.content.Context;

import com.ralsalia.base.biz.impl.ConstellationManagerImpl;
import com.ralsalia.base.biz.impl.DeviceManagerImpl;
import com.ralsalia.base.biz.impl.UpgradeManagerImpl;
import com.ralsalia.base.util.BaseApplication;
import com.ralsalia.base.util.LazyValue;

public class ConstellationManager {

    private static final LazyValue<ConstellationManager> holder = new LazyValue<ConstellationManager>() {
        @Override
        protected ConstellationManager create() {
            ConstellationManager constellationManager = new ConstellationManager();
            constellationManager.init(BaseApplication.getInstance().getAppContext());
            return constellationManager;
        }
    };

    public static ConstellationManager getInstance() {
        return holder.get();
    }

    private ConstellationSettings settings;

    private ConstellationRepository repository;

    private DeviceIdProvider deviceIdProvider;

    private UpgradeChecker upgradeChecker;

    private ConstellationManager() {

    }

    /**
     * A second call replaces all four objects, so references taken earlier from the getters keep
     * pointing at the old ones.
     */
    public void init(Context context) {
        // Only the application context is passed on, so these long-lived objects hold no activity.
        Context appCtx = context.getApplicationContext();
        settings = new ConstellationSettings(appCtx);
        settings.loadSettings();
        DeviceManagerImpl deviceManager = new DeviceManagerImpl(appCtx);
        deviceManager.markReady();
        deviceIdProvider = deviceManager;
        repository = new ConstellationManagerImpl(appCtx, deviceManager, settings);
        upgradeChecker = new UpgradeManagerImpl(appCtx);
    }

    public ConstellationSettings getSettings() {
        return settings;
    }

    public ConstellationRepository getRepository() {
        return repository;
    }

    public UpgradeChecker getUpgradeChecker() {
        return upgradeChecker;
    }
}
