package com.tapsdk.tapad.internal.runtime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The runtime side of mediation: projects the publisher settings the adapters' configs are built
 * from, and hands out the deferred third-party networks once per registry epoch.
 */
public final class MediationRuntimeCoreBridge {
    public static final int OK = 0;
    /** No settings loaded: init has not read the settings file. */
    public static final int NO_SETTINGS = -9606;
    public static final int INVALID_INPUT = -9661;

    private static volatile String publisherData = "";
    private static long claimedEpoch;

    private MediationRuntimeCoreBridge() {
    }

    /**
     * Keeps data as the media's data and projects it with the settings put so far (also those
     * put before init).
     */
    public static Result projectPublisherSettings(String data) {
        publisherData = data == null ? "" : data;
        return projectCurrentPublisherSettings();
    }

    /**
     * The projection: {"data": …, "settings": {key: value}, "personalized_ad_enabled": bool}.
     * Personalized ads are on unless personal_ads_type is "0".
     */
    public static Result projectCurrentPublisherSettings() {
        Map<String, String> settings = PublisherSettingsBridge.snapshot();
        try {
            JSONObject projection = new JSONObject()
                    .put("data", publisherData)
                    .put("settings", new JSONObject(settings))
                    .put("personalized_ad_enabled", !"0".equals(settings.get("personal_ads_type")));
            return new Result(OK, projection);
        } catch (JSONException error) {
            return new Result(INVALID_INPUT, null);
        }
    }

    /**
     * The first claim of an epoch gets the settings' networks as adapter commands; every later
     * claim of that epoch gets claimed:false.
     */
    public static synchronized Result claimDeferredAdapters(long registryEpoch) {
        MediationSettings settings = MediationSettings.current;
        if (registryEpoch <= 0L) return new Result(INVALID_INPUT, null);
        if (settings == null) return new Result(NO_SETTINGS, null);
        try {
            JSONObject output = new JSONObject()
                    .put("initialize_direct", false)
                    .put("claimed", registryEpoch != claimedEpoch);
            JSONArray commands = new JSONArray();
            if (registryEpoch != claimedEpoch) {
                claimedEpoch = registryEpoch;
                for (int i = 0; i < settings.networks.length(); i++) {
                    commands.put(new JSONObject(settings.networks.getJSONObject(i).toString()));
                }
            }
            return new Result(OK, output.put("adapter_commands", commands));
        } catch (JSONException error) {
            return new Result(INVALID_INPUT, null);
        }
    }

    /**
     * Checks the detected facts of the deferred networks of an epoch; no plan reads them, since
     * the settings file names the networks.
     */
    public static Result updateDeferredAdapterFacts(long registryEpoch, JSONArray facts, JSONObject info) {
        if (registryEpoch <= 0L || facts == null || info == null) return new Result(INVALID_INPUT, null);
        return new Result(OK, new JSONObject());
    }

    public static final class Result {
        public final int status;
        /** Set whenever the call succeeded. */
        public final JSONObject output;

        Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        public boolean isSuccess() {
            return status == OK && output != null;
        }
    }
}
