/*
 * Starts mediation for the SDK and prepares ad loads against the adapters that are ready. `init`
 * sets up platform services, then starts an origin round through `MediationControlBridge`. The
 * round's ready output becomes adapter bindings that the core registry initializes, and the result
 * goes to the publisher's listener. `prepareLoad` checks the core registry is ready and current,
 * and starts deferred third-party adapters. It then forwards the load with the merged ready
 * network ids. Each origin round takes a new epoch from an atomic counter, and every callback or
 * queued task compares its epoch with the current origin and registry epochs, doing nothing once a
 * newer round has started.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationPlatformEffects;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AndroidUserAgent;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through `getInstance`; the mutable fields are volatile for
 * lock-free reads, while writes happen inside `synchronized` methods or blocks on this instance.
 */
public final class MediationCompositionRoot {
    /**
     * Control-output key; when it is absent the flag defaults to true, so mismatch toasts are
     * shown unless the control output turns them off.
     */
    private static final String SHOW_ADN_VERSION_MISMATCH_TOAST = "show_adn_version_mismatch_toast";
    /**
     * Origin epoch counter; it starts at 0 and is incremented before each round, so the first
     * round is 1 and 0 is never a live epoch.
     */
    private final AtomicLong originEpoch = new AtomicLong();
    /**
     * Core registry, created lazily and reused across rounds; its completion callback is the only
     * path that reports success or failure to the publisher's listener.
     */
    private volatile AdapterRegistryCoordinator adapterRegistryCoordinator;
    /**
     * Registry for deferred third-party adapters; its failures only emit diagnostics and never
     * reach the init listener.
     */
    private volatile AdapterRegistryCoordinator thirdPartyRegistryCoordinator;
    /**
     * Config of the round whose bindings reached the core registry; null while a round is pending
     * or after a failure, which makes deferred startup return early.
     */
    private volatile DirichletAdConfig originConfig;
    /**
     * Epoch handed to the core registry with its bindings; reset to 0 on failure so
     * `isCurrentAdapterRegistry` rejects every stale epoch.
     */
    private volatile long adapterRegistryEpoch;
    /**
     * Listener waiting on the core registry's outcome; taken and cleared on first completion so it
     * is notified at most once.
     */
    private volatile DirichletSdk.InitListener adapterRegistryInitListener;

    /**
     * Turns a control JSON into bindings, with the direct `AD_TAP` binding first when requested,
     * then one per adapter command in array order. A command is rejected when its network is
     * unknown, is `AD_TAP`, or has no detected capability. With `capabilities` null, as on the
     * origin path, any command throws, so that path succeeds only with an empty command list.
     * Missing required keys throw `JSONException`.
     */
    private List<AdapterRegistryCoordinator.Binding> buildBindings(
            JSONObject control,
            DirichletAdConfig config,
            JSONObject publisher,
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities
    ) throws JSONException {
        ArrayList<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>();
        boolean showAdnVersionMismatchToast = control.optBoolean(SHOW_ADN_VERSION_MISMATCH_TOAST, true);
        // `getBoolean` throws when the key is missing, so every control output must carry this
        // flag.
        if (control.getBoolean("initialize_direct")) {
            AdNetworkType adNetworkType = AdNetworkType.AD_TAP;
            // The direct binding never lifts the SDK version limit and detects its own capability,
            // because `AD_TAP` is never in the capabilities map.
            bindings.add(createBinding(
                    adNetworkType,
                    AdapterInitConfigFactory.direct(config, publisher),
                    false,
                    showAdnVersionMismatchToast,
                    AdNetworkCapabilityDetector.detect(adNetworkType)
            ));
        }
        // Each command must carry an int `network_type` and a boolean `sdk_version_no_limited`; a
        // missing value throws and aborts the whole list.
        JSONArray commands = control.getJSONArray("adapter_commands");
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.getJSONObject(index);
            AdNetworkType networkType = AdNetworkType.getAdNetworkForValue(command.getInt("network_type"));
            // Rejecting `AD_TAP` here stops a command from duplicating the direct binding added
            // above.
            if (
                    networkType == AdNetworkType.AD_UNKOWN
                            || networkType == AdNetworkType.AD_TAP
                            || capabilities == null
                            || capabilities.get(networkType) == null
            ) {
                throw new IllegalArgumentException("unsupported adapter network");
            }
            bindings.add(createBinding(
                    networkType,
                    AdapterInitConfigFactory.fromCoreProjection(command, config, publisher),
                    command.getBoolean("sdk_version_no_limited"),
                    showAdnVersionMismatchToast,
                    capabilities.get(networkType)
            ));
        }
        return bindings;
    }

    /**
     * Bundles a network, its init config, the manager holder class name for the network and a
     * registry fact built from the capability. The fact uses the version-limit flag and a fixed
     * version string.
     */
    private AdapterRegistryCoordinator.Binding createBinding(
            AdNetworkType networkType,
            AdapterInitConfig config,
            boolean sdkVersionNoLimited,
            boolean showAdnVersionMismatchToast,
            AdNetworkCapabilityDetector.Capability capability
    ) {
        return new AdapterRegistryCoordinator.Binding(
                networkType,
                config,
                AdNetworkCapabilityDetector.getManagerHolderClassName(networkType),
                capability.toRegistryFact(sdkVersionNoLimited, "5.3.0.4"),
                showAdnVersionMismatchToast
        );
    }

    /**
     * Reports a deferred or third-party failure as a diagnostics event carrying the epoch and
     * status, with zeros in the remaining fields; no listener is called.
     */
    private static void deferredFailure(long registryEpoch, int statusCode) {
        SdkDiagnostics.emit(SdkDiagnostics.Event.ADAPTER_INIT_FAILURE, registryEpoch, 0, 0L, 0L, statusCode);
    }

    /**
     * Double-checked lazy creation; the second read under the lock stops two threads from each
     * building a coordinator, and the volatile write lets unsynchronized readers see the finished
     * object.
     */
    private AdapterRegistryCoordinator ensureAdapterRegistry(Context context) {
        AdapterRegistryCoordinator current = adapterRegistryCoordinator;
        if (current != null) return current;
        synchronized (this) {
            current = adapterRegistryCoordinator;
            if (current == null) {
                current = new AdapterRegistryCoordinator(context, this::onAdapterRegistryComplete);
                adapterRegistryCoordinator = current;
            }
            return current;
        }
    }

    /**
     * Same lazy pattern as the core registry, but the callback only emits a failure for the
     * current registry epoch and ignores success.
     */
    private AdapterRegistryCoordinator ensureThirdPartyRegistry(Context context) {
        AdapterRegistryCoordinator current = thirdPartyRegistryCoordinator;
        if (current != null) return current;
        synchronized (this) {
            current = thirdPartyRegistryCoordinator;
            if (current == null) {
                current = new AdapterRegistryCoordinator(context, (epoch, success, code, message) -> {
                    if (isCurrentAdapterRegistry(epoch) && !success) {
                        deferredFailure(epoch, code);
                    }
                });
                thirdPartyRegistryCoordinator = current;
            }
            return current;
        }
    }

    /**
     * Aborts the round only if it is still current, so a late error from a superseded round cannot
     * cancel a newer one. It clears the shared state and cancels both registries before telling
     * the listener.
     */
    private synchronized void failInitialization(
            long originEpochValue,
            DirichletSdk.InitListener initListener,
            int errorCode,
            String errorMessage
    ) {
        if (!isCurrentOrigin(originEpochValue)) return;
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        AdapterRegistryCoordinator registry = adapterRegistryCoordinator;
        if (registry != null) registry.cancel();
        AdapterRegistryCoordinator thirdParty = thirdPartyRegistryCoordinator;
        if (thirdParty != null) thirdParty.cancel();
        if (initListener != null) {
            initListener.onInitFail(
                    errorCode,
                    TextUtils.isEmpty(errorMessage) ? "共享 Rust mediation control 不可用" : errorMessage
            );
        }
    }

    public static MediationCompositionRoot getInstance() {
        return Holder.INSTANCE;
    }

    private MediationCompositionRoot() {
    }

    /**
     * Runs under the same lock as `onAdapterRegistryComplete`, so a completion arriving on another
     * thread waits until the epoch and listener are set. Bindings are sorted by network value
     * before `replace`; for example values 3 and 1 are passed as 1 then 3.
     */
    private synchronized void initializeAdapterRegistry(
            long originEpochValue,
            Context applicationContext,
            DirichletAdConfig config,
            List<AdapterRegistryCoordinator.Binding> bindings,
            DirichletSdk.InitListener listener
    ) {
        if (!isCurrentOrigin(originEpochValue)) return;
        originConfig = config;
        ArrayList<AdapterRegistryCoordinator.Binding> orderedBindings = new ArrayList<>(bindings);
        Collections.sort(orderedBindings, new Comparator<AdapterRegistryCoordinator.Binding>() {
            @Override
            public int compare(AdapterRegistryCoordinator.Binding first, AdapterRegistryCoordinator.Binding second) {
                return Integer.compare(first.networkType.getValue(), second.networkType.getValue());
            }
        });
        adapterRegistryInitListener = listener;
        // Set before `replace` so a completion fired synchronously inside `replace` already passes
        // `isCurrentAdapterRegistry`.
        adapterRegistryEpoch = originEpochValue;
        ensureAdapterRegistry(applicationContext).replace(originEpochValue, orderedBindings);
    }

    /**
     * Incrementing the epoch first makes every callback or queued task of the previous round
     * stale. State is cleared and both registries cancelled before the control bridge starts the
     * new round.
     */
    private void initializeOrigin(Context context, DirichletAdConfig config, DirichletSdk.InitListener listener) {
        final long originEpochValue = originEpoch.incrementAndGet();
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        ensureAdapterRegistry(context).cancel();
        ensureThirdPartyRegistry(context).cancel();
        MediationControlBridge.initializeOrigin(context, originEpochValue, config, new MediationControlBridge.Callback() {
            @Override
            public void onReady(JSONObject output) {
                if (!isCurrentOrigin(originEpochValue)) return;
                // Only control outputs that support deferred adapter start are accepted; any other
                // output fails the round with -9606 through `onError`, which reaches
                // `failInitialization`.
                if (!supportsDeferredInitialization(output)) {
                    onError(-9606, "deferred initialization requires matching Core", null);
                    return;
                }
                MediationTelemetryHost.onOriginReady();
                List<AdapterRegistryCoordinator.Binding> bindings;
                try {
                    MediationRuntimeCoreBridge.Result projection =
                            MediationRuntimeCoreBridge.projectPublisherSettings(config.data);
                    if (!projection.isSuccess()) {
                        throw new IllegalStateException("shared Rust publisher settings projection unavailable");
                    }
                    // Capabilities are passed as null on purpose; third-party commands are
                    // expected only in the deferred claim, where capabilities have been detected.
                    bindings = buildBindings(output, config, projection.output, null);
                } catch (Exception error) {
                    onError(-9606, "invalid adapter init command", error);
                    return;
                }
                initializeAdapterRegistry(originEpochValue, context, config, bindings, listener);
            }

            @Override
            public void onError(int code, String message, Throwable error) {
                failInitialization(originEpochValue, listener, code, message);
            }
        });
    }

    /**
     * A registry epoch is valid only while it is positive, matches the epoch given to the core
     * registry, and is still the current origin.
     */
    private boolean isCurrentAdapterRegistry(long epoch) {
        return epoch > 0L && adapterRegistryEpoch == epoch && isCurrentOrigin(epoch);
    }

    private boolean isCurrentOrigin(long originEpochValue) {
        return originEpochValue > 0L && originEpoch.get() == originEpochValue;
    }

    /**
     * Ignores results from any registry epoch other than the current one. A failure resets the
     * epoch to 0, so later `prepareLoad` calls report `sdk_not_initialized` and deferred tasks
     * stop. A success keeps the epoch live.
     */
    private synchronized void onAdapterRegistryComplete(long epoch, boolean success, int errorCode, String errorMessage) {
        if (!isCurrentAdapterRegistry(epoch)) return;
        DirichletSdk.InitListener listener = adapterRegistryInitListener;
        adapterRegistryInitListener = null;
        if (!success) adapterRegistryEpoch = 0L;
        if (listener == null) return;
        if (success) {
            listener.onInitSuccess();
        } else {
            listener.onInitFail(errorCode, errorMessage);
        }
    }

    // Claims deferred adapters on the runtime queue, detects their capabilities on an IO thread,
    // then registers the resulting bindings back on the runtime queue.
    private void startDeferredAdapters(Context context, long registryEpoch) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when `getApplicationContext` returns null.
        final Context appContext = applicationContext == null ? context : applicationContext;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // A rejected runtime-queue post is reported as -9502.
        if (!runtime.runOnRuntimeQueue(() -> {
            if (!isCurrentAdapterRegistry(registryEpoch)) return;
            // Config is read once on the queue and captured, so later steps use the same config
            // even if a reset clears the field.
            DirichletAdConfig config = originConfig;
            if (config == null) return;
            MediationRuntimeCoreBridge.Result claim =
                    MediationRuntimeCoreBridge.claimDeferredAdapters(registryEpoch);
            if (!claim.isSuccess()) {
                deferredFailure(registryEpoch, claim.status);
                return;
            }
            // IO work is scheduled only when the claim says `claimed`; otherwise nothing more
            // happens on this call. A rejected IO submission is reported as -9505.
            if (
                    claim.output.optBoolean("claimed", false)
                            && !AsyncExecutor.tryExecuteIO(() -> {
                                if (!isCurrentAdapterRegistry(registryEpoch)) return;
                                Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities =
                                        new EnumMap<AdNetworkType, AdNetworkCapabilityDetector.Capability>(AdNetworkType.class);
                                try {
                                    JSONArray commands = claim.output.getJSONArray("adapter_commands");
                                    for (int index = 0; index < commands.length(); index++) {
                                        // The epoch is checked again per command, so a re-init
                                        // during slow capability detection stops the loop early
                                        // without reporting a failure.
                                        if (!isCurrentAdapterRegistry(registryEpoch)) return;
                                        AdNetworkType networkType = AdNetworkType.getAdNetworkForValue(
                                                commands.getJSONObject(index).getInt("network_type")
                                        );
                                        if (
                                                networkType == AdNetworkType.AD_UNKOWN
                                                        || networkType == AdNetworkType.AD_TAP
                                        ) {
                                            throw new IllegalArgumentException("invalid deferred network");
                                        }
                                        // Capability detection runs off the runtime queue; its
                                        // results are collected in an `EnumMap` that is handed to
                                        // the later steps.
                                        capabilities.put(networkType, AdNetworkCapabilityDetector.detect(networkType));
                                    }
                                } catch (Throwable error) {
                                    deferredFailure(registryEpoch, -9606);
                                    return;
                                }
                                // Control returns to the runtime queue for the Core calls and
                                // registration; a rejected post is again reported as -9502.
                                if (!runtime.runOnRuntimeQueue(() -> {
                                    if (!isCurrentAdapterRegistry(registryEpoch)) return;
                                    try {
                                        MediationRuntimeCoreBridge.Result updated =
                                                MediationRuntimeCoreBridge.updateDeferredAdapterFacts(
                                                        registryEpoch,
                                                        MediationControlBridge.collectAdapterCapabilityFacts(capabilities),
                                                        MediationControlBridge.collectDeferredSdkInfo(capabilities)
                                                );
                                        // Projection is requested even when the update failed, but
                                        // the update status is checked first, so its failure code
                                        // takes precedence.
                                        MediationRuntimeCoreBridge.Result projection =
                                                MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
                                        if (!updated.isSuccess()) {
                                            deferredFailure(registryEpoch, updated.status);
                                            return;
                                        }
                                        if (!projection.isSuccess()) {
                                            deferredFailure(registryEpoch, projection.status);
                                            return;
                                        }
                                        // Reuses the claim output, so `initialize_direct` in it
                                        // would add a direct binding too; every command network
                                        // now has a detected capability.
                                        List<AdapterRegistryCoordinator.Binding> bindings =
                                                buildBindings(claim.output, config, projection.output, capabilities);
                                        // The final check and `replace` share the lock used by
                                        // `failInitialization` and the synchronized `init`, so a
                                        // reset cannot run between them.
                                        synchronized (this) {
                                            if (!isCurrentAdapterRegistry(registryEpoch)) return;
                                            ensureThirdPartyRegistry(appContext).replace(registryEpoch, bindings);
                                        }
                                    } catch (Throwable error) {
                                        deferredFailure(registryEpoch, -9606);
                                    }
                                })) deferredFailure(registryEpoch, -9502);
                            })) {
                deferredFailure(registryEpoch, -9505);
            }
        })) {
            deferredFailure(registryEpoch, -9502);
        }
    }

    /**
     * True only for version 1 of deferred start with direct initialization and an empty command
     * list; for example
     * `{"deferred_adapter_start_version":1,"initialize_direct":true,"adapter_commands":[]}`
     * passes, while one command makes it false.
     */
    public static boolean supportsDeferredInitialization(JSONObject output) {
        return output != null
                && output.optInt("deferred_adapter_start_version", 0) == 1
                && output.optBoolean("initialize_direct", false)
                && output.optJSONArray("adapter_commands") != null
                && output.optJSONArray("adapter_commands").length() == 0;
    }

    /**
     * Global services are set up before `initializeOrigin`, so later steps can rely on them; being
     * synchronized, overlapping `init` calls run one after another.
     */
    public synchronized void init(Context context, DirichletAdConfig dirichletAdConfig, final DirichletSdk.InitListener listener) {
        // 设置SDK 全局模式
        if (dirichletAdConfig.mIsDebug) {
            TapADLogger.setIsDebug(true);
        }
        // 初始化SP
        SafeSP.initialize(context);
        // 初始化 AndroidUserAgent
        AndroidUserAgent.initialize(context);
        MediationTelemetryHost.initialize(context, dirichletAdConfig.mMediaId);
        AndroidLifecycleHost.getInstance().init(context);
        MediationPlatformEffects.bind();
        initializeOrigin(context, dirichletAdConfig, listener);
    }

    /**
     * Loads are prepared only against the current core registry. A null callback makes the call a
     * silent no-op; bad input reports `INVALID_INPUT`.
     */
    public void prepareLoad(
            Context context,
            DirichletAdRequest request,
            AdType adType,
            final MediationControlBridge.Callback callback
    ) {
        if (callback == null) return;
        if (context == null || request == null || request.spaceId <= 0L || adType == null) {
            callback.onError(MediationRuntimeCoreBridge.INVALID_INPUT, "invalid_input", null);
            return;
        }
        AdapterRegistryCoordinator registry = adapterRegistryCoordinator;
        AdapterRegistryCoordinator.ReadyAdapters coreReady =
                registry == null ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY : registry.readyAdapters();
        // An empty core set, or a ready set from a superseded epoch, means initialization has not
        // finished for the current round.
        if (coreReady.isEmpty() || !isCurrentAdapterRegistry(coreReady.registryEpoch)) {
            callback.onError(-1, "sdk_not_initialized", null);
            return;
        }
        AdapterRegistryCoordinator deferredRegistry = thirdPartyRegistryCoordinator;
        AdapterRegistryCoordinator.ReadyAdapters deferredReady =
                deferredRegistry == null ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY : deferredRegistry.readyAdapters();
        final AdapterRegistryCoordinator.ReadyAdapters readyAdapters =
                AdapterRegistryCoordinator.ReadyAdapters.merge(coreReady, deferredReady);
        startDeferredAdapters(context, readyAdapters.registryEpoch);
        MediationControlBridge.prepareLoad(
                context,
                request,
                adType,
                readyAdapters.registryEpoch,
                readyAdapters.networkIds,
                callback
        );
    }

    /**
     * Changes are ignored when `PublisherSettingsBridge.put` returns false. Otherwise settings are
     * re-projected and pushed to whichever registries exist, running inline when already on the
     * runtime queue so the order of updates is kept; a rejected post is not reported.
     */
    public void putMediaGlobalSettings(final String key, final String value) {
        if (!PublisherSettingsBridge.put(key, value)) return;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable update = () -> {
            MediationRuntimeCoreBridge.Result projection =
                    MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
            // A failed projection drops the update for both registries.
            if (!projection.isSuccess()) return;
            AdapterRegistryCoordinator coreRegistry = adapterRegistryCoordinator;
            if (coreRegistry != null) {
                coreRegistry.updatePublisherSettings(projection.output, key, value);
            }
            AdapterRegistryCoordinator deferredRegistry = thirdPartyRegistryCoordinator;
            if (deferredRegistry != null) {
                deferredRegistry.updatePublisherSettings(projection.output, key, value);
            }
        };
        if (runtime.isOnRuntimeQueue()) update.run();
        else runtime.runOnRuntimeQueue(update);
    }

    /**
     * Holder idiom: the instance is created when `getInstance` first loads this class, without
     * explicit locking.
     */
    public static final class Holder {
        private static final MediationCompositionRoot INSTANCE = new MediationCompositionRoot();

        private Holder() {
        }
    }
}
