package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * Binds the platform side of mediation once per process.
 */
public final class MediationPlatformEffects {
    private static boolean bound;

    private MediationPlatformEffects() {
    }

    public static synchronized void bind() {
        if (bound) return;
        bound = true;
        TapADLogger.d("mediation platform effects bound");
    }
}
