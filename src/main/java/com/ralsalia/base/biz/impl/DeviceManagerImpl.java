/*
 * Fetches a device identifier from the server once and lets other threads block until that attempt
 * ends. markReady signs the Android ID, MAC address, IMEI, package name and model with
 * UpgradeManagerImpl.buildSign and enqueues the request through NetworkClient. tokenCallback then
 * stores the returned id in memory and in preferences under "api_uuid", or on error gives up with
 * no id; in both cases it marks the object ready and wakes waiters. waitReady parks callers on
 * this object's monitor until that signal or its timeout.
 */
package com.ralsalia.base.biz.impl;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.common.base.log.Logger;
import com.common.base.net.NetworkMonitor;
import com.common.base.util.Prefs;
import com.ralsalia.base.biz.DeviceIdProvider;
import com.ralsadex.mibc.common.library.utils.DeviceInfoUtils;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.network.NetworkClient;
import com.ralsalia.base.network.ProtocolCallbackAdapter;

public class DeviceManagerImpl implements DeviceIdProvider {

    private String deviceId;

    /**
     * Volatile so isReady can read the flags without the lock; ready is only written inside
     * synchronized methods, which also call notifyAll.
     */
    private volatile boolean ready, tokenPending;

    private final Context context;

    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {

        @Override
        public void onNetworkChanged(NetworkMonitor.NetworkState state) {
            // Any state other than unreachable counts: the listener unregisters itself, then
            // signals ready.
            if (!state.equals(NetworkMonitor.NetworkState.NetworkNotReachable)) {
                NetworkMonitor.getInstance().removeListener(this);
                signalReady();
            }
        }
    };

    private int retryCount = 0;

    private Callback<DeviceTokenResult> tokenCallback = new Callback<DeviceTokenResult>() {

        @Override
        public void onSuccess(DeviceTokenResult data) {
            retryCount = 0;
            tokenPending = false;

            Logger.d("DeviceManagerImpl", "device token got success! deviceId: %s",
                    data.deviceId);
            // Set before signalReadySync, so a thread woken in waitReady sees the new id through
            // the shared monitor.
            deviceId = data.deviceId;
            Prefs.putString(context, "api_uuid", data.deviceId);
            signalReadySync();
        }

        @Override
        public void onError(int err, String msg) {
            Logger.e("DeviceManagerImpl", "device token fetch failed! err: %d, cause: %s", err,
                    msg);
            tokenPending = false;
            // 不再重试, 直接结束等待
            signalReady();
        }
    };

    public DeviceManagerImpl(Context ctx) {
        context = ctx;
    }

    public void markReady() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String mac = DeviceInfoUtils.getMacAddress(context);
        String imei = DeviceInfoUtils.getImei(context);
        String pkg = context.getPackageName();
        NetworkClient.createService(DeviceService.class)
                .getDeviceId(androidId, mac, imei, pkg, Build.MODEL, UpgradeManagerImpl.buildSign(androidId, mac, imei, pkg, Build.MODEL))
                .enqueue(new ProtocolCallbackAdapter<DeviceTokenResult>(tokenCallback));
    }

    private synchronized void signalReady() {
        ready = true;
        notifyAll();
    }

    private synchronized void signalReadySync() {
        ready = true;
        notifyAll();
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public synchronized void waitReady(long timeoutMs) throws InterruptedException {
        if (!ready) {
            wait(timeoutMs);
        }
        if (!ready) {
            Logger.e("DeviceManagerImpl", "sns sdk uuid not ready!!");
            signalReady();
        }
    }
}
