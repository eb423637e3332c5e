/*
 * Runs command batches that the native scheduler sends as encoded envelope traces, for one request
 * id, against a fixed set of adapter routes and registered ad candidates. Callers register
 * candidate lists to get an ingress buffer that names each ad by a string handle. Each frame
 * passed to execute is decoded, claimed through the native bridge as a new run or a replay, and
 * its commands are applied in order. The number of applied commands is then reported back. Any
 * failure makes the executor permanently invalid and sends a single fail. A terminal command
 * delivers complete at most once, handing over the transferred candidates. closeCandidates
 * destroys whatever is left.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.LabelBuilder;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationShowAdmissionBridge;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.mediation.AdapterEnvelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SchedulerMechanicalAdapterExecutor {
    /**
     * Claim codes from claimExecution. Execute applies every command. Replay skips them because
     * they already ran, and only repeats terminal delivery.
     */
    static final int CLAIM_EXECUTE = 1;
    static final int CLAIM_REPLAY = 2;

    /**
     * decode requires these exact payload lengths. One mismatch rejects the whole frame, so the
     * fixed read offsets always fall inside the payload.
     */
    private static final int COMMAND_PAYLOAD_BYTES = 24;
    private static final int TERMINAL_PAYLOAD_BYTES = 24;
    private static final int SETTLEMENT_PAYLOAD_BYTES = 52;
    private final long requestId;
    /**
     * Keyed by the positive routeKey widened to long, matching the unsigned 32-bit route key
     * decoded from each payload.
     */
    private final Map<Long, Route> routes = new LinkedHashMap<>();
    private final CandidateHandles candidates;
    private final TerminalActions terminalActions;
    private final TransferredCandidates transferredCandidates =
        new TransferredCandidates();
    /**
     * Once false, never set true again, and every public entry point except closeCandidates
     * returns early.
     */
    private boolean valid = true;
    /**
     * Ensures that at most one of complete or fail ever reaches terminalActions.
     */
    private boolean terminalDelivered;

    public SchedulerMechanicalAdapterExecutor(
        long requestId,
        List<? extends Route> routeList,
        TerminalActions terminalActions
    ) {
        this.requestId = requestId;
        this.terminalActions = terminalActions;
        // Built before the argument checks, so closeCandidates also works on an executor that was
        // rejected here.
        this.candidates = new CandidateHandles(requestId);
        // These rejections only clear valid and never call terminalActions.fail, so a caller
        // learns of them through isValid alone.
        if (requestId == 0
            || routeList == null
            || routeList.isEmpty()
            || routeList.size() > 256
            || terminalActions == null) {
            valid = false;
            return;
        }
        // Keys must be positive and unique. With keys 1, 2, 1, the third put returns the first
        // route, so the map is cleared and the executor becomes invalid.
        for (Route route : routeList) {
            if (route == null
                || route.routeKey() <= 0
                || routes.put((long) route.routeKey(), route) != null) {
                valid = false;
                routes.clear();
                return;
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * External abort. The label reaches terminalActions only if no terminal outcome was delivered
     * yet.
     */
    public void fail(String label) {
        invalidate(label);
    }

    public byte[] registerCandidates(
        int sequenceNo,
        List<DirichletAd> ads,
        byte[] ingress
    ) {
        if (!valid) return null;
        // Returns null when invalid or when register rejects the batch, and in that case no
        // candidate is recorded.
        return candidates.register(sequenceNo, ads, ingress);
    }

    public boolean execute(byte[] frame) {
        if (!valid) return false;
        DecodedBatch decoded = decode(frame);
        if (decoded == null) {
            invalidate("decode_failed");
            return false;
        }
        // A trace with no envelopes is never claimed, and it counts as handled.
        if (decoded.commands.isEmpty()) return true;
        int claim;
        try {
            // The claim comes before any command runs, so the native side decides whether this
            // frame is new or already executed.
            claim = SchedulerNativeBridge.claimExecution(requestId, frame);
        } catch (Throwable error) {
            invalidate(describeFailure("claim_failed", error));
            return false;
        }
        if (claim != CLAIM_EXECUTE && claim != CLAIM_REPLAY) {
            invalidate(LabelBuilder.build("claim_rejected:", claim));
            return false;
        }
        if (claim == CLAIM_REPLAY) {
            deliverTerminal(decoded.terminalFilled);
            // deliverTerminal does nothing if a terminal outcome already went out, so a replay
            // can't deliver twice.
            return valid;
        }
        // Counts the commands applied. If the third command throws, settle receives 2 with success
        // false.
        int completed = 0;
        try {
            for (Command command : decoded.commands) {
                AdapterEnvelope envelope = command.envelope;
                int opcode = envelope.getOpcode();
                // 2 load, 3 cancel, 5 destroy, 6/7 settlement (win/loss), 8 transfer, 9 terminal
                if (opcode == 2) {
                    // Route key and deadline come from the payload at offsets 8 and 16. An unknown
                    // route throws and ends the batch as command_failed.
                    route(command.routeKey).load(envelope.getAttemptId(), command.deadlineMs);
                } else if (opcode == 3) {
                    route(command.routeKey).cancel(envelope.getAttemptId());
                } else if (opcode == 6
                    || opcode == 7) {
                    DirichletAd candidate =
                        candidates.get(envelope.getAdHandle());
                    if (candidate == null || command.settlement == null) {
                        throw new IllegalStateException("missing scheduler candidate");
                    }
                    // Candidates are found by the string handle in the envelope, which register
                    // produced earlier.
                    applySettlement(candidate, command.settlement);
                } else if (opcode == 5) {
                    DirichletAd candidate =
                        candidates.get(envelope.getAdHandle());
                    if (candidate == null) {
                        throw new IllegalStateException("missing destroy candidate");
                    }
                    candidate.destroy();
                    // Removed only after destroy returns. remove also checks that the handle still
                    // maps to this same object.
                    candidates.remove(envelope.getAdHandle(), candidate);
                } else if (opcode == 8) {
                    DirichletAd candidate =
                        candidates.get(envelope.getAdHandle());
                    if (candidate == null) {
                        throw new IllegalStateException("missing transfer candidate");
                    }
                    // The whole frame and the envelope's sequence number go into staging. A lease
                    // id of zero means staging failed, and the batch is aborted before any
                    // binding.
                    long leaseId = MediationShowAdmissionBridge.stageTransfer(
                        requestId,
                        frame,
                        envelope.getSequenceNo(),
                        envelope.getAdFormat()
                    );
                    if (leaseId == 0) {
                        throw new IllegalStateException("show lease stage failed");
                    }
                    MediationShowAdmissionBridge.bindTransferred(
                        candidate,
                        leaseId,
                        envelope.getAdFormat()
                    );
                    // Moved out of the live handles so it is no longer destroyed by
                    // CandidateHandles.close. It is now held until deliverTerminal takes it, and
                    // destroyed on close if it was never taken.
                    candidates.remove(envelope.getAdHandle(), candidate);
                    transferredCandidates.add(candidate);
                } else if (opcode == 9) {
                    // The unsigned 16-bit field at offset 8 of the 24-byte terminal payload is
                    // passed as the diagnostic result.
                    SdkDiagnostics.emit(
                        SdkDiagnostics.Event.SCHEDULER_TERMINAL,
                        requestId,
                        0,
                        0L,
                        0L,
                        readU16(envelope.getPayload(), 8)
                    );
                } else {
                    throw new IllegalStateException("unknown scheduler command");
                }
                completed++;
            }
            // Settlement runs only after every command succeeds. If the native side rejects it,
            // the executor becomes invalid and fail is delivered instead of the terminal outcome.
            if (!settle(frame, completed, true)) {
                invalidate("settlement_rejected");
                return false;
            }
            deliverTerminal(decoded.terminalFilled);
            return true;
        } catch (Throwable error) {
            // The settle result is ignored here, because the batch is already failing.
            settle(frame, completed, false);
            invalidate(describeFailure("command_failed", error));
            return false;
        }
    }

    /**
     * The summary is taken before live candidates are destroyed. Transferred candidates that were
     * never taken are destroyed too.
     */
    public CandidateSummary closeCandidates() {
        CandidateSummary summary = candidates.close();
        transferredCandidates.close();
        return summary;
    }

    private Route route(long routeKey) {
        Route route = routes.get(routeKey);
        if (route == null) throw new IllegalStateException("missing scheduler route");
        return route;
    }

    /**
     * Errors thrown by the bridge count as a rejected settlement.
     */
    private boolean settle(byte[] frame, int count, boolean success) {
        try {
            return SchedulerNativeBridge.settleExecution(
                requestId,
                frame,
                count,
                success
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * valid is cleared even when a terminal outcome already went out. A null or empty label
     * becomes scheduler_failed, and an exception from the callback is swallowed.
     */
    private void invalidate(String label) {
        boolean shouldDeliverFailure = !terminalDelivered;
        valid = false;
        if (!shouldDeliverFailure) return;
        terminalDelivered = true;
        try {
            terminalActions.fail(label == null || label.isEmpty() ? "scheduler_failed" : label);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null fill state means the batch had no terminal command. take empties the transferred
     * list, so close will not destroy candidates handed over here.
     */
    private void deliverTerminal(Boolean filled) {
        if (filled == null || terminalDelivered) return;
        terminalDelivered = true;
        List<DirichletAd> terminalCandidates = transferredCandidates.take();
        boolean delivered = false;
        try {
            terminalActions.complete(filled, terminalCandidates);
            // Ownership passes only when complete returns and the fill is true. After
            // complete(false, [a]) or a throw, a is destroyed below.
            delivered = filled;
        } catch (Throwable ignored) {
        }
        if (!delivered) destroyCandidates(terminalCandidates);
    }

    public interface Route {
        int routeKey();

        void load(long attemptId, long deadlineMs);

        void cancel(long attemptId);
    }

    public interface TerminalActions {
        void complete(boolean filled, List<DirichletAd> candidates);

        void fail(String label);
    }

    /**
     * Terminal commands carry route key and deadline 0. Settlement is set only for opcodes 6 and
     * 7.
     */
    public static final class Command {
        final AdapterEnvelope envelope;
        final long routeKey;
        final long deadlineMs;
        final Settlement settlement;

        public Command(AdapterEnvelope envelope, long routeKey, long deadlineMs, Settlement settlement) {
            this.envelope = envelope;
            this.routeKey = routeKey;
            this.deadlineMs = deadlineMs;
            this.settlement = settlement;
        }
    }

    public static final class Settlement {
        final boolean win;
        final long selectionRank;
        final long adjustedPrice;
        final long originalPrice;
        final long clearingPrice;
        final int counterpartyProvider;

        public Settlement(
            boolean win,
            long selectionRank,
            long adjustedPrice,
            long originalPrice,
            long clearingPrice,
            int counterpartyProvider
        ) {
            this.win = win;
            this.selectionRank = selectionRank;
            this.adjustedPrice = adjustedPrice;
            this.originalPrice = originalPrice;
            this.clearingPrice = clearingPrice;
            this.counterpartyProvider = counterpartyProvider;
        }
    }

    /**
     * The runtime core must accept the win or loss first. On rejection this throws before the
     * candidate is touched. originalPrice and counterpartyProvider go only to the candidate.
     */
    private static void applySettlement(
        DirichletAd candidate,
        Settlement settlement
    ) {
        if (!MediationRuntimeCoreBridge.updateFillWin(
            candidate.getTrackId(),
            settlement.win,
            settlement.selectionRank,
            settlement.adjustedPrice,
            settlement.clearingPrice
        )) {
            throw new IllegalStateException("shared Rust rejected candidate settlement");
        }
        candidate.applySchedulerSettlement(
            settlement.win,
            settlement.adjustedPrice,
            settlement.originalPrice,
            settlement.clearingPrice,
            settlement.counterpartyProvider
        );
    }

    public static final class DecodedBatch {
        final List<Command> commands;
        final Boolean terminalFilled;

        public DecodedBatch(List<Command> commands, Boolean terminalFilled) {
            this.commands = commands;
            this.terminalFilled = terminalFilled;
        }
    }

    /**
     * All or nothing: a trace error, an unknown opcode or a wrong payload size returns null for
     * the whole frame.
     */
    private static DecodedBatch decode(byte[] frame) {
        List<AdapterEnvelope> frames;
        try {
            frames = AdapterEnvelope.decodeTrace(frame);
        } catch (Throwable ignored) {
            return null;
        }
        List<Command> commands = new ArrayList<>(frames.size());
        Boolean terminalFilled = null;
        for (AdapterEnvelope envelope : frames) {
            int opcode = envelope.getOpcode();
            byte[] payload = envelope.getPayload();
            if (opcode == 9) {
                if (payload.length != TERMINAL_PAYLOAD_BYTES) return null;
                // Filled only when the u16 at offset 6 equals 1. If a frame holds several terminal
                // envelopes, the last one sets the flag.
                terminalFilled = readU16(payload, 6) == 1;
                commands.add(new Command(envelope, 0, 0, null));
            } else if (opcode == 6
                || opcode == 7) {
                if (payload.length != SETTLEMENT_PAYLOAD_BYTES) return null;
                // Opcode 6 is a win and 7 a loss. Rank is read as u32 at 16, prices as signed
                // 64-bit at 20, 28 and 36, and the provider as u16 at 44.
                Settlement settlement = new Settlement(
                    opcode == 6,
                    readU32(payload, 16),
                    readI64(payload, 20),
                    readI64(payload, 28),
                    readI64(payload, 36),
                    readU16(payload, 44)
                );
                commands.add(new Command(envelope, readU32(payload, 8), 0, settlement));
            } else if (opcode == 2) {
                if (payload.length != COMMAND_PAYLOAD_BYTES) return null;
                commands.add(new Command(
                    envelope,
                    readU32(payload, 8),
                    readI64(payload, 16),
                    null
                ));
            } else if (opcode == 3
                || opcode == 8
                || opcode == 5) {
                if (payload.length != COMMAND_PAYLOAD_BYTES) return null;
                commands.add(new Command(envelope, readU32(payload, 8), readI64(payload, 16), null));
            } else return null;
        }
        return new DecodedBatch(commands, terminalFilled);
    }

    /**
     * The mask keeps the value unsigned, so bytes ff ff ff ff give 4294967295 rather than -1. Each
     * read wraps the array and uses an absolute offset.
     */
    private static long readU32(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
            .order(ByteOrder.LITTLE_ENDIAN).getInt(offset) & 0xffffffffL;
    }

    private static int readU16(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
            .order(ByteOrder.LITTLE_ENDIAN).getShort(offset) & 0xffff;
    }

    private static long readI64(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
            .order(ByteOrder.LITTLE_ENDIAN).getLong(offset);
    }

    /**
     * Builds phase:Type, plus :message when the trimmed message is not empty, and cuts the result
     * to 256 characters. For example, claim_failed with an IllegalStateException whose message is
     * "x " gives claim_failed:IllegalStateException:x.
     */
    public static String describeFailure(String phase, Throwable error) {
        if (error == null) return phase;
        String type = error.getClass().getSimpleName();
        String message = error.getMessage();
        String label = message == null || message.trim().isEmpty()
            ? phase + ":" + type
            : phase + ":" + type + ":" + message.trim();
        return label.length() <= 256 ? label : label.substring(0, 256);
    }

    /**
     * Two-way map between handle strings and candidates. Identity keys mean two distinct ads that
     * compare equal still get separate handles.
     */
    public static final class CandidateHandles {
        private static final int MAX_CANDIDATES = 1024;
        private static final int MAX_INGRESS_BYTES = 1056000;
        private static final int HEADER_BYTES = 32;

        private final long requestId;
        private final Map<String, DirichletAd> byHandle = new LinkedHashMap<>();
        private final IdentityHashMap<DirichletAd, String> byCandidate =
            new IdentityHashMap<>();
        /**
         * Both counters only grow, so handles never repeat within one request. The limit of 1024
         * counts every registration, including candidates already removed.
         */
        private int nextHandle;
        private int registered;

        public CandidateHandles(long requestId) {
            this.requestId = requestId;
        }

        public byte[] register(
            int sequenceNo,
            List<DirichletAd> ads,
            byte[] ingress
        ) {
            if (requestId == 0
                || sequenceNo <= 0
                || ads == null
                || ads.isEmpty()
                || registered + ads.size() > MAX_CANDIDATES) return null;
            // A null ingress is treated as empty, and the header then sets its trace flag to 0.
            byte[] trace = ingress == null ? new byte[0] : ingress;
            if (trace.length > MAX_INGRESS_BYTES) return null;
            List<String> handles = new ArrayList<>(ads.size());
            IdentityHashMap<DirichletAd, Boolean> seen =
                new IdentityHashMap<>();
            long handleBytes = 0;
            for (int i = 0; i < ads.size(); i++) {
                DirichletAd candidate = ads.get(i);
                // Each candidate must be non-null, not registered in an earlier batch, and not
                // repeated in this list.
                if (candidate == null
                    || byCandidate.containsKey(candidate)
                    || seen.put(candidate, Boolean.TRUE) != null) return null;
                // Request id 0x1a with a next index of 3 gives candidate-000000000000001a-0003.
                // That is 31 ASCII bytes, so each handle adds 35 bytes with its 4-byte prefix.
                String handle = String.format(
                    Locale.US,
                    "candidate-%016x-%04x",
                    requestId,
                    nextHandle + i
                );
                byte[] encoded = handle.getBytes(StandardCharsets.UTF_8);
                handles.add(handle);
                handleBytes += 4L + encoded.length;
            }
            // Two handles and a 100-byte trace give 32 + 70 + 100 = 202 bytes. The total must not
            // exceed the ingress limit.
            long total = HEADER_BYTES + handleBytes + trace.length;
            if (total > MAX_INGRESS_BYTES || total > Integer.MAX_VALUE) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocate((int) total)
                .order(ByteOrder.LITTLE_ENDIAN);
            // The 32-byte header holds a 4-byte magic, u16 version 1, u16 trace flag, i64 request
            // id, i32 sequence, u16 handle count, u16 zero, i32 handle bytes and i32 trace length.
            buffer.put((byte) 'D').put((byte) 'R').put((byte) 'C').put((byte) 'I');
            buffer.putShort((short) 1)
                .putShort((short) (trace.length == 0 ? 0 : 1))
                .putLong(requestId)
                .putInt(sequenceNo)
                .putShort((short) handles.size())
                .putShort((short) 0)
                .putInt((int) handleBytes)
                .putInt(trace.length);
            // The maps are written only here, after every check has passed, so a rejected batch
            // leaves no partial registration. Each entry is u16 length, u16 zero, then the handle
            // bytes.
            for (int i = 0; i < handles.size(); i++) {
                String handle = handles.get(i);
                byte[] encoded = handle.getBytes(StandardCharsets.UTF_8);
                buffer.putShort((short) encoded.length)
                    .putShort((short) 0)
                    .put(encoded);
                byHandle.put(handle, ads.get(i));
                byCandidate.put(ads.get(i), handle);
            }
            buffer.put(trace);
            nextHandle += handles.size();
            registered += handles.size();
            return buffer.array();
        }

        public DirichletAd get(String handle) {
            return handle == null ? null : byHandle.get(handle);
        }

        /**
         * Throws if the handle is null or no longer maps to this exact candidate, which aborts the
         * command batch.
         */
        public void remove(String handle, DirichletAd candidate) {
            if (handle == null || byHandle.get(handle) != candidate) {
                throw new IllegalStateException("candidate handle changed");
            }
            byHandle.remove(handle);
            byCandidate.remove(candidate);
        }

        /**
         * Reports the lifetime registration count and how many are still live. The maps are
         * cleared before destroying, and destroy errors are swallowed.
         */
        public CandidateSummary close() {
            CandidateSummary summary = new CandidateSummary(
                registered,
                byHandle.size()
            );
            List<DirichletAd> remaining = new ArrayList<>(byHandle.values());
            byHandle.clear();
            byCandidate.clear();
            for (DirichletAd candidate : remaining) {
                if (candidate == null) continue;
                try {
                    candidate.destroy();
                } catch (Throwable ignored) {
                }
            }
            return summary;
        }
    }

    public static final class CandidateSummary {
        final int registered;
        final int live;

        public CandidateSummary(int registered, int live) {
            this.registered = registered;
            this.live = live;
        }
    }

    /**
     * Skips nulls and swallows destroy errors, so one failing candidate doesn't stop the rest from
     * being destroyed.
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

    /**
     * Holds candidates that were staged for showing. take returns an unmodifiable copy and empties
     * the list, and close destroys whatever is still held.
     */
    public static final class TransferredCandidates {
        private final List<DirichletAd> values = new ArrayList<>();

        public void add(DirichletAd candidate) {
            if (candidate != null) values.add(candidate);
        }

        public List<DirichletAd> take() {
            List<DirichletAd> out =
                Collections.unmodifiableList(new ArrayList<>(values));
            values.clear();
            return out;
        }

        public void close() {
            destroyCandidates(values);
            values.clear();
        }
    }
}
