package com.braberix.api;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Describes a device: a card reader, or the acquirer host that a card reader asks the phone to
 * reach.
 */
public class Device {

    private final String name;
    private final String address;
    private final String port;
    private final ConnectionMethod connectionMethod;
    /**
     * Connect timeout in milliseconds.
     */
    private final int timeout;
    /**
     * The shared secret as hex text.
     */
    private String sharedSecret = "";

    public Device(String name, String address, String port, ConnectionMethod connectionMethod, int timeout) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.connectionMethod = connectionMethod;
        this.timeout = timeout;
    }

    /**
     * Identifies the physical device, so two descriptions of one device give the same id.
     */
    public String getId() {
        return connectionMethod + "/" + address + ":" + port;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The encoding of the text the device sends and receives.
     */
    public Charset getEncoding() {
        return StandardCharsets.UTF_8;
    }

    /**
     * @param sharedSecret the secret shared with the card reader, as hex text
     */
    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getEncryptedSharedSecret() {
        return sharedSecret;
    }

    @Override
    public String toString() {
        return name + " (" + getId() + ")";
    }
}
