/*
 * Wraps android.util.Log's levels so that each call logs only while one process-wide switch is on;
 * the switch starts off, so nothing is written until setLoggingEnabled(true).
 */
package com.belriza.util;

import android.util.Log;

/**
 * The SDK's logging, silent until logging is enabled.
 */
public class LogHelper {
    /**
     * Static and shared by every caller; it is checked on each call, so switching it affects all
     * later logging at once.
     */
    private static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void v(String tag, String message) {
        if (loggingEnabled) {
            Log.v(tag, message);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        if (loggingEnabled) {
            Log.v(tag, message, tr);
        }
    }

    public static void d(String tag, String message) {
        if (loggingEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (loggingEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (loggingEnabled) {
            Log.w(tag, message);
        }
    }

    /**
     * Overloads with a Throwable pass it to Log, which prints its stack trace with the message.
     */
    public static void w(String tag, String message, Throwable tr) {
        if (loggingEnabled) {
            Log.w(tag, message, tr);
        }
    }

    public static void e(String tag, String message) {
        if (loggingEnabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (loggingEnabled) {
            Log.e(tag, message, tr);
        }
    }
}
