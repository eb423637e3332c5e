package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The control side of mediation: reads the media's settings at init and plans each load from
 * them.
 */
public final class MediationControlBridge {
    /** The settings file is missing or broken. */
    public static final int SETTINGS_UNAVAILABLE = -9601;

    private MediationControlBridge() {
    }

    public interface Callback {
        void onReady(JSONObject output);

        void onError(int code, String message, Throwable error);
    }

    /**
     * Reads the settings file and answers with the deferred-start origin: the direct network now,
     * the settings' networks later through the deferred claim.
     */
    public static void initializeOrigin(Context context, long originEpoch, DirichletAdConfig config, Callback callback) {
        JSONObject output;
        try {
            MediationSettings.current = MediationSettings.read(context);
            output = new JSONObject()
                    .put("deferred_adapter_start_version", 1)
                    .put("initialize_direct", true)
                    .put("adapter_commands", new JSONArray());
        } catch (Exception error) {
            MediationSettings.current = null;
            callback.onError(SETTINGS_UNAVAILABLE, "聚合配置 " + MediationSettings.FILE + " 缺失或无效", error);
            return;
        }
        callback.onReady(output);
    }

    /**
     * The plan of one load: {"space_id", "format", "routes": [{"network_type", "placement_id"}]},
     * the space's routes for the format in settings order, kept only for networks that are
     * ready.
     */
    public static void prepareLoad(
            Context context,
            DirichletAdRequest request,
            AdType adType,
            long registryEpoch,
            int[] networkIds,
            Callback callback
    ) {
        MediationSettings settings = MediationSettings.current;
        if (settings == null) {
            callback.onError(-1, "sdk_not_initialized", null);
            return;
        }
        JSONObject plan;
        try {
            JSONArray routes = new JSONArray();
            JSONArray configured = settings.routes(request.spaceId, adType.getSettingsKey());
            for (int i = 0; i < configured.length(); i++) {
                JSONObject route = configured.getJSONObject(i);
                if (contains(networkIds, route.getInt("network_type"))) routes.put(route);
            }
            plan = new JSONObject()
                    .put("space_id", request.spaceId)
                    .put("format", adType.getSettingsKey())
                    .put("registry_epoch", registryEpoch)
                    .put("routes", routes);
        } catch (JSONException error) {
            callback.onError(-9606, "invalid load plan", error);
            return;
        }
        callback.onReady(plan);
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) return true;
        }
        return false;
    }

    /**
     * One registry fact per network, as the registry would judge it without a lifted version
     * limit.
     */
    public static JSONArray collectAdapterCapabilityFacts(Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        JSONArray facts = new JSONArray();
        for (AdNetworkCapabilityDetector.Capability capability : capabilities.values()) {
            facts.put(capability.toRegistryFact(false, DirichletSdk.getVersionName()));
        }
        return facts;
    }

    /**
     * The partner SDK version of each network, by network name.
     */
    public static JSONObject collectDeferredSdkInfo(Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        JSONObject info = new JSONObject();
        for (Map.Entry<AdNetworkType, AdNetworkCapabilityDetector.Capability> entry : capabilities.entrySet()) {
            try {
                info.put(entry.getKey().getName(), entry.getValue().getActualPartnerVersion());
            } catch (JSONException ignored) {
                // Names are non-null, so put cannot fail.
            }
        }
        return info;
    }
}
