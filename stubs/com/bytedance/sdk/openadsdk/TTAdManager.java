// Stand-in for the CSJ ad SDK's manager: its version and the loaders it creates.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    public String getSDKVersion() {
        return TTAdSdk.SDK_VERSION;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
