// Stand-in for the Baidu ad SDK's template-rendered (express) ad: only named here (by the adapter's price reader),
// never loaded, so it carries no price level.
package com.baidu.mobads.sdk.api;

public final class ExpressResponse {
    private ExpressResponse() {
    }

    public String getECPMLevel() {
        return "";
    }
}
