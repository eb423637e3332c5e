// Stand-in for the CSJ (GroMore) ad SDK's entry point: no network. init keeps the config, start
// reports on the main thread, succeeding for a non-blank app id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    public static final String SDK_VERSION = "7.8.1.5";
    public static final int CODE_NOT_INITIALIZED = 4000;
    public static final int CODE_APP_ID_EMPTY = 4001;

    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static TTAdConfig config;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private TTAdSdk() {
    }

    public static synchronized void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        TTAdConfig current;
        synchronized (TTAdSdk.class) {
            current = config;
        }
        post(() -> {
            if (current == null) {
                callback.fail(CODE_NOT_INITIALIZED, "init was not called");
            } else if (current.appId == null || current.appId.trim().isEmpty()) {
                callback.fail(CODE_APP_ID_EMPTY, "app id is empty");
            } else {
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    /** Takes the data of the given config into the current one. */
    public static synchronized void updateAdConfig(TTAdConfig update) {
        if (config != null && update != null) {
            config.data = update.data;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
