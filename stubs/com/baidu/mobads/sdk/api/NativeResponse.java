// Stand-in for the Baidu ad SDK's self-rendered ad: only named here (by the adapter's price reader),
// never loaded, so it carries no price level.
package com.baidu.mobads.sdk.api;

public final class NativeResponse {
    private NativeResponse() {
    }

    public String getECPMLevel() {
        return "";
    }
}
