package com.braberix.api;

import java.io.IOException;
import java.util.Map;

/**
 * Base for one link to a device. Each instance starts its own reconnection thread in the
 * constructor, and that thread runs until stopReconnecting is called.
 */
abstract class Connection implements HardwareListener {

    /**
     * Defines the connection mode to automatically reconnect to the device. Set to Automatic to reconnect
     * to the device or defined as Manual if the reconnect will be handled externally.
     */
    public enum Mode {Manual, Automatic}

    /**
     * Starts as Disconnected. Change it through setConnectionStatus so that listeners are told of
     * the change.
     */
    protected ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    /**
     * The device which this connection will be used to.
     */
    protected Device device;
    /**
     * The mode set to attempt to automatically reconnect to the device.
     */
    private final Mode mode;
    /**
     * The number of times that we tried to reconnect to the device.
     */
    private int reconnectAttempts;
    /**
     * Defines the status of the reconnection thread.
     */
    protected volatile boolean isReconnecting;
    /**
     * Thread used to attempt to reconnect to the device. Set to null to end it.
     */
    private volatile Thread reconnectionThread;

    /**
     * Instantiates the connection and starts the reconnection thread.
     *
     * @param device device which the connection will be used for
     * @param mode   mode set to attempt to reconnect to the device
     */
    public Connection(Device device, Mode mode) {
        this.device = device;
        this.mode = mode;
        this.reconnectAttempts = 0;

        // The thread calls close() and open() only after isReconnecting is set. Until then it just
        // sleeps in 10 s steps.
        reconnectionThread = createReconnectionThread();
        reconnectionThread.start();

        // A null device is only logged. Construction goes on, and the device can be supplied later
        // through setDevice.
        if (this.device == null) {
            Logger.Log(LogLevel.Debug, "Required parameter device is missing");
        }
    }

    /**
     * @param device The device to set
     */
    void setDevice(Device device) {
        this.device = device;
    }

    /**
     * @return the connectionStatus
     */
    public final ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Device getter.
     */
    public final Device getDevice() {
        return this.device;
    }

    /**
     * Shuts down the source of output data.
     *
     * @param forceClose determines if the connection needs to be closed.
     *
     * @return true if successful, otherwise false.
     */
    public boolean stopWorking(boolean forceClose) {
        // The base version never refuses. ConnectionManager.disconnect reads false as a
        // transaction in progress and leaves the connection open.
        return true;
    }

    /**
     * Write to the connection.
     *
     * @param data bytes to be sent to the device.
     * @return true if successful, otherwise false.
     */
    public abstract boolean write(final byte[] data) throws IOException;

    /**
     * Attempts to read an amount of bytes from the reader into data.
     *
     * @param data array used for storing the read data.
     * @return the number of bytes read.
     */
    public abstract int read(final byte[] data) throws IOException;

    /**
     * Opens the connection to the device.
     *
     * @return true if successful, otherwise false.
     */
    public abstract boolean open();

    /**
     * Closes the connection to the device.
     *
     * @return true if successful, otherwise false
     */
    public abstract boolean close();

    /**
     * Only raises the flag. The reconnection thread sees it on its next poll, up to 10 s later,
     * and then waits its own back-off delay. In Manual mode nothing happens. A call while a
     * reconnect is already pending is only logged.
     */
    public void reconnect() {
        if (isReconnecting) {
            Logger.Log(LogLevel.Full, "We are already attempting to reconnect.");
        } else if (mode == Mode.Automatic) {
            isReconnecting = true;
        }
    }

    /**
     * The hardware going off closes the connection; its coming back reconnects as the mode allows.
     */
    @Override
    public void hardwareStateChanged(boolean ready) {
        if (ready) {
            reconnect();
        } else {
            close();
        }
    }

    /**
     * Ends the reconnection thread of a connection that is discarded, cutting its sleep short.
     */
    void stopReconnecting() {
        final Thread thread = reconnectionThread;
        reconnectionThread = null;
        thread.interrupt();
    }

    /**
     * Creates reconnect thread that will be used to attempt to reconnect to the device.
     * The thread doubles the delay between reconnect attempts and starts over with the
     * shortest delay after every sixth attempt.
     *
     * @return the thread which initializes the reconnects to the device.
     */
    private Thread createReconnectionThread() {
        return new Thread(new Runnable() {
            public void run() {
                final int retryLimit = Integer.MAX_VALUE;
                final int powerOffset = 2;
                long delayTime;
                final int scaleLimit = 6;

                // An interrupt only cuts the current sleep short and is logged; the loop carries
                // on until stopReconnecting clears reconnectionThread.
                while (reconnectionThread != null) {
                    // isReconnecting stays true until open() returns true, so a failed or throwing
                    // open() is retried after the next delay.
                    if (isReconnecting) {
                        // A failure to close is logged and ignored, so the open attempt still
                        // happens.
                        try {
                            // close connection before reconnecting.
                            Connection.this.close();
                        } catch (Exception ex) {
                            Logger.Log(LogLevel.Full, "Unable to close connection in reconnect method. Reason: " + ex.getMessage());
                        }
                        try {
                             /* The delay is (2 << (reconnectAttempts % 6)) seconds, so it doubles from 4 seconds
                              * up to 64 seconds and then starts over at 4 seconds.
                              *
                              * Ex: reconnectAttempts = 5
                              * (2 << 5) * 1000 = 64,000
                              */
                            Logger.Log(LogLevel.Full, "Attempting to reconnect. " +
                                    (++reconnectAttempts) + " out of " + retryLimit + " attempts.");

                             /* Math.max is used to ensure that we don't attempt to use zero as the power offset of our algorithm. */
                            int powerScaleFactor = Math.max(1, reconnectAttempts % scaleLimit);
                            // The counter is already incremented here, so attempts 1 to 5 wait 4,
                            // 8, 16, 32 and 64 s. Attempt 6 gives 6 % 6 = 0, which is raised to 1,
                            // so attempts 6 and 7 both wait 4 s before the delays climb again.
                            delayTime = (powerOffset << powerScaleFactor) * 1000;
                            Thread.sleep(delayTime); // idle for a delay time and then reconnect to device.

                            // A successful open() clears the flag but does not reset
                            // reconnectAttempts. The reset happens only when the status is set to
                            // Connected. A disconnect during the delay clears the flag, and then
                            // nothing is opened.
                            if (isReconnecting && open()) {
                                isReconnecting = false;
                            }
                        } catch (Exception ex) {
                            Logger.Log(LogLevel.Full, "Unable to open connection in reconnect method. Reason: " + ex.getMessage());
                        }
                    } else {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (Exception ex) {
                            Logger.Log(LogLevel.Full, "Connection is up and running, we wait 10s");
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true if the underlying connection handle is valid.
     *
     * @return whether the connection to the device is open.
     */
    protected abstract boolean isHandleValid();

    /**
     * True if there are commands queued to be sent to the Braberix device.
     *
     * @return whether commands to be sent to device are in queue
     */
    public abstract boolean isCommunicating();

    /**
     * True if the status is Connected or Initializing and the connection handle is valid.
     *
     * @return the connection to the device is open and ready to send.
     */
    public boolean isConnected() {
        // Initializing counts as connected too, but only while the subclass reports a valid
        // handle.
        return (ConnectionStatus.Connected == connectionStatus || ConnectionStatus.Initializing == connectionStatus) && isHandleValid();
    }

    /**
     * Adds a Frame with the supplied Command into a queue to be sent to the Braberix device.
     *
     * @param code command code used to interact with the device
     * @param args input parameters to be interpreted by the device
     *
     * @return true if the command was successfully enqueued, otherwise false.
     */
    public abstract boolean enqueue(Frame.Code code, Map args);

    /**
     * Notifies the event handler of the new connection status and resets the reconnect
     * attempts once connected.
     */
    protected void connectionStatusChanged(ConnectionStatus status) {
        // Resetting the counter on Connected makes the next outage start again at the shortest
        // delay.
        EventHandler.getInstance().connectionStatusChanged(status, device);
        if (status == ConnectionStatus.Connected) {
            reconnectAttempts = 0;
        }
    }

    /**
     * Sets the connection status.
     *
     * @param connectionStatus The connectionStatus to set
     */
    protected final void setConnectionStatus(ConnectionStatus connectionStatus) {
        // The field is assigned before the event fires, so a listener that calls
        // getConnectionStatus sees the new status.
        this.connectionStatus = connectionStatus;
        connectionStatusChanged(connectionStatus);
    }
}
