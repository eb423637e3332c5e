// Stand-in for the Baidu ad SDK's init: no network. init reports on the main thread, succeeding
// for a non-blank app sid.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Only the app sid and the init listener are kept, and setAppName, setDialogParams, setDebug and
 * setMtjSwitch are ignored; init posts its answer to the main thread and judges nothing but
 * whether the app sid is blank.
 */
public final class BDAdConfig {
    private final String appsid;
    private final BDAdInitListener listener;

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    private BDAdConfig(Builder builder) {
        appsid = builder.appsid;
        listener = builder.listener;
    }

    public void init() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (appsid == null || appsid.trim().isEmpty()) {
                listener.fail();
            } else {
                listener.success();
            }
        });
    }

    public static final class Builder {
        private String appsid;
        private BDAdInitListener listener;

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setDialogParams(BDDialogParams params) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setMtjSwitch(boolean enabled) {
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener listener) {
            this.listener = listener;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(this);
        }
    }
}
