// Stand-in for the Baidu ad SDK's version report.
package com.baidu.mobads.sdk.api;

public final class AdSettings {
    private AdSettings() {
    }

    public static String getSDKVersion() {
        return "9.39";
    }
}
