// Stand-in for the Baidu ad SDK's splash ad: only named here (by the adapter's price reader),
// never loaded, so it carries no price level.
package com.baidu.mobads.sdk.api;

public final class SplashAd {
    private SplashAd() {
    }

    public String getECPMLevel() {
        return "";
    }
}
