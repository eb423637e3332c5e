// Stand-in for the GDT ad SDK's global privacy and channel settings: kept in memory.
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

public final class GlobalSetting {
    private static final Map<String, Object> SETTINGS = new HashMap<>();

    private GlobalSetting() {
    }

    public static void setAgreeReadDeviceId(boolean agree) {
        put("agree_read_device_id", agree);
    }

    public static void setAgreeReadAndroidId(boolean agree) {
        put("agree_read_android_id", agree);
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        put("collect_app_install_status", enable);
    }

    public static void setAgreeReadPrivacyInfo(Map<String, Boolean> privacyInfo) {
        put("privacy_info", privacyInfo);
    }

    public static void setPersonalizedState(int state) {
        put("personalized_state", state);
    }

    public static void setConvOptimizeInfo(Map<String, Boolean> info) {
        put("conv_optimize_info", info);
    }

    public static void setChannel(int channel) {
        put("channel", channel);
    }

    public static void setExtraUserData(Map<String, String> extraData) {
        put("extra_user_data", extraData);
    }

    /**
     * Values are only stored and nothing here reads them, whereas the GDT SDK applies these
     * settings to its data collection and ad serving.
     */
    private static synchronized void put(String key, Object value) {
        SETTINGS.put(key, value);
    }
}
