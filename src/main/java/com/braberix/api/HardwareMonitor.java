/*
 * Registers a broadcast receiver for Bluetooth adapter state changes between start and stop. On
 * each change to fully on or fully off, it passes the new readiness to the manager's active
 * connection, if that connection uses Bluetooth. The started flag, guarded by the synchronized
 * methods, keeps registration and unregistration paired, so a repeated start or stop does nothing.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Bluetooth adapter and tells the manager's active Bluetooth connection when it goes
 * off or comes back.
 */
class HardwareMonitor {

    private final Context context;
    private final ConnectionManager manager;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default when the extra is missing. It matches neither ON nor OFF, so
            // such a broadcast is ignored, as are the in-between states.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Read once per broadcast, so the check and the call act on the same connection even
            // if the manager switches connections meanwhile.
            final Connection connection = manager.activeConnection;
            if (connection != null && connection.getDevice().getConnectionMethod() == ConnectionMethod.BLUETOOTH
                    && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                Logger.Log(LogLevel.Info, "Bluetooth turned " + (state == BluetoothAdapter.STATE_ON ? "on" : "off"));
                // true for STATE_ON and false for STATE_OFF.
                connection.hardwareStateChanged(state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    HardwareMonitor(Context context, ConnectionManager manager) {
        this.context = context;
        this.manager = manager;
    }

    synchronized void start() {
        if (!started) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            started = true;
        }
    }

    synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }
}
