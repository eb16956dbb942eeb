/*
 * Writes the SDK's messages to the Android log under the tag "CrashReport", filtered by priority
 * and by a switch set through setLogEnabled.
 */
package net.zalvovan.crash.impl;

import android.util.Log;

/**
 * The SDK's log: warnings and errors always, debug and info lines only once enabled.
 */
class CrashLog {
    private static final String TAG = "CrashReport";
    private static volatile boolean logEnabled = false;

    static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    static void log(int priority, String message) {
        // Android log priorities rise from VERBOSE to ASSERT, so WARN and ERROR pass this check
        // even while logging is switched off.
        if (priority >= Log.WARN || logEnabled) {
            Log.println(priority, TAG, String.valueOf(message));
        }
    }

    static void debug(String message) {
        log(Log.DEBUG, message);
    }

    static void info(String message) {
        log(Log.INFO, message);
    }

    static void warn(String message) {
        log(Log.WARN, message);
    }

    static void error(String message) {
        log(Log.ERROR, message);
    }
}
