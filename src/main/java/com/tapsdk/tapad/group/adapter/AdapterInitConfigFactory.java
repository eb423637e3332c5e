package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each network's init config from the media's config, the network's settings entry and
 * the publisher projection ({"data", "personalized_ad_enabled", …}).
 */
public final class AdapterInitConfigFactory {

    private AdapterInitConfigFactory() {
    }

    /**
     * The direct network runs under the media's own id, name and key.
     */
    public static AdapterInitConfig direct(DirichletAdConfig config, JSONObject publisher) {
        return media(config, publisher)
                .setMediaId(String.valueOf(config.mMediaId))
                .setMediaName(config.mMediaName)
                .setMediaKey(config.mMediaKey)
                .setRawPrivacyController(new TapAdCustomController() {
                })
                .build();
    }

    /**
     * A third-party network runs under its own app id (and app name, else the media's) from its
     * settings entry.
     *
     * @throws JSONException when the entry has no app_id
     */
    public static AdapterInitConfig fromCoreProjection(JSONObject command, DirichletAdConfig config, JSONObject publisher)
            throws JSONException {
        return media(config, publisher)
                .setMediaId(command.getString("app_id"))
                .setMediaName(command.optString("app_name", config.mMediaName))
                .setMediaKey(command.optString("app_key", ""))
                .build();
    }

    /**
     * The same config with the publisher projection's values replaced by the newer ones.
     */
    public static AdapterInitConfig withPublisher(AdapterInitConfig config, JSONObject publisher) {
        return config.toBuilder()
                .setData(publisher.optString("data", config.getData()))
                .setPersonalizedAdEnabled(publisher.optBoolean("personalized_ad_enabled", config.isPersonalizedAdEnabled()))
                .build();
    }

    /**
     * What every network shares: debug, shake, the media's data, personalized ads and the device
     * permissions the media's controller grants (all of them without a controller).
     */
    private static AdapterInitConfig.Builder media(DirichletAdConfig config, JSONObject publisher) {
        DirichletAdCustomController privacy = config.mCustomController != null
                ? config.mCustomController : new DirichletAdCustomController() {
                };
        return new AdapterInitConfig.Builder()
                .setDebug(config.mIsDebug)
                .setEnableShake(config.mShakeEnabled)
                .setData(publisher.optString("data", config.data))
                .setPersonalizedAdEnabled(publisher.optBoolean("personalized_ad_enabled", true))
                .setAllowShowNotify(true)
                .setCanUseCoarseWifiLocation(privacy.isCanUseLocation())
                .setCanUseWifiState(privacy.isCanUseWifiState())
                .setCanGetInstallList(privacy.alist())
                .setCanUsePhoneState(privacy.isCanUsePhoneState())
                .setCanUseWriteExternal(privacy.isCanUseWriteExternal())
                .setCanUseAndroidId(privacy.isCanUseAndroidId())
                .setCanUseSensor(privacy.isCanUseSensor());
    }
}
