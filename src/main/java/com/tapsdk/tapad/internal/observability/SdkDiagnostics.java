/*
 * Static, switch-gated logger. emit writes one debug line under a fixed tag with the event, id,
 * stage, elapsed time, timeout and result. It does nothing while disabled, which is the starting
 * state.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

/**
 * Diagnostic events of init and the adapter registry, logged while enabled.
 */
public final class SdkDiagnostics {
    private static final String TAG = "DirichletDiagnostics";
    private static volatile boolean enabled;

    public enum Event {
        INIT_START,
        INIT_IO_START,
        INIT_SUCCESS,
        INIT_FAILURE,
        INIT_TIMEOUT,
        INIT_LATE_RESULT,
        ADAPTER_INIT_FAILURE
    }

    private SdkDiagnostics() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void emit(Event event, long id, int stage, long elapsedMs, long timeoutMs, int result) {
        if (!enabled) return;
        // For example, emit(INIT_TIMEOUT, 7, 2, 3000, 3000, -1) logs "INIT_TIMEOUT id=7 stage=2
        // elapsed=3000ms timeout=3000ms result=-1".
        Log.d(TAG, event + " id=" + id + " stage=" + stage + " elapsed=" + elapsedMs
                + "ms timeout=" + timeoutMs + "ms result=" + result);
    }
}
