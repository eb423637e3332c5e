// Stand-in for the direct (TapAd) network SDK's init entry: accepts a config with a positive
// media id and a non-blank media key, and refuses any other.
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;

public final class AdnInitializationBridge {
    private AdnInitializationBridge() {
    }

    public static boolean initialize(Context context, TapAdConfig config) {
        if (context == null || config == null || config.getMediaId() <= 0
                || config.getMediaKey() == null || config.getMediaKey().trim().isEmpty()) {
            return false;
        }
        TapAdSdk.setConfig(config);
        return true;
    }
}
