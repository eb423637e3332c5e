/*
 * Runs a native scheduler's request lifecycle on one background Handler thread and turns the
 * batches it emits into calls on per-request executors. begin gets a native request id. start
 * registers a SchedulerMechanicalAdapterExecutor under that id. acceptOwnedLoadFact feeds adapter
 * results back, and close cancels, tears down candidates, reports telemetry and drops the
 * executor. Every read and write of EXECUTORS, drainingReady and scheduledAdmissionDeadlineMs
 * happens inside work posted to QueueHolder.HANDLER, so those fields are used from that one thread
 * only. After each native step, drainReady pulls ready batches and scheduleAdmissionWake re-arms a
 * timed ADMISSION_WAKE at the next native admission deadline.
 */
package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SchedulerNativeBridge {
    private static final int CANCEL_REASON_PUBLIC_TERMINAL = 1;
    /**
     * Once this many executors are registered, start fails any new one with "executor_conflict".
     */
    private static final int MAX_EXECUTORS = 4096;
    /**
     * One drainReady pass handles at most this many batches before re-posting itself, so other
     * queued work on the scheduler thread can run in between.
     */
    private static final int MAX_READY_DRAIN_BATCHES = 4096;
    /**
     * drainAdmissionFailures fails at most this many requests per admission wake.
     */
    private static final int MAX_ADMISSION_FAILURES_PER_WAKE = 64;
    private static final int MAX_ASYNC_CANDIDATES = 1024;
    /**
     * 1056 * 1000 = 1,056,000 bytes is the largest pricing ingress freezeLoadResult accepts; a
     * longer array invalidates the request.
     */
    private static final int MAX_ASYNC_INGRESS_BYTES = 1056 * 1000;
    /**
     * freezeLoadResult rejects any result code outside 1..4.
     */
    static final int RESULT_SUCCEEDED = 1;
    static final int RESULT_NO_FILL = 2;
    static final int RESULT_FAILED = 3;
    static final int RESULT_TIMEOUT = 4;
    /**
     * Keyed by native request id. It is a plain HashMap with no locking, which works because it is
     * read and written only on the scheduler thread.
     */
    private static final Map<Long, SchedulerMechanicalAdapterExecutor> EXECUTORS =
            new HashMap<>();
    /**
     * Uptime at which ADMISSION_WAKE is currently posted, or 0 when none is; lets
     * scheduleAdmissionWake skip reposting for an unchanged deadline.
     */
    private static long scheduledAdmissionDeadlineMs;
    /**
     * Guard so a drainReady call made while one is already running returns at once instead of
     * nesting.
     */
    private static boolean drainingReady;
    /**
     * Clearing the stored deadline first makes the closing scheduleAdmissionWake repost even when
     * the native returns the same deadline again. A failing tick is swallowed so failures and
     * ready batches are still drained.
     */
    private static final Runnable ADMISSION_WAKE = new Runnable() {
        @Override
        public void run() {
            scheduledAdmissionDeadlineMs = 0L;
            try {
                nativeAdmissionTick(SystemClock.uptimeMillis());
            } catch (Throwable ignored) {
            }
            drainAdmissionFailures();
            drainReady();
            scheduleAdmissionWake();
        }
    };
    /**
     * Posted by drainReady when its batch cap is hit, to resume draining in a later message.
     */
    private static final Runnable CONTINUE_READY_DRAIN = new Runnable() {
        @Override
        public void run() {
            drainReady();
            scheduleAdmissionWake();
        }
    };
    private SchedulerNativeBridge() {
    }

    /**
     * The nested class is initialized, and its thread started, only on first reference to HANDLER;
     * that single background thread runs all posted work one message at a time.
     */
    public static final class QueueHolder {
        static final Handler HANDLER = create();

        private QueueHolder() {
        }

        private static Handler create() {
            HandlerThread thread = new HandlerThread("dirichlet_scheduler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return new Handler(thread.getLooper());
        }
    }

    /**
     * Frames that are null, empty or longer than 65,536 bytes are refused without reaching native
     * code.
     */
    public static long begin(byte[] requestFrame) {
        // Must never throw; 0 signals a begin failure to the caller.
        if (requestFrame == null || requestFrame.length == 0
                || requestFrame.length > 65536) return 0L;
        try {
            return nativeBegin(requestFrame);
        } catch (Throwable unavailable) {
            return 0L;
        }
    }

    /**
     * Posts the wake at scheduledMs in uptime millis, clamped to now so a past time runs as soon
     * as possible. It returns the same Runnable for cancelWake, or null if the time is not
     * positive, wake is null or the post fails.
     */
    public static Runnable scheduleWakeAt(long scheduledMs, Runnable wake) {
        if (scheduledMs <= 0L || wake == null) return null;
        try {
            return QueueHolder.HANDLER.postAtTime(
                    wake, Math.max(scheduledMs, SystemClock.uptimeMillis())) ? wake : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void cancelWake(Runnable wake) {
        if (wake == null) return;
        try {
            QueueHolder.HANDLER.removeCallbacks(wake);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls native code directly on the caller's thread, unlike the lifecycle methods that post to
     * the scheduler thread.
     */
    public static int claimExecution(long requestId, byte[] batch) {
        return nativeClaimExecution(requestId, batch);
    }

    /**
     * Validates and copies the result on the caller's thread, then applies it on the scheduler
     * thread. Once copied, candidates that are not registered with an executor are destroyed: on a
     * closed gate, a gate failure, a missing executor, a failed registration or a rejected post.
     */
    public static void acceptOwnedLoadFact(
            final long requestId,
            final long attemptId,
            final int routeKey,
            final int resultCode,
            List<DirichletAd> candidates,
            byte[] pricingIngress,
            final SchedulerResultGate resultGate) {
        // A zero request id, non-positive attempt id or non-positive route key rejects the fact;
        // invalidateAsync fails the executor later and ignores a zero request id.
        if (requestId == 0L || attemptId <= 0L || routeKey <= 0) {
            invalidateAsync(requestId);
            return;
        }
        final FrozenLoadResult result = freezeLoadResult(requestId, resultCode, candidates, pricingIngress);
        if (result == null) return;
        // Time is taken before posting, so the native code sees when the fact arrived rather than
        // when the queue reached it.
        final long now = SystemClock.uptimeMillis();
        if (!post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean discarded;
                    try {
                        // The gate destroys the candidates itself when the route was cancelled or
                        // the request is terminal. If the check throws, they are destroyed here
                        // and the failure is rethrown to the outer catch, which fails the request.
                        discarded = resultGate.discardIfClosed(
                                requestId, attemptId, routeKey,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        destroyCandidates(result.candidates);
                                    }
                                });
                    } catch (RuntimeException failure) {
                        destroyCandidates(result.candidates);
                        throw failure;
                    }
                    if (discarded) {
                        return;
                    }
                    byte[] normalizedIngress = result.pricingIngress;
                    // Only a non-empty result needs an executor. Registration returns the ingress
                    // to send to native code, and null means it failed; an empty result goes on
                    // with the frozen ingress.
                    if (!result.candidates.isEmpty()) {
                        SchedulerMechanicalAdapterExecutor executor = EXECUTORS.get(requestId);
                        if (executor == null) {
                            destroyCandidates(result.candidates);
                            failRequest(requestId, "missing_executor");
                            return;
                        }
                        normalizedIngress = executor.registerCandidates(
                                routeKey, result.candidates, normalizedIngress);
                        if (normalizedIngress == null) {
                            destroyCandidates(result.candidates);
                            failRequest(requestId, "candidate_registration_failed");
                            return;
                        }
                    }
                    // The returned batch runs on this request's executor at once, then drainReady
                    // picks up any other ready batches.
                    acceptBatch(requestId, nativeAdapterLoadFact(
                            requestId, attemptId, resultCode,
                            result.candidates.size(), now, normalizedIngress));
                    drainReady();
                    scheduleAdmissionWake();
                } catch (Throwable failure) {
                    failRequest(requestId, SchedulerMechanicalAdapterExecutor
                            .describeFailure("load_fact_failed", failure));
                }
            }
        })) {
            // The queue refused the work, so nothing else will destroy the copied candidates.
            destroyCandidates(result.candidates);
        }
    }

    public static boolean settleExecution(
            long requestId, byte[] executionHandle, int completedCount, boolean success) {
        return nativeSettleExecution(requestId, executionHandle, completedCount, success);
    }

    /**
     * Rejects a zero id, null, empty or more than 256 routes, or missing terminal actions. Routes
     * are copied so later changes to the caller's list are not seen. The result says whether
     * registration was posted, not whether native start succeeded.
     */
    public static boolean start(
            final long requestId,
            List<? extends SchedulerMechanicalAdapterExecutor.Route> routes,
            SchedulerMechanicalAdapterExecutor.TerminalActions terminalActions) {
        if (requestId == 0L || routes == null || routes.isEmpty()
                || routes.size() > 256
                || terminalActions == null) return false;
        final List<SchedulerMechanicalAdapterExecutor.Route> frozen;
        try {
            frozen = Collections.unmodifiableList(new ArrayList<>(routes));
        } catch (Throwable failure) {
            return false;
        }
        final SchedulerMechanicalAdapterExecutor executor =
                new SchedulerMechanicalAdapterExecutor(requestId, frozen, terminalActions);
        if (!executor.isValid()) return false;
        return post(new Runnable() {
            @Override
            public void run() {
                // A second start for the same id, or a full table, fails only the new executor and
                // leaves the registered one in place.
                if (EXECUTORS.size() >= MAX_EXECUTORS
                        || EXECUTORS.containsKey(requestId)) {
                    executor.fail("executor_conflict");
                    return;
                }
                // Registered before nativeStart so acceptBatch can find it when the first batch
                // comes back.
                EXECUTORS.put(requestId, executor);
                try {
                    acceptBatch(requestId,
                            nativeStart(requestId, SystemClock.uptimeMillis()));
                    drainReady();
                    scheduleAdmissionWake();
                } catch (Throwable failure) {
                    failRequest(requestId, SchedulerMechanicalAdapterExecutor
                            .describeFailure("native_start_failed", failure));
                }
            }
        });
    }

    /**
     * On the scheduler thread the order is: cancel and run the resulting batch, close candidates
     * and confirm their counts, report finish telemetry, then remove the executor. It stays
     * registered until the end so the cancel batch and the candidate close can still reach it.
     */
    public static void close(final long requestId) {
        if (requestId == 0L) return;
        final long now = SystemClock.uptimeMillis();
        if (!post(new Runnable() {
            @Override
            public void run() {
                try {
                    acceptBatch(requestId, nativeCancel(
                            requestId, CANCEL_REASON_PUBLIC_TERMINAL, now));
                    drainReady();
                } catch (Throwable failure) {
                    failRequest(requestId, SchedulerMechanicalAdapterExecutor
                            .describeFailure("cancel_failed", failure));
                }
                // A request with no executor reports zero registered and zero live candidates.
                SchedulerMechanicalAdapterExecutor executor =
                        EXECUTORS.get(requestId);
                SchedulerMechanicalAdapterExecutor.CandidateSummary summary =
                        executor == null
                                ? new SchedulerMechanicalAdapterExecutor.CandidateSummary(0, 0)
                                : executor.closeCandidates();
                try {
                    nativeConfirmCandidateHandles(
                            requestId, summary.registered, summary.live);
                } catch (Throwable ignored) {
                }
                try {
                    CoreMediationTelemetryBridge.report(
                            nativeFinish(requestId, CANCEL_REASON_PUBLIC_TERMINAL, now));
                } catch (Throwable ignored) {
                    // Terminal telemetry is best-effort.
                }
                // After removal, drains again for other requests' ready batches and re-arms the
                // admission wake.
                EXECUTORS.remove(requestId);
                drainReady();
                scheduleAdmissionWake();
            }
        })) {
            try {
                nativeRelease(requestId);
            } catch (Throwable ignored) {
                // Queue rejection means this closure never ran.
            }
        }
    }

    /**
     * Returns the executor's result for the batch, or false when no executor is registered.
     */
    private static boolean acceptBatch(long requestId, byte[] batch) {
        SchedulerMechanicalAdapterExecutor executor = EXECUTORS.get(requestId);
        if (executor == null) {
            failRequest(requestId, "missing_executor");
            return false;
        }
        return executor.execute(batch);
    }

    /**
     * Does nothing when the request has no executor, for example after close removed it.
     */
    private static void failRequest(long requestId, String code) {
        SchedulerMechanicalAdapterExecutor executor = EXECUTORS.get(requestId);
        if (executor != null) executor.fail(code);
    }

    /**
     * Each rejection schedules invalidateAsync and returns null. size() sits inside try because
     * the caller's list may throw, and after copying the size is checked again, so a list that
     * changed between size() and the copy is rejected. Null candidates become an empty list and
     * null ingress an empty array.
     */
    private static FrozenLoadResult freezeLoadResult(
            long requestId, int resultCode, List<DirichletAd> candidates, byte[] pricingIngress) {
        int candidateCount;
        try {
            candidateCount = candidates == null ? 0 : candidates.size();
        } catch (Throwable failure) {
            invalidateAsync(requestId);
            return null;
        }
        if (resultCode < RESULT_SUCCEEDED || resultCode > RESULT_TIMEOUT
                || candidateCount < 0
                || candidateCount > MAX_ASYNC_CANDIDATES
                || (pricingIngress != null
                    && pricingIngress.length > MAX_ASYNC_INGRESS_BYTES)) {
            invalidateAsync(requestId);
            return null;
        }
        try {
            List<DirichletAd> frozenCandidates = candidates == null
                    ? Collections.<DirichletAd>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(candidates));
            byte[] frozenIngress = pricingIngress == null
                    ? new byte[0] : pricingIngress.clone();
            if (frozenCandidates.size() != candidateCount
                    || frozenCandidates.size() > MAX_ASYNC_CANDIDATES) {
                invalidateAsync(requestId);
                return null;
            }
            return new FrozenLoadResult(frozenCandidates, frozenIngress);
        } catch (Throwable failure) {
            invalidateAsync(requestId);
            return null;
        }
    }

    /**
     * Posted rather than called directly because EXECUTORS is used only on the scheduler thread;
     * if the post fails nothing is reported.
     */
    private static void invalidateAsync(final long requestId) {
        if (requestId == 0L) return;
        post(new Runnable() {
            @Override
            public void run() {
                failRequest(requestId, "invalid_load_fact");
            }
        });
    }

    /**
     * Skips null entries and ignores failures so one bad candidate does not stop the rest being
     * destroyed.
     */
    private static void destroyCandidates(List<DirichletAd> candidates) {
        for (DirichletAd candidate : candidates) {
            if (candidate == null) continue;
            try {
                candidate.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean post(Runnable work) {
        try {
            return QueueHolder.HANDLER.post(work);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Takes one batch per native ready request, up to 4096. It stops early when no request is
     * ready, the request has no executor, the batch is null or the executor rejects it. Only when
     * the cap is reached and another request is still ready does it post CONTINUE_READY_DRAIN.
     * Errors end the pass silently, and finally clears the guard on every exit.
     */
    private static void drainReady() {
        if (drainingReady) return;
        drainingReady = true;
        int processed = 0;
        boolean continueWork = false;
        try {
            while (processed < MAX_READY_DRAIN_BATCHES) {
                long requestId = nativeNextReadyRequest();
                if (requestId == 0L) return;
                if (EXECUTORS.get(requestId) == null) return;
                byte[] batch = nativeTakeReadyBatch(requestId);
                if (batch == null || !acceptBatch(requestId, batch)) return;
                processed++;
            }
            // Batch limit reached: continue in a later pass if work remains.
            continueWork = nativeNextReadyRequest() != 0L;
        } catch (Throwable ignored) {
        } finally {
            drainingReady = false;
        }
        if (continueWork) post(CONTINUE_READY_DRAIN);
    }

    private static void drainAdmissionFailures() {
        for (int processed = 0; processed < MAX_ADMISSION_FAILURES_PER_WAKE; processed++) {
            long requestId;
            try {
                requestId = nativeTakeAdmissionFailure();
                if (requestId == 0L) return;
            } catch (Throwable ignored) {
                return;
            }
            failRequest(requestId, "admission_failed");
        }
    }

    /**
     * Example: native deadline 5000 while 5000 is stored leaves everything as is. Deadline 5000 at
     * uptime 5200 reposts ADMISSION_WAKE for 5200, so it runs as soon as possible. Deadline 0
     * removes the pending wake and posts none. An exception while reposting leaves the stored
     * deadline at 0, so the next call tries again.
     */
    private static void scheduleAdmissionWake() {
        long next;
        try {
            next = nativeNextAdmissionDeadline();
        } catch (Throwable ignored) {
            next = 0L;
        }
        if (next == scheduledAdmissionDeadlineMs) return;
        try {
            QueueHolder.HANDLER.removeCallbacks(ADMISSION_WAKE);
            scheduledAdmissionDeadlineMs = 0L;
            if (next > 0L) {
                scheduledAdmissionDeadlineMs = next;
                QueueHolder.HANDLER.postAtTime(
                        ADMISSION_WAKE, Math.max(next, SystemClock.uptimeMillis()));
            }
        } catch (Throwable ignored) {
            scheduledAdmissionDeadlineMs = 0L;
        }
    }

    /**
     * Batches returned here are byte arrays handed unchanged to the executors.
     */
    private static native long nativeBegin(byte[] requestFrame);
    private static native byte[] nativeStart(long requestId, long observedAtMs);
    private static native int nativeClaimExecution(long requestId, byte[] batch);
    private static native boolean nativeSettleExecution(
            long requestId, byte[] executionHandle, int completedCount,
            boolean success);
    private static native byte[] nativeAdapterLoadFact(
            long requestId, long attemptId, int resultKind,
            int registeredCandidateCount, long observedAtMs,
            byte[] pricingIngress);
    private static native boolean nativeAdmissionTick(long observedAtMs);
    private static native long nativeNextAdmissionDeadline();
    private static native long nativeTakeAdmissionFailure();
    private static native byte[] nativeTakeReadyBatch(long requestId);
    private static native long nativeNextReadyRequest();
    private static native byte[] nativeCancel(long requestId, int reasonCode, long observedAtMs);
    private static native byte[] nativeFinish(long requestId, int reasonCode, long observedAtMs);
    private static native boolean nativeConfirmCandidateHandles(
            long requestId, int registeredCandidateCount, int closedCandidateCount);
    private static native boolean nativeRelease(long requestId);

    /**
     * Carries the copied candidate list and ingress from the caller's thread to the posted work.
     */
    public static final class FrozenLoadResult {
        final List<DirichletAd> candidates;
        final byte[] pricingIngress;

        public FrozenLoadResult(List<DirichletAd> candidates, byte[] pricingIngress) {
            this.candidates = candidates;
            this.pricingIngress = pricingIngress;
        }
    }
}
