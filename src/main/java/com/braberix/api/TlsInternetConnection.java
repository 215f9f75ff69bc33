/*
 * Opens a TLS socket to a device's address and port and uses it as a byte link with read and write
 * timeouts. HttpsConnection uses the static connect as well. open stores its socket in a volatile
 * field that write, read, close and the write watchdog thread all read. Read timeouts go to the
 * socket itself, while a timer enforces write timeouts by closing the socket.
 */
package com.braberix.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The card reader's link to its acquirer: a TLS socket to the host device's address and port.
 */
class TlsInternetConnection implements InternetConnection {

    private final Device device;
    /**
     * Volatile because the watchdog timer thread calls close, which reads this field.
     */
    private volatile SSLSocket socket;
    /**
     * In milliseconds; 0 or less means writes run without a watchdog.
     */
    private int writeTimeout;

    TlsInternetConnection(Device device) {
        this.device = device;
    }

    /**
     * Connects a TLS socket to the device's address and port within the device's timeout.
     */
    static SSLSocket connect(Device device) throws IOException {
        final SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        try {
            // The port string is parsed here, so a non-numeric port throws NumberFormatException,
            // which is handled below like an IOException. The device timeout bounds the TCP
            // connect only.
            socket.connect(new InetSocketAddress(device.getAddress(), Integer.parseInt(device.getPort())), device.getTimeout());
            // Handshaking at once makes certificate and protocol failures show up here rather than
            // on the first write or read.
            socket.startHandshake();
        } catch (IOException | RuntimeException e) {
            // Closes the half-opened socket before rethrowing, so a failed connect leaves no
            // socket open.
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public boolean open() {
        try {
            socket = connect(device);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.Log(LogLevel.Debug, "Unable to connect to " + device + ". Reason: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean close() {
        // Without a socket, which means before any successful open, there is nothing to close.
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            Logger.Log(LogLevel.Debug, "Unable to close the link to " + device + ". Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * A write that takes longer than the write timeout closes the link. Without an open link
     * nothing is written.
     */
    @Override
    public boolean write(byte[] data) throws IOException {
        if (socket == null) {
            return false;
        }
        // A daemon timer, so a pending watchdog does not keep the JVM alive.
        final Timer watchdog = writeTimeout > 0 ? new Timer(true) : null;
        if (watchdog != null) {
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Closing the socket makes a blocked write fail with an IOException, which
                    // reaches the caller after the finally block.
                    close();
                }
            }, writeTimeout);
        }
        try {
            final OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        } finally {
            if (watchdog != null) {
                // Stops the watchdog once the write finishes first, whether it returned or threw.
                watchdog.cancel();
            }
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (socket == null) {
            throw new IOException("The link to " + device + " is not open");
        }
        // Gives -1 at the end of the stream. With a read timeout set, it throws
        // SocketTimeoutException after that many milliseconds without data.
        return socket.getInputStream().read(buffer);
    }

    @Override
    public void setReadTimeout(int timeout) {
        try {
            if (socket != null) {
                // A timeout of 0 waits without limit. A call before open has no effect, because
                // there is no socket yet.
                socket.setSoTimeout(timeout);
            }
        } catch (IOException e) {
            Logger.Log(LogLevel.Debug, "Unable to set the read timeout. Reason: " + e.getMessage());
        }
    }

    @Override
    public void setWriteTimeout(int timeout) {
        writeTimeout = timeout;
    }
}
