package com.braberix.api;

/**
 * A post command of the card reader: the HTTP request in data goes to the main host and port.
 */
class PostData extends HostData {

    private final String mainHost;
    private final String mainPort;

    PostData(int timeout, String mainHost, String mainPort, String secondaryHost, String secondaryPort, byte[] data) {
        super(timeout, data);
        this.mainHost = mainHost;
        this.mainPort = mainPort;
    }

    String getMainHost() {
        return mainHost;
    }

    int getMainPort() {
        return Integer.parseInt(mainPort);
    }
}
