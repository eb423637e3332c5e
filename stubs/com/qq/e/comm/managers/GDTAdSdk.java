// Stand-in for the GDT (Tencent) ad SDK's entry point: no network. initWithoutStart keeps the app
// id in the manager; start reports on the main thread, succeeding for a non-blank app id.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    private static IGDTAdManager manager;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private GDTAdSdk() {
    }

    public static synchronized void initWithoutStart(Context context, String appId) {
        manager = new IGDTAdManager(appId);
    }

    public static void start(OnStartListener listener) {
        IGDTAdManager current = getGDTAdManger();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                listener.onStartFailed(new IllegalStateException("initWithoutStart was not called"));
            } else if (current.appId == null || current.appId.trim().isEmpty()) {
                listener.onStartFailed(new IllegalArgumentException("app id is empty"));
            } else {
                listener.onStartSuccess();
            }
        });
    }

    public static synchronized IGDTAdManager getGDTAdManger() {
        return manager;
    }
}
