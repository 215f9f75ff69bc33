package com.braberix.api;

/**
 * A host send or receive command of the card reader: its timeout in seconds and its data.
 */
class HostData {

    private final int timeout;
    private final byte[] data;

    HostData(int timeout, byte[] data) {
        this.timeout = timeout;
        this.data = data;
    }

    int getTimeout() {
        return timeout;
    }

    byte[] getData() {
        return data;
    }
}
