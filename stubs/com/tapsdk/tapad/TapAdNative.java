// Stand-in for the direct (TapAd) network SDK's loader of one context; only its release is used.
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdNative {
    private Context context;

    TapAdNative(Context context) {
        this.context = context;
    }

    public void dispose() {
        context = null;
    }
}
