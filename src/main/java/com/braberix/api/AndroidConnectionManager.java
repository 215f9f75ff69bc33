/*
 * Supplies the Android-specific pieces that ConnectionManager calls: Bluetooth and TLS
 * connections, a readiness check, device discovery, and a HardwareMonitor bound to this manager's
 * context. Both kinds of connection share one factory that makes TlsInternetConnection objects for
 * the readers' acquirer links. The Bluetooth adapter is looked up from the system service each
 * time it is needed. A missing service or a switched-off adapter is therefore seen at that moment
 * rather than remembered from earlier.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The app's ConnectionManager: connects to simulated, Bluetooth and TLS card readers, and lets the
 * card readers reach their acquirers over TLS.
 */
public class AndroidConnectionManager extends ConnectionManager {

    /**
     * Connect timeout of the Bluetooth devices that listDevices finds, in milliseconds.
     */
    private static final int BLUETOOTH_TIMEOUT = 10000;

    private final Context context;
    /**
     * One factory shared by every connection this manager creates; the constructor reference
     * builds a new TlsInternetConnection each time the factory is invoked.
     */
    private final InternetConnectionFactory internetConnectionFactory = TlsInternetConnection::new;

    public AndroidConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Null when the context gives no BluetoothManager.
     */
    @Nullable
    private BluetoothAdapter getAdapter() {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    @Nullable
    @Override
    protected Connection getBluetoothConnection(@NotNull Device device, @NotNull Connection.Mode mode) {
        // A null adapter is passed through unchanged; BluetoothConnection then throws "Bluetooth
        // is off" when it tries to connect.
        return new BluetoothConnection(getAdapter(), device, mode, internetConnectionFactory);
    }

    @Nullable
    @Override
    protected Connection getHTTPSConnection(@NotNull Device device, @NotNull Connection.Mode mode) {
        return new HttpsConnection(device, mode, internetConnectionFactory);
    }

    @Nullable
    @Override
    protected HardwareMonitor getHardwareMonitor() {
        // Creates a new monitor on each call; the monitor registers nothing until its start is
        // called.
        return new HardwareMonitor(context, this);
    }

    @Override
    protected boolean isHardwareReady(@NotNull ConnectionMethod connectionMethod) {
        // Only Bluetooth has hardware to check; the simulator and HTTPS always report ready.
        if (connectionMethod == ConnectionMethod.BLUETOOTH) {
            final BluetoothAdapter adapter = getAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return true;
    }

    /**
     * Bluetooth gives the bonded devices, the simulator its simulated device.
     */
    @NotNull
    @Override
    public List<Device> listDevices(@NotNull ConnectionMethod connectionMethod) {
        final List<Device> devices = new ArrayList<Device>();
        switch (connectionMethod) {
            case SIMULATOR:
                // The single simulated device, with port "0" and timeout 0; its id is
                // SIMULATOR/simulator:0.
                devices.add(new Device("Simulator", "simulator", "0", ConnectionMethod.SIMULATOR, 0));
                break;
            case BLUETOOTH:
                final BluetoothAdapter adapter = getAdapter();
                // An adapter that is missing or switched off gives an empty list rather than an
                // error.
                if (adapter != null && adapter.isEnabled()) {
                    for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                        // Bonded devices get an empty port, so each id ends at the colon, as in
                        // BLUETOOTH/<address>:.
                        devices.add(new Device(bonded.getName(), bonded.getAddress(), "", ConnectionMethod.BLUETOOTH, BLUETOOTH_TIMEOUT));
                    }
                }
                break;
            // HTTPS, like any method not handled above, gives an empty list; such devices are
            // built by hand, as EftExample does.
            default:
                break;
        }
        return devices;
    }

    /**
     * Hands the list of devices to the EventHandler's listeners from another thread.
     */
    @Override
    public void listDevicesAsync(@NotNull final ConnectionMethod connectionMethod) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listeners are called on this new thread and receive a list they cannot modify.
                EventHandler.getInstance().deviceDiscoveryFinished(Collections.unmodifiableList(listDevices(connectionMethod)));
            }
        }).start();
    }
}
