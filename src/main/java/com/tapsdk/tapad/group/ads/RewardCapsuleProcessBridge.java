/*
 * Process-wide singleton that keeps the first non-null context passed to init, stored as given.
 * Later calls leave it unchanged.
 */
package com.tapsdk.tapad.group.ads;

import android.content.Context;

/**
 * 奖励胶囊进程桥: bound once to the application context at init.
 */
public final class RewardCapsuleProcessBridge {
    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();
    private volatile Context context;

    private RewardCapsuleProcessBridge() {
    }

    public static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    public void init(Context applicationContext) {
        // A null argument leaves the field unset, so a later init can still bind it.
        if (context == null) context = applicationContext;
    }
}
