package com.braberix.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * STAND-IN for a card reader's acquirer, a server that cannot be had here: a TLS server on
 * localhost that answers each piece of bytes it receives with "ANSWER " and those bytes, and an
 * HTTPS endpoint that answers the body posted to it the same way. Both use the keystore of the
 * javax.net.ssl settings.
 */
public class AcquirerStandIn {

    private ServerSocket server;
    private HttpsServer https;

    /**
     * Starts the TLS server and returns its port.
     */
    public int startTls() throws IOException {
        server = SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getByName("localhost"));
        CardReaderStandIn.daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        CardReaderStandIn.daemon(new Runnable() {
                            @Override
                            public void run() {
                                answer(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        });
        return server.getLocalPort();
    }

    private static void answer(Socket socket) {
        try {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(CardReaderStandIn.concat("ANSWER ".getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(buffer, read)));
                out.flush();
            }
            socket.close();
        } catch (IOException e) {
            // the phone closed the link
        }
    }

    /**
     * Starts the HTTPS endpoint and returns its port.
     */
    public int startHttps() throws Exception {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 5);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(body);
                final byte[] answer = ("ANSWER " + exchange.getRequestURI().getPath() + " " + body.toString(StandardCharsets.UTF_8.name()))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
        if (https != null) {
            https.stop(0);
        }
    }
}
