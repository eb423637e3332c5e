package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * The media's mediation settings, shipped as the asset dirichlet_mediation.json: the networks
 * with their app ids, and per space id and format the routes (network and placement id) in the
 * order they are tried.
 */
final class MediationSettings {
    static final String FILE = "dirichlet_mediation.json";
    /** The settings of the latest successful init. */
    static volatile MediationSettings current;

    final JSONArray networks;
    final JSONObject spaces;

    private MediationSettings(JSONArray networks, JSONObject spaces) {
        this.networks = networks;
        this.spaces = spaces;
    }

    /**
     * @throws IOException   when the file is missing or unreadable
     * @throws JSONException when it is not JSON of the expected form
     */
    static MediationSettings read(Context context) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(FILE)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        JSONArray networks = root.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            thirdPartyNetwork(network.getInt("network_type"));
            network.getString("app_id");
            network.getBoolean("sdk_version_no_limited");
        }
        JSONObject spaces = root.getJSONObject("spaces");
        for (Iterator<String> ids = spaces.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (parseSpaceId(id) <= 0L) throw new JSONException("invalid space id " + id);
            JSONObject formats = spaces.getJSONObject(id);
            for (Iterator<String> names = formats.keys(); names.hasNext(); ) {
                JSONArray routes = formats.getJSONArray(names.next());
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject route = routes.getJSONObject(i);
                    thirdPartyNetwork(route.getInt("network_type"));
                    route.getString("placement_id");
                }
            }
        }
        return new MediationSettings(networks, spaces);
    }

    private static void thirdPartyNetwork(int value) throws JSONException {
        AdNetworkType type = AdNetworkType.getAdNetworkForValue(value);
        if (type == AdNetworkType.AD_UNKOWN || type == AdNetworkType.AD_TAP) {
            throw new JSONException("unsupported network_type " + value);
        }
    }

    private static long parseSpaceId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @return the routes of the space for the format in file order, an empty array when none
     */
    JSONArray routes(long spaceId, String format) {
        JSONObject formats = spaces.optJSONObject(String.valueOf(spaceId));
        JSONArray routes = formats == null ? null : formats.optJSONArray(format);
        return routes == null ? new JSONArray() : routes;
    }
}
