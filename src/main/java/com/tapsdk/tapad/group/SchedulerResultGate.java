/*
 * Guards one route attempt of a request against late adapter results. Once bound to an attempt id,
 * it discards a result by running its destroy callback when that attempt was cancelled or the
 * request-terminal flag, shared by reference, is set.
 */
package com.tapsdk.tapad.group;

import java.util.concurrent.atomic.AtomicBoolean;

final class SchedulerResultGate {
    private final long requestId;
    private final int routeKey;
    private final AtomicBoolean requestTerminal;
    private long attemptId;
    private boolean cancelled;

    public SchedulerResultGate(
            long requestId, int routeKey, AtomicBoolean requestTerminal) {
        this.requestId = requestId;
        this.routeKey = routeKey;
        this.requestTerminal = requestTerminal;
    }

    /**
     * Binds exactly once; a non-positive id or a second bind throws.
     */
    public void bind(long attemptId) {
        if (attemptId <= 0L || this.attemptId != 0L) {
            throw new IllegalStateException("invalid result binding");
        }
        this.attemptId = attemptId;
    }

    public void cancel(long attemptId) {
        checkIdentity(requestId, attemptId, routeKey);
        cancelled = true;
    }

    public boolean discardIfClosed(
            long requestId,
            long attemptId,
            int routeKey,
            Runnable destroy) {
        checkIdentity(requestId, attemptId, routeKey);
        if (!cancelled && !requestTerminal.get()) return false;
        destroy.run();
        return true;
    }

    /**
     * Before bind the stored attempt is 0, so cancel and discardIfClosed throw for any attempt id.
     */
    private void checkIdentity(long requestId, long attemptId, int routeKey) {
        if (requestId != this.requestId
                || routeKey != this.routeKey
                || attemptId <= 0L
                || attemptId != this.attemptId) {
            throw new IllegalStateException("invalid result identity");
        }
    }
}
