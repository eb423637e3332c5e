package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * Telemetry of the media: which media id runs, and since when its mediation origin is ready.
 */
public final class MediationTelemetryHost {
    private static volatile long mediaId;

    private MediationTelemetryHost() {
    }

    public static void initialize(Context context, long id) {
        mediaId = id;
    }

    public static void onOriginReady() {
        TapADLogger.d("mediation origin ready for media " + mediaId);
    }
}
