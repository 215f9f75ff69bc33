/*
 * Sends a byte body as an HTTP POST and reads the answer back from the same connection. postToUrl
 * opens the connection and writes the whole body. readResponse then takes the status and the body,
 * using the error stream for codes of 400 and above.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the card reader's requests to its acquirer.
 */
class HttpConnectionHandler {

    private HttpConnectionHandler() { }

    static HttpURLConnection postToUrl(String url, byte[] body) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Fixed-length streaming sends the body as it is written, with a Content-Length of
        // body.length, instead of buffering it first.
        con.setFixedLengthStreamingMode(body.length);
        final OutputStream out = con.getOutputStream();
        out.write(body);
        out.close();
        return con;
    }

    /**
     * Reads the status line and the body, also of an error answer.
     */
    static HttpPostResponse readResponse(HttpURLConnection con) throws IOException {
        final int code = con.getResponseCode();
        // getErrorStream can return null when the server sent no error body, which the null check
        // below covers.
        final InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            final byte[] buffer = new byte[1024];
            int read;
            // Reads in pieces of at most 1024 bytes until the end of the stream, so a 3000-byte
            // body takes at least three reads.
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
            in.close();
        }
        return new HttpPostResponse(code, con.getResponseMessage(), body.toByteArray());
    }
}
