/*
 * Turns an init attempt into exactly one listener outcome: success, failure or timeout. Every step
 * is still logged with a per-instance id and the time elapsed since construction, both taken from
 * the injected Timer. The constructor records the start time and, when the timeout is positive,
 * schedules its own timeout task. The first call to finish wins and cancels that task. Later
 * results are logged as late and never reach the listener.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.observability.SdkDiagnostics;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Makes the public init outcome exactly once while retaining real IO diagnostics. */
final class InitCallbackGuard implements DirichletSdk.InitListener {
    static final int TIMEOUT_CODE = -9670;
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * Ids start at 1 and rise with each guard, so all events from one init attempt share a tag.
     */
    private final long id = NEXT_ID.incrementAndGet();
    private final long startedMs;
    private final long timeoutMs;
    private final Timer timer;
    private final DirichletSdk.InitListener listener;
    private final AtomicBoolean completed = new AtomicBoolean();
    /**
     * Held as one field so schedule and cancel receive the same Runnable object.
     */
    private final Runnable timeout = this::onTimeout;

    public InitCallbackGuard(DirichletSdk.InitListener listener, long timeoutMs, Timer timer) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.timer = timer;
        startedMs = timer.now();
        log(SdkDiagnostics.Event.INIT_START, 0);
        // A timeout of zero or below schedules nothing, so the outcome waits for an explicit
        // success or failure.
        if (timeoutMs > 0) {
            timer.schedule(timeout, timeoutMs);
        }
    }

    public void ioStarted() {
        log(SdkDiagnostics.Event.INIT_IO_START, 0);
    }

    @Override
    public void onInitSuccess() {
        finish(true, 0, "", SdkDiagnostics.Event.INIT_SUCCESS);
    }

    @Override
    public void onInitFail(int code, String message) {
        finish(false, code, message, SdkDiagnostics.Event.INIT_FAILURE);
    }

    private void onTimeout() {
        finish(false, TIMEOUT_CODE, "initialize timed out", SdkDiagnostics.Event.INIT_TIMEOUT);
    }

    private void finish(
        boolean success,
        int code,
        String message,
        SdkDiagnostics.Event outcome
    ) {
        // compareAndSet lets exactly one caller through, even when the IO thread and the
        // main-thread timeout race. A timeout that loses is silent. Any other loser is logged with
        // its code, so a success arriving after a timeout logs a late result with 0.
        if (!completed.compareAndSet(false, true)) {
            if (outcome != SdkDiagnostics.Event.INIT_TIMEOUT) {
                log(SdkDiagnostics.Event.INIT_LATE_RESULT, code);
            }
            return;
        }
        // Called on every winning path, including when the timeout itself is the winner or none
        // was scheduled.
        timer.cancel(timeout);
        log(outcome, code);
        if (listener == null) return;
        if (success) {
            listener.onInitSuccess();
        } else {
            listener.onInitFail(code, message);
        }
    }

    private void log(SdkDiagnostics.Event event, int result) {
        SdkDiagnostics.emit(
            event,
            id,
            0,
            timer.now() - startedMs,
            timeoutMs,
            result
        );
    }

    public interface Timer {
        long now();

        void schedule(Runnable task, long delayMs);

        void cancel(Runnable task);
    }
}
