/*
 * Waits for one final adapter state. register builds a receiver bound to the given callback and
 * context, and registers it for ACTION_STATE_CHANGED. onReceive unregisters through that same
 * context before reporting, so each registration gives at most one callback.
 */
package com.drarelor.speak;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Waits for the Bluetooth adapter, once asked to switch on, to be on (onBluetoothConnected) or to
 * fail (onBluetoothError), then unregisters itself.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    public interface Callback {
        void onBluetoothConnected();

        void onBluetoothError();
    }

    private final Callback callback;
    private final Context context;

    private BluetoothBroadcastReceiver(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public static void register(Callback callback, Context context) {
        context.registerReceiver(new BluetoothBroadcastReceiver(callback, context),
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // A broadcast without a state extra reads as ERROR and so ends as a failure.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Intermediate states such as turning on or turning off match neither branch, so the
        // receiver stays registered and keeps waiting.
        if (state == BluetoothAdapter.STATE_ON) {
            context.unregisterReceiver(this);
            callback.onBluetoothConnected();
        } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.ERROR) {
            context.unregisterReceiver(this);
            callback.onBluetoothError();
        }
    }
}
