package com.braberix.api;

import java.io.IOException;

/**
 * The card reader's link to its acquirer, made by the phone. Timeouts are in milliseconds.
 */
interface InternetConnection {

    boolean open();

    boolean close();

    boolean write(byte[] data) throws IOException;

    /**
     * @return the number of bytes read, or -1 at the end of the stream
     */
    int read(byte[] buffer) throws IOException;

    void setReadTimeout(int timeout);

    void setWriteTimeout(int timeout);
}
