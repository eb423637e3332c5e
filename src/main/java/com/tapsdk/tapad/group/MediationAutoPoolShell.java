/*
 * Runs an automatic ad pool per ad space id and format, where a core module obtained from
 * DirichletRuntime makes each decision and the Java side only supplies facts and carries out the
 * commands it gets back. Every call builds a JSON input, passes it to
 * MediationPoolCoreBridge.transform with an operation code, then runs the returned load, deliver,
 * terminal, release and wake commands. Pool work runs on the runtime queue through runOnPoolQueue,
 * while view and listener work is posted to the main-thread handler. A caller's Delivery is bound
 * to the request token the core opens, and a shown ad is tracked by a Lease keyed by object handle
 * until the core acknowledges close or release. LifecycleRelay ticks every live session whenever
 * the app changes between foreground and background.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationPoolCoreBridge;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sessions map is a plain HashMap; every shown read and write of it happens inside a task run
 * by runOnPoolQueue, and the pool-queue code depends on that single-queue access.
 */
final class MediationAutoPoolShell {

    private static final String FORMAT_SPLASH = "splash";
    private static final String FORMAT_INTERSTITIAL = "interstitial";
    private static final String FORMAT_REWARD = "reward";
    private static final String FORMAT_BANNER = "banner";

    /**
     * Shared across all instances, so each shell gets its own scope id ("android-1", "android-2",
     * ...), which is sent as scope_id when a session is opened.
     */
    private static final AtomicLong NEXT_SCOPE = new AtomicLong();

    /**
     * Held weakly so the shell does not keep an Activity alive; once the context is collected,
     * hostReady reports false for every later input.
     */
    private final WeakReference<Context> context;
    private final DirichletAdNative loader;
    private final String scopeId = "android-" + NEXT_SCOPE.incrementAndGet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one live Session per space id and format; a session is replaced when the core
     * returns a different pool id or the module instance changes.
     */
    private final Map<Locator, Session> sessions = new HashMap<>();

    /**
     * Registration is weak, so a shell that is no longer referenced drops out of foreground and
     * background broadcasts by itself.
     */
    public MediationAutoPoolShell(Context context, DirichletAdNative loader) {
        this.context = new WeakReference<>(context);
        this.loader = loader;
        LifecycleRelay.register(this);
    }

    /**
     * Telemetry is reported on the caller's thread before queueing; the session is opened with
     * explicit_auto false and operation 4 is sent with no delivery, so no listener is ever called,
     * and a refused queue drops the preload without notice.
     */
    public void preloadReward(DirichletAdRequest request) {
        if (request == null) {
            return;
        }
        trackPreload(request, AdType.RewardedAd);
        runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, false);
            if (session == null) {
                return;
            }
            JSONObject input = baseInput(session);
            put(input, "load_request", loadRequestFacts(request));
            invoke(session, 4, input, null);
        });
    }

    /**
     * A null container is reported at once on the caller's thread, but a null request returns with
     * no callback at all.
     */
    public void showSplash(DirichletAdRequest request,
                    ViewGroup container,
                    DirichletAdNative.SplashAutoAdListener listener) {
        if (container == null) {
            ErrorCodeEnum error = ErrorCodeEnum.CONTAINER_NULL;
            fail(listener, error.getCode(), error.getDesc());
            return;
        }
        if (request == null) {
            return;
        }
        Delivery delivery = new SplashDelivery(container, listener);
        // A no-fill error reaches the listener on the main thread in two cases: the queue refuses
        // the task, or the core opens no session.
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_SPLASH, request, true);
            if (session == null) {
                postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
                return;
            }
            take(session, request, delivery);
        })) {
            postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
        }
    }

    /**
     * A null request or activity returns with no listener callback, unlike the null-container case
     * in showSplash.
     */
    public void showInterstitial(DirichletAdRequest request,
                          Activity activity,
                          DirichletAdNative.InterstitialAutoAdListener listener) {
        if (request == null || activity == null) {
            return;
        }
        Delivery delivery = new InterstitialDelivery(activity, listener);
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_INTERSTITIAL, request, true);
            if (session == null) {
                postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
                return;
            }
            take(session, request, delivery);
        })) {
            postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
        }
    }

    public void showReward(DirichletAdRequest request,
                    Activity activity,
                    DirichletAdNative.RewardVideoAutoAdListener listener) {
        if (request == null || activity == null) {
            return;
        }
        Delivery delivery = new RewardDelivery(activity, listener);
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, true);
            if (session == null) {
                postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
                return;
            }
            take(session, request, delivery);
        })) {
            postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
        }
    }

    /**
     * Banners do not go straight through take: the controller issues its own take calls and keeps
     * refreshing the same container.
     */
    public void showBanner(DirichletAdRequest request,
                    Context activity,
                    ViewGroup container,
                    DirichletAdNative.BannerAutoAdListener listener) {
        if (request == null || activity == null || container == null) {
            return;
        }
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_BANNER, request, true);
            if (session == null) {
                mainHandler.post(() -> fail(listener, DirichletAdNative.NO_FILL, "无填充"));
                return;
            }
            // The controller is built on the main thread because its constructor creates a
            // FrameLayout and start changes the host view hierarchy.
            mainHandler.post(() -> new BannerController(
                    session, request, activity, container, listener).start());
        })) {
            mainHandler.post(() -> fail(listener, DirichletAdNative.NO_FILL, "无填充"));
        }
    }

    /**
     * Lets every path report an error without checking the listener first; a null listener turns
     * the error into a no-op.
     */
    private static void fail(CommonListener listener, int code, String message) {
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /**
     * Sends operation 1 with the full request and host facts and gets back a pool id. For example,
     * a first call returning pool_id 7 creates Session 7; a later call returning 7 from the same
     * module instance reuses it; a call returning 8 retires Session 7, failing its pending
     * deliveries and destroying its ads, and then creates Session 8. A null return makes every
     * caller report no fill.
     */
    private Session session(String format, DirichletAdRequest request, boolean autoEnabled) {
        Locator locator = new Locator(request.spaceId, format);
        JSONObject input = new JSONObject();
        put(input, "platform", "android");
        put(input, "control_scope", "current");
        put(input, "space_id", String.valueOf(request.spaceId));
        put(input, "format", format);
        put(input, "scope_id", scopeId);
        put(input, "mode", "auto");
        put(input, "explicit_auto", autoEnabled);
        put(input, "loading_enabled", Boolean.FALSE);
        put(input, "provider_ready", hostReady());
        put(input, "foreground", LifecycleRelay.isForeground());
        put(input, "load_request", loadRequestFacts(request));
        put(input, "now_ms", nowMs());

        // If the lookup throws, module stays null and is still passed to transform; a failed
        // result then makes this method return null.
        WasmModule module = null;
        try {
            module = DirichletRuntime.getInstance().getModule("core");
        } catch (Throwable ignored) {
        }
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(module, 1, input);
        if (!result.isSuccess()) {
            return null;
        }
        long poolId = result.output.optLong("pool_id", 0L);
        // A missing or non-positive pool id counts as no session, so callers report no fill.
        if (poolId <= 0L) {
            return null;
        }
        Session current = sessions.get(locator);
        // The module is compared by identity, so a new module instance forces a new session even
        // when the pool id is the same.
        if (current != null && !current.destroyed.get() && current.poolId == poolId
                && current.module == module) {
            // Commands returned by the open are carried out for a reused session too, with no
            // delivery to bind.
            executeCommands(current, result.output.optJSONArray("commands"), null);
            return current;
        }
        // The old session is retired before the new one is stored, so its wake tasks are cancelled
        // and its pending deliveries fail with no fill.
        if (current != null) {
            retireSession(current);
        }
        Session created = new Session(locator, poolId, module);
        sessions.put(locator, created);
        executeCommands(created, result.output.optJSONArray("commands"), null);
        return created;
    }

    /**
     * Sends operation 5 with the validity facts of every cached object, so the core sees current
     * provider state when it picks one; the delivery is handed on so the core's request_opened
     * command can bind it. A null invoke result, from a destroyed session or a bridge failure, is
     * reported as no fill.
     */
    private void take(Session session, DirichletAdRequest request, Delivery delivery) {
        JSONObject input = baseInput(session);
        put(input, "objects", objectFacts(session));
        put(input, "load_request", loadRequestFacts(request));
        if (!invoke(session, 5, input, delivery)) {
            postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
        }
    }

    /**
     * Loader callbacks may arrive on any thread, so the result is moved onto the pool queue; if
     * the queue refuses it, no session will own the ad, so it is destroyed on the main thread.
     */
    private void enqueueLoadSuccess(Session session, long loadToken, Object providerObject) {
        if (runOnPoolQueue(() -> submitLoadSuccess(session, loadToken, providerObject))) {
            return;
        }
        mainHandler.post(() -> destroy(providerObject));
    }

    /**
     * A null ad is turned into a load failure with code -1. Otherwise the provider gets a handle
     * (an instance seen before keeps its old one), and its single fact is sent with status success
     * under operation 6.
     */
    private void submitLoadSuccess(Session session, long loadToken, Object providerObject) {
        if (providerObject == null) {
            submitLoadFailure(session, loadToken, -1, "null provider object");
            return;
        }
        ProviderSubmission submission = providerSubmission(session, providerObject);
        ObjectRecord record = submission.record;
        long handle = record.handle;
        JSONObject input = baseInput(session);
        put(input, "load_token", loadToken);
        put(input, "status", "success");
        JSONArray objects = new JSONArray();
        objects.put(record.fact());
        put(input, "objects", objects);
        if (!invoke(session, 6, input, null)) {
            ObjectRecord removed = null;
            // Only a record this call created is rolled back; a provider already in the table
            // keeps its record, because other pool state may still point to it.
            if (submission.inserted) {
                removed = session.objects.remove(handle);
            }
            if (removed != null) {
                ObjectRecord orphan = removed;
                mainHandler.post(() -> destroy(orphan.providerObject));
            }
        }
    }

    /**
     * Used for loader callbacks, so provider_error is true; failures this class creates itself go
     * through the four-argument overload and are marked false.
     */
    private void enqueueLoadFailure(
            Session session,
            long loadToken,
            int errorCode,
            String errorMessage,
            boolean providerError) {
        runOnPoolQueue(() -> submitLoadFailure(
                session, loadToken, errorCode, errorMessage, providerError));
    }

    private void submitLoadFailure(
            Session session, long loadToken, int errorCode, String errorMessage) {
        submitLoadFailure(session, loadToken, errorCode, errorMessage, false);
    }

    /**
     * Sends operation 6 with status failure and an empty object list; a null message is sent as an
     * empty string, and the invoke result is ignored.
     */
    private void submitLoadFailure(
            Session session,
            long loadToken,
            int errorCode,
            String errorMessage,
            boolean providerError) {
        JSONObject input = baseInput(session);
        put(input, "load_token", loadToken);
        put(input, "status", "failure");
        put(input, "error_code", errorCode);
        put(input, "error_message", errorMessage == null ? "" : errorMessage);
        put(input, "provider_error", providerError);
        put(input, "objects", new JSONArray());
        invoke(session, 6, input, null);
    }

    /**
     * True only when the bridge succeeded and its commands have already been carried out.
     */
    private boolean invoke(
            Session session, int operation, JSONObject input, Delivery delivery) {
        return invokeResult(session, operation, input, delivery) != null;
    }

    /**
     * A destroyed or null session returns null without calling the core. A failure status from
     * -9817 to -9811 inclusive retires the session; any other failure status (for example -9810)
     * returns null and leaves the session in place.
     */
    private MediationPoolCoreBridge.Result invokeResult(
            Session session, int operation, JSONObject input, Delivery delivery) {
        if (session == null || session.destroyed.get()) {
            return null;
        }
        // pool_id and now_ms are written again here, so every operation carries the clock at the
        // moment it is sent, not when its input was built.
        put(input, "pool_id", session.poolId);
        put(input, "now_ms", nowMs());
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(
                session.module, operation, input);
        if (!result.isSuccess()) {
            if (isRuntimeFailure(result.status)) {
                retireSession(session);
            }
            return null;
        }
        JSONObject state = result.output.optJSONObject("state");
        JSONArray commands = result.output.optJSONArray("commands");
        commandKinds(commands);
        if (state != null) {
            state.optInt("cached_count", -1);
            state.optInt("available_count", -1);
            state.optInt("pending_consumer_count", -1);
            state.optInt("warming_count", -1);
        }
        // Commands run before the result is returned, so leaseEvent checks its acknowledgement
        // only after any release or deliver it caused has already been done.
        executeCommands(session, commands, delivery);
        return result;
    }

    /**
     * Works in two passes. Example: for [request_opened 11, deliver 11 with handle 3], the first
     * pass stores the delivery under token 11, and the second pass finds it there and shows handle
     * 3. Binding first lets a deliver or terminal in the same batch find its delivery whatever its
     * position. Unknown kinds are skipped.
     */
    private void executeCommands(
            Session session, JSONArray commands, Delivery newestDelivery) {
        if (commands == null) {
            return;
        }
        // The caller's delivery is bound to the first opened request.
        Delivery remaining = newestDelivery;
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command != null && "request_opened".equals(command.optString("kind"))) {
                long requestToken = command.optLong("request_token", 0L);
                if (requestToken > 0L && remaining != null) {
                    session.pendingDeliveries.put(requestToken, remaining);
                    remaining = null;
                }
            }
        }
        // Only after all bindings are done are commands run, in the order the core gave them.
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null) {
                continue;
            }
            String kind = command.optString("kind", "");
            if ("load".equals(kind)) {
                executeLoad(session, command);
            } else if ("deliver".equals(kind)) {
                executeDelivery(session, command);
            } else if ("terminal".equals(kind)) {
                executeTerminal(session, command);
            } else if ("release".equals(kind)) {
                executeRelease(session, command);
            } else if ("wake".equals(kind)) {
                // A wake with no at_ms defaults to now, which gives a zero delay and an immediate
                // tick.
                executeWake(session, command.optLong("at_ms", nowMs()));
            }
        }
    }

    /**
     * Rebuilds the ad request from the load_request facts the core sends back, then calls the
     * loader for the session's format. The loader is called from the pool queue, and each listener
     * sends its result back onto the queue using the same load token.
     */
    private void executeLoad(Session session, JSONObject command) {
        long loadToken = command.optLong("load_token", 0L);
        DirichletAdRequest request = loadRequest(session, command.optJSONObject("load_request"));
        command.optLong("deadline_ms", 0L);
        // A missing or non-positive token, or facts whose space id does not match the session, are
        // reported as a failure straight away under that token, since this already runs on the
        // pool queue.
        if (loadToken <= 0L || request == null) {
            submitLoadFailure(session, loadToken, -1, "missing mechanical request");
            return;
        }
        if (FORMAT_REWARD.equals(session.locator.format)) {
            loader.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    enqueueLoadSuccess(session, loadToken, ad);
                }

                @Override
                public void onError(int code, String message) {
                    enqueueLoadFailure(session, loadToken, code, message, true);
                }
            });
        } else if (FORMAT_BANNER.equals(session.locator.format)) {
            loader.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
                @Override
                public void onBannerAdLoad(DirichletBannerAd ad) {
                    enqueueLoadSuccess(session, loadToken, ad);
                }

                @Override
                public void onError(int code, String message) {
                    enqueueLoadFailure(session, loadToken, code, message, true);
                }
            });
        } else if (FORMAT_INTERSTITIAL.equals(session.locator.format)) {
            loader.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                    enqueueLoadSuccess(session, loadToken, ad);
                }

                @Override
                public void onError(int code, String message) {
                    enqueueLoadFailure(session, loadToken, code, message, true);
                }
            });
        } else if (FORMAT_SPLASH.equals(session.locator.format)) {
            loader.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
                @Override
                public void onSplashAdLoad(DirichletSplashAd ad) {
                    enqueueLoadSuccess(session, loadToken, ad);
                }

                @Override
                public void onError(int code, String message) {
                    enqueueLoadFailure(session, loadToken, code, message, true);
                }
            });
        } else {
            submitLoadFailure(session, loadToken, -1, "unsupported ad format");
        }
    }

    /**
     * Hands the object at handle to the delivery bound to request_token. If either one is missing,
     * the core is told to evict, and a delivery that is still waiting gets error 200004. A
     * negative refresh_delay_ms is clamped, so -500 becomes 0.
     */
    private void executeDelivery(Session session, JSONObject command) {
        long requestToken = command.optLong("request_token", 0L);
        long handle = command.optLong("handle", 0L);
        long leaseId = command.optLong("lease_id", 0L);
        long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        Delivery delivery = session.pendingDeliveries.remove(requestToken);
        ObjectRecord record = session.objects.get(handle);
        if (delivery == null || record == null) {
            leaseEvent(session, handle, leaseId, "evict", false);
            if (delivery != null) {
                postDeliveryError(delivery, 200004, "广告已失效");
            }
            return;
        }
        Lease lease = new Lease(session, handle, leaseId, refreshDelayMs);
        // Storing the lease by handle replaces any earlier lease on that handle, which makes
        // callbacks tied to the older lease inactive.
        session.leases.put(handle, lease);
        trackAutoShow(session, record);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If a release, retirement or acknowledgement removed or replaced this lease
                // before the main thread ran the post, the show is skipped.
                if (session.leases.get(handle) != lease) {
                    return;
                }
                // Every shown show method throws IllegalStateException when its target is gone or
                // the ad has the wrong type; that is reported as show_failed with the ad's current
                // validity, and the caller gets error 200004.
                try {
                    delivery.show(record.providerObject, lease);
                } catch (Throwable error) {
                    enqueueLeaseEvent(
                            session, handle, leaseId, "show_failed", isValid(record.providerObject), null);
                    delivery.error(200004, "广告已失效");
                }
            }
        });
    }

    /**
     * Ends the request for request_token. A canceled outcome removes the delivery without any
     * callback. For other outcomes the error code defaults to no fill, and the fixed message is
     * used only when public_error_message is absent, so an empty message sent by the core stays
     * empty.
     */
    private void executeTerminal(Session session, JSONObject command) {
        long requestToken = command.optLong("request_token", 0L);
        Delivery delivery = session.pendingDeliveries.remove(requestToken);
        command.optString("outcome");
        command.optString("reason");
        if (delivery == null || "canceled".equals(command.optString("outcome"))) {
            return;
        }
        int errorCode = command.optInt("public_error_code", DirichletAdNative.NO_FILL);
        String errorMessage = command.has("public_error_message")
                ? command.optString("public_error_message", "")
                : "无填充";
        long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        // The refresh delay is passed on so a banner delivery can schedule its next request; other
        // deliveries ignore it through the default method.
        mainHandler.post(() -> delivery.error(errorCode, errorMessage, refreshDelayMs));
    }

    /**
     * The record and lease are removed before the null check, so a release for an unknown handle
     * still clears a stale lease and then does nothing else.
     */
    private void executeRelease(Session session, JSONObject command) {
        long handle = command.optLong("handle", 0L);
        String reason = command.optString("reason", "release");
        ObjectRecord record = session.objects.remove(handle);
        session.leases.remove(handle);
        if (record == null) {
            return;
        }
        // Only these two reasons report invalid-ad telemetry; every release destroys the provider
        // on the main thread.
        if ("provider_invalid".equals(reason) || "ttl_expired".equals(reason)) {
            trackInvalid(session, record);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                destroy(record.providerObject);
            }
        });
    }

    /**
     * At most one task is kept per target time. Example: now 10000 and at_ms 12500 give a delay of
     * 2500, which is added to uptimeMillis; an at_ms already in the past gives a delay of 0. The
     * delay is measured on the elapsedRealtime clock but scheduled from uptimeMillis, so only the
     * relative delay carries over.
     */
    private void executeWake(Session session, long wakeAtMs) {
        if (wakeAtMs <= 0L || session.destroyed.get()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The two-argument remove succeeds only while this exact task is still registered,
                // so a task cancelled by retireSession does nothing if it fires anyway.
                if (!session.wakeTasks.remove(wakeAtMs, this)) {
                    return;
                }
                tick(session, LifecycleRelay.isForeground());
            }
        };
        Runnable previous = session.wakeTasks.putIfAbsent(wakeAtMs, task);
        if (previous != null) {
            return;
        }
        long delayMs = Math.max(0L, wakeAtMs - nowMs());
        long scheduledAtMs = SystemClock.uptimeMillis() + delayMs;
        // A null from the scheduler means the task was not accepted, so the entry is removed and a
        // later wake for the same time can schedule again.
        if (SchedulerNativeBridge.scheduleWakeAt(scheduledAtMs, task) == null) {
            session.wakeTasks.remove(wakeAtMs, task);
        }
    }

    /**
     * The foreground flag is captured when the wake fires, and the tick itself runs later on the
     * pool queue.
     */
    private void tick(Session session, boolean foreground) {
        runOnPoolQueue(() -> tickOnPoolQueue(session, foreground));
    }

    /**
     * Operation 9 carries the foreground flag and fresh object facts, so the core can expire or
     * refill cached ads.
     */
    private void tickOnPoolQueue(Session session, boolean foreground) {
        if (session == null || session.destroyed.get()) {
            return;
        }
        JSONObject input = baseInput(session);
        put(input, "foreground", foreground);
        put(input, "objects", objectFacts(session));
        invoke(session, 9, input, null);
    }

    /**
     * Iterates over a copy because a tick can retire a session, which removes it from the map
     * during the loop.
     */
    private void tickAll(boolean foreground) {
        runOnPoolQueue(() -> {
            ArrayList<Session> snapshot = new ArrayList<>(sessions.values());
            for (Session session : snapshot) {
                tickOnPoolQueue(session, foreground);
            }
        });
    }

    /**
     * A lease counts as active only while it is the very instance stored under its handle; a lease
     * that was acknowledged, released or replaced fails this check.
     */
    private boolean isLeaseActive(Lease lease) {
        return lease != null && lease.session.leases.get(lease.handle) == lease;
    }

    /**
     * afterAck runs on the main thread only when the core returns a matching lease_ack, so
     * listener callbacks such as onAdShow and onAdClose wait for the core to accept the event.
     */
    private void enqueueLeaseEvent(
            Session session,
            long handle,
            long leaseId,
            String event,
            boolean providerValid,
            Runnable afterAck) {
        runOnPoolQueue(() -> {
            if (leaseEvent(session, handle, leaseId, event, providerValid) && afterAck != null) {
                mainHandler.post(afterAck);
            }
        });
    }

    /**
     * Sends operation 8 and looks for a lease_ack whose handle, lease id and event all match. It
     * returns false for a destroyed session, a bridge failure or no matching ack. For any event
     * other than shown, the acknowledged lease is removed only if it still has this lease id, and
     * the two-argument remove keeps a newer lease safe.
     */
    private boolean leaseEvent(
            Session session, long handle, long leaseId, String event, boolean providerValid) {
        JSONObject input = baseInput(session);
        put(input, "handle", handle);
        put(input, "lease_id", leaseId);
        put(input, "event", event);
        put(input, "provider_valid", providerValid);
        MediationPoolCoreBridge.Result result = invokeResult(session, 8, input, null);
        JSONArray commands = result == null ? null : result.output.optJSONArray("commands");
        if (commands == null) {
            return false;
        }
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command != null && "lease_ack".equals(command.optString("kind"))
                    && handle == command.optLong("handle")
                    && leaseId == command.optLong("lease_id")
                    && event.equals(command.optString("event"))) {
                if (!"shown".equals(event)) {
                    Lease lease = session.leases.get(handle);
                    if (lease != null && lease.session == session && lease.leaseId == leaseId) {
                        session.leases.remove(handle, lease);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Errors always reach the delivery on the main thread; a null delivery is ignored.
     */
    private void postDeliveryError(Delivery delivery, int errorCode, String errorMessage) {
        if (delivery == null) {
            return;
        }
        mainHandler.post(() -> delivery.error(errorCode, errorMessage));
    }

    /**
     * Runs the task inline when already on the runtime queue, so nested pool work keeps its order;
     * otherwise returns whether the runtime accepted the task, and callers treat false as a
     * refusal.
     */
    private boolean runOnPoolQueue(Runnable task) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (runtime.isOnRuntimeQueue()) {
            task.run();
            return true;
        }
        return runtime.runOnRuntimeQueue(task);
    }

    /**
     * The minimum input for every operation on an open session; invokeResult refreshes pool_id and
     * now_ms again before sending.
     */
    private JSONObject baseInput(Session session) {
        JSONObject input = new JSONObject();
        put(input, "pool_id", session.poolId);
        put(input, "now_ms", nowMs());
        put(input, "provider_ready", hostReady());
        return input;
    }

    /**
     * Each fact calls isValid at this moment, so the core sees validity as of this call; order
     * follows the map's iteration.
     */
    private JSONArray objectFacts(Session session) {
        JSONArray values = new JSONArray();
        for (ObjectRecord record : session.objects.values()) {
            values.put(record.fact());
        }
        return values;
    }

    /**
     * Matches providers by instance identity, scanning the list backwards so that removing cleared
     * references does not skip entries. Example: the first new ad gets handle 1 and the second
     * handle 2; if the first is submitted again it keeps handle 1 with inserted false. Handles
     * start at 1 and are never reused for a different instance.
     */
    private ProviderSubmission providerSubmission(Session session, Object providerObject) {
        for (int i = session.providerIdentities.size() - 1; i >= 0; i--) {
            ProviderIdentity identity = session.providerIdentities.get(i);
            Object registered = identity.providerObject.get();
            if (registered == null) {
                session.providerIdentities.remove(i);
            } else if (registered == providerObject) {
                ObjectRecord existing = session.objects.get(identity.handle);
                if (existing != null) {
                    return new ProviderSubmission(existing, false);
                }
                // A provider seen before but no longer in the object table gets a
                // fresh record under its original handle.
                existing = new ObjectRecord(
                        identity.handle, providerObject, providerKey(providerObject));
                session.objects.put(identity.handle, existing);
                return new ProviderSubmission(existing, false);
            }
        }
        long handle = session.nextHandle.incrementAndGet();
        ObjectRecord record = new ObjectRecord(handle, providerObject, providerKey(providerObject));
        session.providerIdentities.add(new ProviderIdentity(handle, providerObject));
        session.objects.put(handle, record);
        return new ProviderSubmission(record, true);
    }

    /**
     * The compare-and-set makes retirement happen once. The map entry is removed only if it still
     * points here, so a replacement session stays. Wakes are cancelled, operation 12 is sent, and
     * its commands run first, so a terminal command the core returns takes its delivery before the
     * remaining ones get no fill. Every remaining ad is then destroyed on the main thread.
     */
    private void retireSession(Session session) {
        if (session == null || !session.destroyed.compareAndSet(false, true)) {
            return;
        }
        if (sessions.get(session.locator) == session) {
            sessions.remove(session.locator);
        }
        for (Runnable task : session.wakeTasks.values()) {
            SchedulerNativeBridge.cancelWake(task);
        }
        session.wakeTasks.clear();
        JSONObject input = baseInput(session);
        put(input, "pool_id", session.poolId);
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(
                session.module, 12, input);
        if (result.isSuccess()) {
            executeCommands(session, result.output.optJSONArray("commands"), null);
        }
        List<Delivery> pending = new ArrayList<>(session.pendingDeliveries.values());
        session.pendingDeliveries.clear();
        for (Delivery delivery : pending) {
            postDeliveryError(delivery, DirichletAdNative.NO_FILL, "无填充");
        }
        // Iterates over a copy and destroys only what the remove actually returned, so each
        // provider is destroyed once even if a release ran at the same moment.
        for (ObjectRecord record : new ArrayList<>(session.objects.values())) {
            ObjectRecord removed = session.objects.remove(record.handle);
            session.leases.remove(record.handle);
            if (removed != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        destroy(removed.providerObject);
                    }
                });
            }
        }
        session.providerIdentities.clear();
    }

    /**
     * Returns null unless the facts carry a positive space id equal to the session's. Example: a
     * session for space 1001 receiving space_id 1002 gets null, and executeLoad reports a failure.
     * Missing sizes default to -1 and the slide interval to 30.
     */
    private static DirichletAdRequest loadRequest(Session session, JSONObject facts) {
        if (session == null || facts == null) {
            return null;
        }
        long spaceId = facts.optLong("space_id", 0L);
        return spaceId > 0L && spaceId == session.locator.spaceId
                ? new DirichletAdRequest.Builder()
                        .withSpaceId(spaceId)
                        .withQuery(facts.optString("query", ""))
                        .withUserId(facts.optString("reward_user_id", ""))
                        .withExtra1(facts.optString("reward_extra", ""))
                        .withRewardName(facts.optString("reward_name", ""))
                        .withRewardAmount(facts.optInt("reward_amount", 0))
                        .withExpressViewAcceptedSize(
                                facts.optInt("accepted_width", -1),
                                facts.optInt("accepted_height", -1))
                        .withExpressImageAcceptedSize(
                                facts.optInt("accepted_image_width", -1),
                                facts.optInt("accepted_image_height", -1))
                        .withMinaId(facts.optLong("mina_id", 0L))
                        .withSlideInternal(facts.optInt("slide_interval_seconds", 30))
                        .build()
                : null;
    }

    /**
     * A null request gives an empty object. The space id is not written here; session sends it
     * separately as space_id.
     */
    private static JSONObject loadRequestFacts(DirichletAdRequest request) {
        JSONObject facts = new JSONObject();
        if (request == null) {
            return facts;
        }
        put(facts, "query", request.query);
        put(facts, "reward_user_id", request.userId);
        put(facts, "reward_extra", request.extra1);
        put(facts, "reward_name", request.rewardName);
        put(facts, "reward_amount", request.rewardAmount);
        put(facts, "accepted_width", request.expressViewAcceptedWidth);
        put(facts, "accepted_height", request.expressViewAcceptedHeight);
        put(facts, "accepted_image_width", request.expressImageAcceptedWidth);
        put(facts, "accepted_image_height", request.expressImageAcceptedHeight);
        put(facts, "mina_id", request.minaId);
        put(facts, "slide_interval_seconds", request.slideInternal);
        return facts;
    }

    /**
     * A splash ad counts as valid whenever it has that type; null, unknown types and a thrown
     * check all count as invalid.
     */
    private static boolean isValid(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                return ((DirichletRewardVideoAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletBannerAd) {
                return ((DirichletBannerAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletInterstitialAd) {
                return ((DirichletInterstitialAd) providerObject).isValid();
            }
            return providerObject instanceof DirichletSplashAd;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Ignores unknown types and swallows exceptions, so releasing one ad cannot stop the release
     * of the rest; shown callers reach it on the main thread.
     */
    private static void destroy(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                ((DirichletRewardVideoAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletBannerAd) {
                ((DirichletBannerAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                ((DirichletInterstitialAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletSplashAd) {
                ((DirichletSplashAd) providerObject).destroy();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when the context is not an activity (ActivityUtil returns null) or the activity is
     * still alive; false when the context was collected or the check throws.
     */
    private boolean hostReady() {
        try {
            Context current = context.get();
            if (current == null) {
                return false;
            }
            Activity activity = ActivityUtil.getActivity(current);
            return activity == null || !ActivityUtil.isActivityNotAlive(activity);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * An inclusive band of seven status values; only these retire the session in invokeResult.
     */
    private static boolean isRuntimeFailure(int status) {
        return status <= -9811 && status >= -9817;
    }

    /**
     * Sends the AdType value as ad_space_type, while the other two reports send the format string.
     */
    private void trackPreload(DirichletAdRequest request, AdType type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ad_space_id", request.spaceId);
        params.put("ad_space_type", type);
        MediationTelemetryHost.report(4, params);
    }

    private void trackAutoShow(Session session, ObjectRecord record) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ad_space_id", session.locator.spaceId);
        params.put("ad_space_type", session.locator.format);
        params.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(1, params);
    }

    private void trackInvalid(Session session, ObjectRecord record) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ad_space_id", session.locator.spaceId);
        params.put("ad_space_type", session.locator.format);
        params.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(27, params);
    }

    /**
     * Reads track_id from the ad's extra info; an unknown type, missing info or missing key, or an
     * exception all give "".
     */
    private static String providerKey(Object providerObject) {
        try {
            Map<String, Object> info = null;
            if (providerObject instanceof DirichletRewardVideoAd) {
                info = ((DirichletRewardVideoAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletBannerAd) {
                info = ((DirichletBannerAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                info = ((DirichletInterstitialAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletSplashAd) {
                info = ((DirichletSplashAd) providerObject).getDirichletExtraInfo();
            }
            Object trackId = info == null ? null : info.get("track_id");
            return trackId == null ? "" : String.valueOf(trackId);
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * A monotonic clock that keeps counting through deep sleep; every time sent to the core, and
     * every at_ms it sends back, is on this clock.
     */
    private static long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Swallows JSON errors, so a value JSONObject rejects, such as a non-finite double, is
     * silently left out of the input.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a compact summary such as "[load,deliver,?]", where ? marks an entry that is not an
     * object or has no kind; null or empty gives "[]".
     */
    private static String commandKinds(JSONArray commands) {
        if (commands == null || commands.length() == 0) {
            return "[]";
        }
        StringBuilder kinds = new StringBuilder("[");
        for (int i = 0; i < commands.length(); i++) {
            if (i > 0) {
                kinds.append(',');
            }
            JSONObject command = commands.optJSONObject(i);
            kinds.append(command == null ? "?" : command.optString("kind", "?"));
        }
        return kinds.append(']').toString();
    }

    /**
     * show is called on the main thread and signals failure by throwing; the three-argument error
     * drops the refresh delay unless a delivery overrides it, as the banner delivery does.
     */
    public interface Delivery {
        void error(int code, String message);

        default void error(int code, String message, long refreshDelayMs) {
            error(code, message);
        }

        void show(Object providerObject, Lease lease);
    }

    /**
     * Shared between pool-queue tasks and main-thread callbacks (leases are read on the main
     * thread), which is why most of its tables are concurrent maps.
     */
    public static final class Session {
        final Locator locator;
        final long poolId;
        final WasmModule module;
        final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Starts at zero and is pre-incremented, so the first handle is 1.
         */
        final AtomicLong nextHandle = new AtomicLong();
        final ConcurrentMap<Long, ObjectRecord> objects = new ConcurrentHashMap<>();
        final ConcurrentMap<Long, Runnable> wakeTasks = new ConcurrentHashMap<>();
        // Weak references to submitted providers, so a provider delivered again keeps its handle.
        final List<ProviderIdentity> providerIdentities = new ArrayList<>();
        /**
         * Maps a request token to its caller's delivery until a deliver or terminal command, or
         * retirement, removes it.
         */
        final ConcurrentMap<Long, Delivery> pendingDeliveries = new ConcurrentHashMap<>();
        /**
         * Maps a handle to its current lease; identity comparisons against this map decide whether
         * a callback still counts.
         */
        final ConcurrentMap<Long, Lease> leases = new ConcurrentHashMap<>();

        public Session(Locator locator, long poolId, WasmModule module) {
            this.locator = locator;
            this.poolId = poolId;
            this.module = module;
        }
    }

    /**
     * Equality and hashing use space id and format; format must not be null, because both methods
     * call it directly.
     */
    public static final class Locator {
        final long spaceId;
        final String format;

        public Locator(long spaceId, String format) {
            this.spaceId = spaceId;
            this.format = format;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Locator)) {
                return false;
            }
            Locator locator = (Locator) other;
            return spaceId == locator.spaceId && format.equals(locator.format);
        }

        @Override
        public int hashCode() {
            int result = Long.valueOf(spaceId).hashCode();
            return result * 31 + format.hashCode();
        }
    }

    /**
     * The provider object and its tracking key are fixed; validity is not stored but checked each
     * time fact is called.
     */
    public static final class ObjectRecord {
        final long handle;
        final Object providerObject;
        final String providerKey;

        public ObjectRecord(long handle, Object providerObject, String providerKey) {
            this.handle = handle;
            this.providerObject = providerObject;
            this.providerKey = providerKey;
        }

        /**
         * The core receives the handle, the tracking key and live validity, never the provider
         * itself.
         */
        public JSONObject fact() {
            JSONObject object = new JSONObject();
            put(object, "handle", handle);
            put(object, "provider_key", providerKey);
            put(object, "valid", isValid(providerObject));
            return object;
        }
    }

    public static final class ProviderIdentity {
        final long handle;
        /**
         * Weak, so listing a provider here does not keep an otherwise unreferenced ad object
         * alive.
         */
        final WeakReference<Object> providerObject;

        public ProviderIdentity(long handle, Object providerObject) {
            this.handle = handle;
            this.providerObject = new WeakReference<>(providerObject);
        }
    }

    public static final class ProviderSubmission {
        final ObjectRecord record;
        /**
         * True only when providerSubmission gave out a new handle, which tells submitLoadSuccess
         * it may roll the record back.
         */
        final boolean inserted;

        public ProviderSubmission(ObjectRecord record, boolean inserted) {
            this.record = record;
            this.inserted = inserted;
        }
    }

    /**
     * Identifies one grant of the object at handle to one request; refreshDelayMs is used by the
     * banner controller after its shown event is acknowledged.
     */
    public static final class Lease {
        final Session session;
        final long handle;
        final long leaseId;
        final long refreshDelayMs;

        public Lease(Session session, long handle, long leaseId, long refreshDelayMs) {
            this.session = session;
            this.handle = handle;
            this.leaseId = leaseId;
            this.refreshDelayMs = refreshDelayMs;
        }
    }

    /**
     * A single process-wide instance, created when the class is first used, that passes app
     * foreground and background changes to every registered shell.
     */
    public static final class LifecycleRelay implements AndroidLifecycleHost.AppStateListener {

        private static final LifecycleRelay INSTANCE = new LifecycleRelay();

        private final CopyOnWriteArrayList<WeakReference<MediationAutoPoolShell>> shells =
                new CopyOnWriteArrayList<>();

        /**
         * If registering with the lifecycle host throws, no broadcasts ever arrive, and ticks come
         * only from wakes.
         */
        private LifecycleRelay() {
            try {
                AndroidLifecycleHost.getInstance().addAppStateListener(this);
            } catch (Throwable ignored) {
            }
        }

        public static void register(MediationAutoPoolShell shell) {
            INSTANCE.shells.add(new WeakReference<>(shell));
        }

        /**
         * Defaults to foreground when the host cannot be queried.
         */
        public static boolean isForeground() {
            try {
                return AndroidLifecycleHost.getInstance().isAppInForeground();
            } catch (Throwable error) {
                return true;
            }
        }

        @Override
        public void onAppForeground() {
            broadcast(true);
        }

        @Override
        public void onAppBackground() {
            broadcast(false);
        }

        /**
         * Cleared references are collected during the pass and removed afterwards; the
         * copy-on-write list lets that happen without disturbing the iteration.
         */
        private void broadcast(boolean foreground) {
            List<WeakReference<MediationAutoPoolShell>> stale = new ArrayList<>();
            for (WeakReference<MediationAutoPoolShell> reference : shells) {
                MediationAutoPoolShell shell = reference.get();
                if (shell == null) {
                    stale.add(reference);
                } else {
                    shell.tickAll(foreground);
                }
            }
            shells.removeAll(stale);
        }
    }

    /**
     * The container is held weakly; show throws if it was collected, which executeDelivery turns
     * into show_failed and an error. Clicks are forwarded only while the lease is active, while
     * show and close reach the app only after the core acknowledges them.
     */
    public final class SplashDelivery implements Delivery {

        private final WeakReference<ViewGroup> container;
        private final DirichletAdNative.SplashAutoAdListener listener;

        public SplashDelivery(ViewGroup container, DirichletAdNative.SplashAutoAdListener listener) {
            this.container = new WeakReference<>(container);
            this.listener = listener;
        }

        @Override
        public void error(int code, String message) {
            fail(listener, code, message);
        }

        @Override
        public void show(Object providerObject, Lease lease) {
            ViewGroup current = container.get();
            if (!(providerObject instanceof DirichletSplashAd) || current == null) {
                throw new IllegalStateException("splash provider unavailable");
            }
            DirichletSplashAd splashAd = (DirichletSplashAd) providerObject;
            splashAd.setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdClose() {
                    // Close is reported with provider_valid false, and onAdClose is called only
                    // after the core acknowledges it.
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                            "close", false, () -> {
                                if (listener != null) {
                                    listener.onAdClose();
                                }
                            });
                }

                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                            "shown", true, () -> {
                                if (listener != null) {
                                    listener.onAdShow();
                                }
                            });
                }
            });
            // Clears the container before the ad renders into it.
            current.removeAllViews();
            splashAd.show(current);
        }
    }

    /**
     * The activity is held weakly; show throws if it was collected or the ad is not an
     * interstitial.
     */
    public final class InterstitialDelivery implements Delivery {

        private final WeakReference<Activity> activity;
        private final DirichletAdNative.InterstitialAutoAdListener listener;

        public InterstitialDelivery(Activity activity, DirichletAdNative.InterstitialAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void error(int code, String message) {
            fail(listener, code, message);
        }

        /**
         * Show and close go through core acknowledgement before the listener hears of them, while
         * clicks are checked only against the lease's current state.
         */
        @Override
        public void show(Object providerObject, Lease lease) {
            Activity current = activity.get();
            if (!(providerObject instanceof DirichletInterstitialAd) || current == null) {
                throw new IllegalStateException("interstitial provider unavailable");
            }
            DirichletInterstitialAd interstitialAd = (DirichletInterstitialAd) providerObject;
            interstitialAd.setInteractionListener(
                    new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                        @Override
                        public void onAdClose() {
                            enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                                    "close", false, () -> {
                                        if (listener != null) {
                                            listener.onAdClose();
                                        }
                                    });
                        }

                        @Override
                        public void onAdShow() {
                            enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                                    "shown", true, () -> {
                                        if (listener != null) {
                                            listener.onAdShow();
                                        }
                                    });
                        }

                        @Override
                        public void onAdClick() {
                            if (isLeaseActive(lease) && listener != null) {
                                listener.onAdClick();
                            }
                        }
                    });
            interstitialAd.show(current);
        }
    }

    /**
     * Like the interstitial delivery, but also forwards reward verification, which is checked
     * against the lease like clicks are; a verification that arrives after the close was
     * acknowledged finds no active lease and is not forwarded.
     */
    public final class RewardDelivery implements Delivery {

        private final WeakReference<Activity> activity;
        private final DirichletAdNative.RewardVideoAutoAdListener listener;

        public RewardDelivery(Activity activity, DirichletAdNative.RewardVideoAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void error(int code, String message) {
            fail(listener, code, message);
        }

        @Override
        public void show(Object providerObject, Lease lease) {
            Activity current = activity.get();
            if (!(providerObject instanceof DirichletRewardVideoAd) || current == null) {
                throw new IllegalStateException("reward provider unavailable");
            }
            DirichletRewardVideoAd rewardAd = (DirichletRewardVideoAd) providerObject;
            rewardAd.setRewardAdInteractionListener(
                    new DirichletRewardVideoAd.RewardAdInteractionListener() {
                        @Override
                        public void onAdClose() {
                            enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                                    "close", false, () -> {
                                        if (listener != null) {
                                            listener.onAdClose();
                                        }
                                    });
                        }

                        @Override
                        public void onAdShow() {
                            enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId,
                                    "shown", true, () -> {
                                        if (listener != null) {
                                            listener.onAdShow();
                                        }
                                    });
                        }

                        @Override
                        public void onAdClick() {
                            if (isLeaseActive(lease) && listener != null) {
                                listener.onAdClick();
                            }
                        }

                        @Override
                        public void onRewardVerify(boolean verified,
                                                   int rewardAmount,
                                                   String rewardName,
                                                   int errorCode,
                                                   String errorMessage) {
                            if (isLeaseActive(lease) && listener != null) {
                                listener.onRewardVerify(
                                        verified, rewardAmount, rewardName, errorCode, errorMessage);
                            }
                        }
                    });
            rewardAd.showRewardVideoAd(current);
        }
    }

    /**
     * Keeps one owned FrameLayout inside the host container and fills it with one banner at a
     * time. After each acknowledged show it waits the lease's refresh delay and takes another
     * banner from the pool. Detaching the owned view from the window ends the controller for good.
     */
    public final class BannerController implements View.OnAttachStateChangeListener {

        private final Session session;
        private final DirichletAdRequest request;
        private final WeakReference<ViewGroup> hostContainer;
        private final DirichletAdNative.BannerAutoAdListener listener;
        private final AtomicBoolean released = new AtomicBoolean(false);
        private final FrameLayout ownedContainer;
        /**
         * Written only on the main thread; it is volatile so that reads in posted and
         * acknowledgement callbacks see the latest swap.
         */
        private volatile Lease currentLease;

        public BannerController(Session session,
                         DirichletAdRequest request,
                         Context activity,
                         ViewGroup container,
                         DirichletAdNative.BannerAutoAdListener listener) {
            this.session = session;
            this.request = request;
            hostContainer = new WeakReference<>(container);
            this.listener = listener;
            ownedContainer = new FrameLayout(activity);
        }

        /**
         * If the host was already collected, nothing happens and the listener gets no callback.
         * Otherwise the host's existing content is replaced by the owned container before the
         * first request.
         */
        public void start() {
            ViewGroup current = hostContainer.get();
            if (current == null) {
                return;
            }
            current.removeAllViews();
            current.addView(ownedContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ownedContainer.addOnAttachStateChangeListener(this);
            requestNext();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        /**
         * A detach from the window releases the controller, and attaching again does not restart
         * it.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            releaseController();
        }

        /**
         * Each request gets a new delivery whose show and error close over the same controller
         * state.
         */
        public void requestNext() {
            if (released.get()) {
                return;
            }
            Delivery delivery = new Delivery() {
                @Override
                public void error(int code, String message) {
                    error(code, message, 0L);
                }

                // Before any banner has been shown, errors go to the listener; after that they
                // only schedule a retry. Example: a terminal carrying refresh_delay_ms 30000 while
                // a banner is on screen requests again after 30 seconds, while a delay of 0 stops
                // refreshing.
                @Override
                public void error(int code, String message, long refreshDelayMs) {
                    if (currentLease == null) {
                        if (listener != null) {
                            listener.onError(code, message);
                        }
                        return;
                    }
                    scheduleNext(refreshDelayMs);
                }

                @Override
                public void show(Object providerObject, Lease lease) {
                    // The released check runs on the main thread, so a delivery that arrives after
                    // release throws and the lease is reported as show_failed.
                    if (!(providerObject instanceof DirichletBannerAd) || released.get()) {
                        throw new IllegalStateException("banner provider unavailable");
                    }
                    DirichletBannerAd bannerAd = (DirichletBannerAd) providerObject;
                    bannerAd.setBannerInteractionListener(
                            new DirichletBannerAd.BannerInteractionListener() {
                                @Override
                                public void onAdShow() {
                                    // Callbacks from a banner that has since been replaced are
                                    // ignored, both before and after acknowledgement.
                                    if (currentLease != lease) {
                                        return;
                                    }
                                    enqueueLeaseEvent(session, lease.handle, lease.leaseId,
                                            "shown", true, () -> {
                                                if (currentLease != lease) {
                                                    return;
                                                }
                                                if (listener != null) {
                                                    listener.onAdShow();
                                                }
                                                // The next refresh is timed from the acknowledged
                                                // show, using the delay the deliver command carried.
                                                scheduleNext(lease.refreshDelayMs);
                                            });
                                }

                                @Override
                                public void onAdClick() {
                                    if (currentLease == lease && isLeaseActive(lease)
                                            && listener != null) {
                                        listener.onAdClick();
                                    }
                                }

                                @Override
                                public void onAdClose() {
                                    if (currentLease != lease) {
                                        return;
                                    }
                                    enqueueLeaseEvent(session, lease.handle, lease.leaseId,
                                            "close", false, () -> {
                                                if (currentLease != lease) {
                                                    return;
                                                }
                                                // Clearing the lease first means releaseController
                                                // sends no second release for a lease the close has
                                                // already ended.
                                                currentLease = null;
                                                releaseController();
                                                if (listener != null) {
                                                    listener.onAdClose();
                                                }
                                            });
                                }
                            });
                    View view = bannerAd.getBannerView();
                    // A banner without a view gives its lease back and reports through this
                    // delivery's own error, so the result is a retry or onError depending on
                    // whether an earlier banner is showing.
                    if (view == null) {
                        enqueueLeaseEvent(session, lease.handle, lease.leaseId,
                                "release", false, null);
                        error(DirichletAdNative.NO_FILL, "banner view 为空");
                        return;
                    }

                    // The new view replaces the old one in the owned container, and the previous
                    // lease is released only after the swap.
                    Lease oldLease = currentLease;
                    currentLease = lease;
                    ownedContainer.removeAllViews();
                    ownedContainer.addView(view);

                    if (oldLease != null && oldLease != lease) {
                        enqueueLeaseEvent(
                                session, oldLease.handle, oldLease.leaseId, "release", false, null);
                    }
                }
            };
            // If the queue refuses the take, the error is handled right here on the calling
            // thread, which is the main thread for start and for scheduled refreshes.
            if (!runOnPoolQueue(() -> take(session, request, delivery))) {
                delivery.error(DirichletAdNative.NO_FILL, "无填充");
            }
        }

        /**
         * A non-positive delay or a released controller schedules nothing; a refresh already
         * posted still checks released again in requestNext.
         */
        private void scheduleNext(long delayMs) {
            if (released.get() || delayMs <= 0L) {
                return;
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestNext();
                }
            }, delayMs);
        }

        /**
         * The compare-and-set makes this run once. It gives back the current lease, if any, and
         * detaches the owned container from whatever parent holds it now.
         */
        public void releaseController() {
            if (!released.compareAndSet(false, true)) {
                return;
            }
            ownedContainer.removeOnAttachStateChangeListener(this);
            Lease lease = currentLease;
            currentLease = null;
            if (lease != null) {
                enqueueLeaseEvent(
                        session, lease.handle, lease.leaseId, "release", false, null);
            }
            ViewParent parent = ownedContainer.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(ownedContainer);
            }
        }
    }
}
