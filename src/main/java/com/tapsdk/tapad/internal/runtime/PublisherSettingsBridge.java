package com.tapsdk.tapad.internal.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media's global settings (putMediaGlobalSettings), kept for the process. They may be put
 * before init; every projection reads them.
 */
public final class PublisherSettingsBridge {
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();

    private PublisherSettingsBridge() {
    }

    /**
     * A null value removes the key.
     *
     * @return false for a null or empty key, which is not stored
     */
    public static boolean put(String key, String value) {
        if (key == null || key.isEmpty()) return false;
        synchronized (SETTINGS) {
            if (value == null) SETTINGS.remove(key);
            else SETTINGS.put(key, value);
        }
        return true;
    }

    static Map<String, String> snapshot() {
        synchronized (SETTINGS) {
            return new LinkedHashMap<>(SETTINGS);
        }
    }
}
