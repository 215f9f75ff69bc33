package com.braberix.api;

/**
 * Logging levels, from the fewest messages to the most. The level is the number sent to the card
 * reader in a SetLogLevelRequest.
 */
public enum LogLevel {
    Info(1), Debug(2), Full(3);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
