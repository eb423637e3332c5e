// Stand-in for the direct (TapAd) network SDK's manager: the loaders it creates.
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    private TapAdManager() {
    }

    public static TapAdManager get() {
        return INSTANCE;
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNative(context);
    }

    /** The stand-in asks for no runtime permissions. */
    public void requestPermissionIfNecessary(Context context, boolean force) {
    }
}
