package com.brarinex.connectsdk;

import android.util.Log;

/**
 * Logs of the SDK, under the tag [ConnectSdk]. A message marked to show is always written; the
 * others only while the tag is loggable at that level. The no-argument forms name the calling
 * method.
 */
class ConnectLogger {
    private static final String TAG = "[ConnectSdk]";

    static void log() {
        write(Log.INFO, caller(), false);
    }

    static void log(String message, boolean show) {
        write(Log.INFO, message, show);
    }

    static void logWarning(String message) {
        write(Log.WARN, message, false);
    }

    static void logWarning(String message, boolean show) {
        write(Log.WARN, message, show);
    }

    static void logError() {
        write(Log.ERROR, caller(), true);
    }

    static void logDebug(String message) {
        write(Log.DEBUG, message, false);
    }

    static void logDebug(String message, boolean show) {
        write(Log.DEBUG, message, show);
    }

    private static void write(int priority, String message, boolean show) {
        if (show || Log.isLoggable(TAG, priority)) {
            Log.println(priority, TAG, message);
        }
    }

    /** The method that called the logger: two frames above this one. */
    private static String caller() {
        StackTraceElement frame = new Throwable().getStackTrace()[2];
        return frame.getClassName() + "." + frame.getMethodName();
    }
}
