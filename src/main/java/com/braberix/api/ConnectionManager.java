package com.braberix.api;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds at most one active connection. Every connect and send goes through it, whichever device is
 * passed in.
 */
abstract class ConnectionManager {

    /**
     * Read once when the class is initialised. Later changes to the setting do not change the
     * retry count.
     */
    private static final int MAX_ATTEMPTS = HapiManager.Settings.SendToDeviceMaxAttempts;

    /**
     * An empty value means there is no default. getConnection copies it to a device only when it
     * is non-empty.
     */
    private String globalSharedSecret = "";

    /**
     * Set by getConnection when a connection is created. Cleared only by a disconnect whose
     * close() did not throw.
     */
    Connection activeConnection;

    /**
     * Monitors if the hardware is ready.
     */
    private HardwareMonitor hardwareMonitor;

    /**
     * Sets the shared secret used for devices that have none of their own.
     *
     * @return modified instance of ConnectionManager
     */
    @NotNull
    ConnectionManager defaultSharedSecret(@NotNull String sharedSecret) {
        // Applied lazily. getConnection copies it onto a device whose own secret is blank, so
        // devices that already have a secret keep theirs.
        globalSharedSecret = sharedSecret;
        return this;
    }

    /**
     * Returns the probable default device i.e. the device of the active connection
     *
     * @return default device
     */
    @Nullable
    protected Device getDefaultDevice() {
        return activeConnection != null ? activeConnection.device : null;
    }

    /**
     * Store the shared secret.
     *
     * @param device description of Braberix device
     */
    public void setSharedSecret(@NotNull Device device, @NotNull String ss) {
        device.setSharedSecret(ss);
    }

    /**
     * Opens a connection to the device, disconnecting from any other device first.
     *
     * @param device description of Braberix device
     */
    public final boolean connect(@NotNull Device device) {
        boolean result = false;

        // When the hardware is not ready, nothing is closed or opened and false is returned.
        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
        } else {
            Device oldDevice = getDefaultDevice();
            if (oldDevice != null) {
                // Re-connecting to the same device is automatically accepted
                if (oldDevice.getId().equals(device.getId()) && HapiManager.Settings.AutomaticReconnection) {
                    // With automatic reconnection on, the existing connection to the same device
                    // is left to recover through its own reconnection thread. No new open() is
                    // made, even if the link is down.
                    return true;
                } else if (!disconnect(oldDevice)) {        // Else try to disconnect first
                    // The old connection stays active, so no connection to this device is opened.
                    return false;
                }
            }
            // This may create a connection, which also starts that connection's reconnection
            // thread.
            Connection conn = getConnection(device);
            if (conn == null) {
                Logger.Log(LogLevel.Info, "Unable to start a connection to device. Unsupported connection method.");
            } else {
                try {
                    if (conn.open()) {
                        result = true;
                    } else {
                        Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName());
                    }
                } catch (Exception e) {
                    Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName() + ". Reason " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Closes the active connection unless a transaction is in progress.
     *
     * @param device description of Braberix device
     *
     * @return Returns true if the disconnect command was successful, otherwise false.
     */
    public boolean disconnect(@NotNull Device device) {
        // The device argument only chooses the hardware check and the log text. The active
        // connection is closed whichever device is passed.
        boolean result = false;

        // Returns false when the hardware is not ready, even if no connection is active.
        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
        } else if (activeConnection == null) {
            // Nothing to close counts as success.
            result = true;
        } else if (!activeConnection.stopWorking(false)) {
            Logger.Log(LogLevel.Info, "Unable to disconnect from " + device.getName() + ". A transaction is in progress");
        } else {
            // Try to close existing connection
            try {
                Logger.Log(LogLevel.Info, "Disconnecting from " + device.getName() + ".");
                // Cleared first so the reconnection thread begins no new attempt on the connection
                // being closed.
                activeConnection.isReconnecting = false;
                activeConnection.close();
                activeConnection.stopReconnecting();
            } catch (Exception e) {
                Logger.Log(LogLevel.Info, "Unable to close a connection. Reason: " + e.getMessage());
                // If close() throws, the connection stays active and false is returned, so a later
                // disconnect can try again.
                return result;
            }
            activeConnection = null;
            result = true;
        }
        return result;
    }

    /**
     * Enqueues a frame for the device, connecting first if needed and retrying up to MAX_ATTEMPTS times.
     *
     * @return true if the command was successfully enqueued, otherwise false.
     */
    public final boolean sendToDevice(@NotNull Device device, @NotNull Frame.Code code, @NotNull Map args) {
        boolean success = false;

        if (!isHardwareReady(device.getConnectionMethod())) {
            Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
        } else {

            Connection conn = getConnection(device);
            if (conn == null) {
                Logger.Log(LogLevel.Info, "Unable to send to device. Unsupported connection method.");
            } else if (conn.connectionStatus == ConnectionStatus.Connected || (device.getId().equals(conn.device.getId())
                    ? conn.open() : connect(device) && (conn = activeConnection) != null)) {
                // Reached only when the status was Connected, or opening this device's connection
                // succeeded, or connect() replaced another device's connection with one to this
                // device. Initializing does not count here, unlike in Connection.isConnected().
                int attempts = 0;

                // The post-increment makes MAX_ATTEMPTS the number of tries. With 3, attempts is
                // checked as 0, 1 and 2, and the loop stops at 3. A value of 0 or less means no
                // try and a false result.
                while (!success && MAX_ATTEMPTS > attempts++) {
                    success = conn.enqueue(code, args);
                    if (!success) {
                        Logger.Log("Unable to send message to card reader. Will attempt again.");

                        try {
                            // The 300 ms pause follows every failure, including the last. Three
                            // failed tries therefore take at least 900 ms.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // An interrupt only shortens this pause; the remaining tries still
                            // run.
                            Logger.Log("Exception while sleeping in send " + e.getMessage());
                        }
                    }
                }
                if (!success) {
                    Logger.Log("Unable to send message to card reader.");
                }
            }
        }

        return success;
    }

    /**
     * Returns the active connection, or creates one for the device's connection method if there is none.
     *
     * @param device description of Braberix device
     *
     * @return a proper connection object for this ConnectionManager subclass. Will be null if the connection method is not supported.
     */
    @Nullable
    protected final Connection getConnection(@NotNull Device device) {
        Connection conn = null;

        // Changes the device itself. On every call, a blank secret is replaced with the global one
        // when it is set, even when an existing connection is reused.
        if (Util.isBlank(device.getEncryptedSharedSecret()) && !getGlobalSharedSecret().equals("")) {
            device.setSharedSecret(getGlobalSharedSecret());
        }

        // A new connection is made only when none is active. Otherwise the active one is returned,
        // even if it belongs to another device.
        if (activeConnection == null) {
            // A method without a case leaves conn null.
            switch (device.getConnectionMethod()) {
                case SIMULATOR:
                    conn = getSimulatorConnection(device, getMode());
                    break;
                case BLUETOOTH:
                    conn = getBluetoothConnection(device, getMode());
                    break;
                case HTTPS:
                    conn = getHTTPSConnection(device, getMode());
                    break;
            }
            // Cached as the active connection. For an unsupported method this stays null, so the
            // next call tries again.
            activeConnection = conn;
        } else {
            conn = activeConnection;
        }
        return conn;
    }

    /**
     * Starts the hardware monitor.
     */
    public void startHardwareMonitor() {
        // Created once. If the subclass returns null, creation is tried again on the next call.
        if (hardwareMonitor == null) {
            hardwareMonitor = getHardwareMonitor();
        }

        if (hardwareMonitor != null) {
            // start() runs on every call, including when the monitor was already started.
            hardwareMonitor.start();
        }
    }

    /**
     * Stops the hardware monitor.
     */
    public void stopHardwareMonitor() {
        if (hardwareMonitor != null) {
            hardwareMonitor.stop();
        }
    }

    // Methods that subclasses provide

    /**
     * Creates a simulated connection to the device.
     *
     * @param device description of Braberix device
     *
     * @return the connection object.
     */
    @NotNull
    protected Connection getSimulatorConnection(Device device, Connection.Mode mode) {
        // Never null, unlike the Bluetooth and HTTPS factories.
        return new SimulationConnection(device, mode);
    }

    /**
     * Creates a Bluetooth connection to the device.
     *
     * @param device description of Braberix device
     *
     * @return the connection object, or null if Bluetooth is not supported.
     */
    @Nullable
    protected abstract Connection getBluetoothConnection(@NotNull Device device, @NotNull Connection.Mode mode);

    @Nullable
    protected abstract Connection getHTTPSConnection(@NotNull Device device, @NotNull Connection.Mode mode);

    /**
     * Creates the hardware monitor.
     */
    @Nullable
    protected abstract HardwareMonitor getHardwareMonitor();

    /**
     * Is the hardware required for this connection method available and ready to use?
     *
     * @param connectionMethod id of connection type such as ConnectionMethod.BLUETOOTH.
     * @return boolean
     */
    protected abstract boolean isHardwareReady(@NotNull ConnectionMethod connectionMethod);

    /**
     * Synchronously gets a list of devices for the given connection method.
     *
     * @param connectionMethod id of connection type such as ConnectionMethod.BLUETOOTH.
     *
     * @return the list of devices.
     */
    @NotNull
    public abstract List<Device> listDevices(@NotNull ConnectionMethod connectionMethod);

    /**
     * Asynchronously gets a list of devices for the given connection method.
     *
     * @param connectionMethod id of connection type such as ConnectionMethod.BLUETOOTH.
     */
    public abstract void listDevicesAsync(@NotNull ConnectionMethod connectionMethod);

    @NotNull
    protected Connection.Mode getMode() {
        // Read each time a connection is created, so a change to the setting applies only to
        // connections made afterwards.
        return HapiManager.Settings.AutomaticReconnection ? Connection.Mode.Automatic : Connection.Mode.Manual;
    }

    @NotNull
    protected String getGlobalSharedSecret() {
        return globalSharedSecret;
    }
}
