// Stand-in for the direct (TapAd) network SDK's global state: the config it was initialised with
// and the media's global settings, kept in memory.
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

public final class TapAdSdk {
    private static final Map<String, String> MEDIA_GLOBAL_SETTINGS = new HashMap<>();
    private static TapAdConfig config;

    private TapAdSdk() {
    }

    public static synchronized void putMediaGlobalSettings(String key, String value) {
        MEDIA_GLOBAL_SETTINGS.put(key, value);
    }

    /** Called by the init bridge once it accepted a config. */
    public static synchronized void setConfig(TapAdConfig initialized) {
        config = initialized;
    }
}
