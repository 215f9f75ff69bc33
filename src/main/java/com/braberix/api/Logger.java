package com.braberix.api;

import android.util.Log;

/**
 * Writes the SDK's messages through android.util.Log when their level is at or below
 * HapiManager.getLogLevel().
 */
class Logger {

    private static final String TAG = "Braberix";

    private Logger() { }

    static void Log(LogLevel level, String message) {
        if (level.getLevel() <= HapiManager.getLogLevel().getLevel()) {
            Log.i(TAG, message);
        }
    }

    /**
     * Logs at the Debug level.
     */
    static void Log(String message) {
        Log(LogLevel.Debug, message);
    }
}
