/*
 * A singleton holds the last known connectivity state. It updates that state from the active
 * network on each connectivity broadcast and each isConnected call, and tells listeners only when
 * the state differs. Nothing is tracked until registerNetworkSensor has been called; until then
 * the state stays NetworkNotReachable.
 */
package com.common.base.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's network state. The sensor is registered once with a context; the state is read from
 * the ConnectivityManager and listeners hear each change.
 */
public class NetworkMonitor {

    public enum NetworkState {
        NetworkNotReachable,
        NetworkReachableViaWiFi,
        NetworkReachableViaMobile
    }

    public interface NetworkListener {
        void onNetworkChanged(NetworkState state);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();

    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Context context;
    private volatile NetworkState state = NetworkState.NetworkNotReachable;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public synchronized void registerNetworkSensor(Context context) {
        // Only the first call registers; later calls, even with another context, do nothing.
        if (this.context != null) {
            return;
        }
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshState();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        refreshState();
    }

    public void refreshState() {
        Context context = this.context;
        if (context == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Any connected network other than Wi-Fi, for example Ethernet, is reported as mobile.
        NetworkState newState = info == null || !info.isConnected() ? NetworkState.NetworkNotReachable
                : info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.NetworkReachableViaWiFi
                : NetworkState.NetworkReachableViaMobile;
        if (newState != state) {
            state = newState;
            for (NetworkListener listener : listeners) {
                // Listeners run on the thread that called refreshState: the main thread for
                // broadcasts, the caller's own thread for isConnected.
                listener.onNetworkChanged(newState);
            }
        }
    }

    public boolean isConnected() {
        // Refreshing first gives a current answer even before a broadcast arrives.
        refreshState();
        return state != NetworkState.NetworkNotReachable;
    }


    public void addListener(NetworkListener listener) {
        // Adding the same listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }
}
