/*
 * Opens the card reader's link as an RFCOMM socket to the device's Bluetooth address. It then
 * hands the socket's input and output streams to SocketConnection and returns the socket so the
 * caller can close it.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * An EFT connection over an RFCOMM socket (serial port profile) to the card reader's Bluetooth
 * address.
 */
class BluetoothConnection extends SocketConnection {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;

    BluetoothConnection(BluetoothAdapter adapter, Device device, Connection.Mode mode, InternetConnectionFactory internetConnectionFactory) {
        super(device, mode, internetConnectionFactory);
        this.adapter = adapter;
    }

    @Override
    protected Closeable connectSocket() throws IOException {
        // Checked at connect time because the adapter can be null, or switched off after the
        // connection object was built.
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        final BluetoothSocket socket = adapter.getRemoteDevice(device.getAddress()).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        // Blocks until the link is up; on failure the IOException goes to the caller, and no
        // streams are set.
        socket.connect();
        setStreams(socket.getInputStream(), socket.getOutputStream());
        return socket;
    }
}
