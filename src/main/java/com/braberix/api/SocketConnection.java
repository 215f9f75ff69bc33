package com.braberix.api;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An EFT connection over a socket to the card reader. Opening it connects the socket and then
 * goes through Initializing to Connected.
 */
abstract class SocketConnection extends EftConnection {

    private volatile Closeable socket;
    private volatile InputStream input;
    private volatile OutputStream output;

    SocketConnection(Device device, Connection.Mode mode, InternetConnectionFactory internetConnectionFactory) {
        super(device, mode, internetConnectionFactory);
    }

    /**
     * Connects a socket to the device and hands its streams to setStreams.
     *
     * @return the connected socket
     */
    protected abstract Closeable connectSocket() throws IOException;

    protected final void setStreams(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public boolean open() {
        try {
            socket = connectSocket();
        } catch (IOException | RuntimeException e) {
            Logger.Log(LogLevel.Info, "Unable to connect to " + device.getName() + ". Reason: " + e.getMessage());
            return false;
        }
        setConnectionStatus(ConnectionStatus.Initializing);
        setConnectionStatus(ConnectionStatus.Connected);
        return true;
    }

    @Override
    public boolean close() {
        boolean result = true;
        final Closeable closing = socket;
        socket = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                Logger.Log(LogLevel.Debug, "Unable to close the socket. Reason: " + e.getMessage());
                result = false;
            }
        }
        if (connectionStatus != ConnectionStatus.Disconnected) {
            setConnectionStatus(ConnectionStatus.Disconnected);
        }
        return result;
    }

    @Override
    public boolean write(byte[] data) throws IOException {
        final OutputStream out = output;
        if (socket == null || out == null) {
            return false;
        }
        out.write(data);
        out.flush();
        return true;
    }

    /**
     * Throws IOException at the end of the stream, so that the reading loop reconnects.
     */
    @Override
    public int read(byte[] data) throws IOException {
        final InputStream in = input;
        final int read = in == null ? -1 : in.read(data);
        if (read < 0) {
            throw new IOException("The card reader closed the link");
        }
        return read;
    }

    @Override
    protected boolean isHandleValid() {
        return socket != null;
    }
}
