/*
 * Gets the A2DP profile proxy asynchronously. request registers this object as the adapter's
 * listener, and the system later calls onServiceConnected, which passes the proxy to the callback
 * given at construction.
 */
package com.drarelor.speak;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Asks the adapter for its A2DP profile proxy and hands it to the callback once connected.
 */
public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp proxy);
    }

    private final Callback callback;

    public BluetoothA2DPRequester(Callback callback) {
        this.callback = callback;
    }

    public void request(Context context, BluetoothAdapter adapter) {
        adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only an A2DP connection is forwarded, since the cast to BluetoothA2dp holds only for
        // that profile's proxy.
        if (profile == BluetoothProfile.A2DP) {
            callback.onA2DPProxyReceived((BluetoothA2dp) proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
    }
}
