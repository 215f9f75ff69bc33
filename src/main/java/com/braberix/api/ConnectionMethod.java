package com.braberix.api;

/**
 * How the phone reaches a device.
 */
public enum ConnectionMethod {SIMULATOR, BLUETOOTH, HTTPS}
