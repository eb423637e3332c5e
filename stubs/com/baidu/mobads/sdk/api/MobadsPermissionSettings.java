// Stand-in for the Baidu ad SDK's permission switches: kept in memory.
package com.baidu.mobads.sdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The switches are only stored in a map that nothing reads, so, unlike the real SDK's settings,
 * they limit no data the SDK collects.
 */
public final class MobadsPermissionSettings {
    private static final Map<String, Boolean> PERMISSIONS = new HashMap<>();

    private MobadsPermissionSettings() {
    }

    public static void setPermissionLocation(boolean granted) {
        put("location", granted);
    }

    public static void setPermissionStorage(boolean granted) {
        put("storage", granted);
    }

    public static void setPermissionDeviceInfo(boolean granted) {
        put("device_info", granted);
    }

    public static void setPermissionAppUpdate(boolean granted) {
        put("app_update", granted);
    }

    public static void setPermissionRunningApp(boolean granted) {
        put("running_app", granted);
    }

    private static synchronized void put(String key, boolean granted) {
        PERMISSIONS.put(key, granted);
    }
}
