package com.braberix.api;

import java.io.Closeable;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * An EFT connection over a TLS socket to the card reader's address and port.
 */
class HttpsConnection extends SocketConnection {

    HttpsConnection(Device device, Connection.Mode mode, InternetConnectionFactory internetConnectionFactory) {
        super(device, mode, internetConnectionFactory);
    }

    @Override
    protected Closeable connectSocket() throws IOException {
        final SSLSocket socket = TlsInternetConnection.connect(device);
        setStreams(socket.getInputStream(), socket.getOutputStream());
        return socket;
    }
}
