package com.braberix.api;

/**
 * The SDK's global settings.
 */
public class HapiManager {

    private static LogLevel logLevel = LogLevel.Info;

    private HapiManager() { }

    public static class Settings {
        /**
         * How many times sendToDevice tries to queue a command. Read once, when ConnectionManager
         * is first used.
         */
        public static int SendToDeviceMaxAttempts = 3;
        /**
         * Whether a connection reconnects by itself when the link drops.
         */
        public static boolean AutomaticReconnection = true;
        /**
         * Whether a transaction result left pending on the card reader is recovered at init.
         */
        public static boolean autoRecoverTransactionResult = false;
    }

    /**
     * The level of the SDK's own log, which is also sent to the card reader at init.
     */
    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
