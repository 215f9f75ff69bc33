package com.braberix.api;

/**
 * The state of a connection to a device, as reported to the app.
 */
public enum ConnectionStatus {Disconnected, Initializing, Connected}
