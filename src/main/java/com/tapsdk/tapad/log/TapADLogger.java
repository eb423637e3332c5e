package com.tapsdk.tapad.log;

import android.util.Log;

/**
 * The SDK's debug log; silent until init switches debug on.
 */
public final class TapADLogger {
    private static final String TAG = "DirichletAD";
    private static volatile boolean debug;

    private TapADLogger() {
    }

    public static void setIsDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String message) {
        if (debug) Log.d(TAG, message);
    }
}
