// Stand-in for the TopOn (AnyThink) ad SDK's entry point: init with the app id and key, then
// start. No network: init takes effect for a non-blank app id and key, and ads load only once
// the SDK is initialised and started.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public final class ATSDK {
    private static final String TAG = "ATSDK";

    private static String appId;
    private static boolean started;
    private static boolean networkLogDebug;

    private ATSDK() {
    }

    public static synchronized void init(Context context, String appId, String appKey) {
        started = false;
        if (context == null || appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()) {
            ATSDK.appId = null;
            Log.e(TAG, "init failed: context, app id and app key are required");
            return;
        }
        ATSDK.appId = appId;
        Log.i(TAG, "init " + appId);
    }

    public static synchronized void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    public static synchronized void start() {
        started = appId != null;
        if (networkLogDebug) {
            Log.d(TAG, started ? "started " + appId : "start before a successful init");
        }
    }

    /** Whether ads can load: init succeeded and start followed. */
    public static synchronized boolean isReady() {
        return started;
    }
}
