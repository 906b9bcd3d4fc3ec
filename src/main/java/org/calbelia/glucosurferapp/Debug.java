/*
 * Wraps Android logging so info, debug and error messages are written only when both
 * BuildConfig.DEBUG and on are true, while LogDebugPass always logs.
 */
package org.calbelia.glucosurferapp;

import android.util.Log;

public final class Debug {

    /**
     * Being false, it silences LogInfo, LogDebug and LogError whatever BuildConfig.DEBUG holds.
     */
    public static final boolean on = false;

    public static void LogInfo(String tag, String msg) {
        if (BuildConfig.DEBUG && on) {
            Log.i(tag, msg);
        }
    }

    public static void LogDebug(String tag, String msg) {
        if (BuildConfig.DEBUG && on) {
            Log.d(tag, msg);
        }
    }

    public static void LogDebugPass(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        if (BuildConfig.DEBUG && on) {
            Log.e(tag, msg);
        }
    }
}
