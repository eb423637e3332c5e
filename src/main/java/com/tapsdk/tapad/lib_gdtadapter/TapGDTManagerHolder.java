/*
 * Initializes the GDT SDK from the adapter init config and publishes the result in a static flag
 * that the loaders check before every load. initialize first rejects a stored app id that differs
 * from the configured media id, then applies multi-process, privacy, personalization, channel and
 * shake settings before starting the SDK. The start listener sets the flag and reports success or
 * failure. The static dirichlet methods return fixed values plus the SDK version found at runtime.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.SDKStatus;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapGDTManagerHolder implements AdapterInitializer {
    /**
     * Returned by the pinned-version method, while the actual-version method asks the running SDK,
     * so the two can differ.
     */
    private static final String SUPPORTED_GDT_VERSION = "4.701.1571";
    /**
     * Read by every loader in the package; only the start listener below writes it, true on
     * success and false on failure.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_GDT_VERSION;
    }

    public static String dirichletActualPartnerVersion() {
        return SDKStatus.getIntegrationSDKVersion();
    }

    public static int dirichletAdapterVersionRule() { return 1; }
    public static int dirichletPartnerVersionRule() {
        return 1;
    }
    public static int dirichletCapabilityMask() {
        return 63;
    }
    public static boolean dirichletPlatformSupported() { return true; }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        String oldAppId = Utils.getOldAppId();
        // Fails only when an old id exists and differs from the configured media id; an equal id
        // passes.
        if (!TextUtils.isEmpty(oldAppId) && !config.getMediaId().equals(oldAppId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合优量汇appId，请迁移");
            callback.onFailure(
                    -1,
                    "有历史非Dirichlet聚合优量汇appId，请迁移, 历史old app_id:" + oldAppId
            );
            return;
        }

        // Multi-process mode is only ever switched on here, never off.
        if (config.isSupportMultiProcess()) {
            MultiProcessFlag.setMultiProcess(true);
        }
        GlobalSetting.setAgreeReadDeviceId(config.isCanUsePhoneState());
        GlobalSetting.setAgreeReadAndroidId(config.isCanUseAndroidId());
        GlobalSetting.setEnableCollectAppInstallStatus(config.isCanGetInstallList());
        GlobalSetting.setAgreeReadPrivacyInfo(getPrivacyInfo(config));
        // Personalization enabled maps to state 0 and disabled to 1; updateGlobalSettings uses the
        // same mapping.
        GlobalSetting.setPersonalizedState(config.isPersonalizedAdEnabled() ? 0 : 1);

        Map<String, Boolean> convOptimizeInfo = new HashMap<>();
        convOptimizeInfo.put("soate", config.isSoate());
        convOptimizeInfo.put("hieib", false);
        GlobalSetting.setConvOptimizeInfo(convOptimizeInfo);
        // The channel is narrowed to int by the cast.
        GlobalSetting.setChannel((int)config.getChannel());

        Map<String, String> extraData = new HashMap<>();
        // Both keys are "1" only when sensor use is allowed and shake is enabled; either one false
        // gives "0" for both.
        extraData.put("sensor_ts", config.isCanUseSensor() && config.isEnableShake() ? "1" : "0");
        extraData.put("shakable", config.isCanUseSensor() && config.isEnableShake() ? "1" : "0");
        GlobalSetting.setExtraUserData(extraData);
        // Initialization without start must come before start, and all GlobalSetting calls above
        // come first so that start sees them.
        GDTAdSdk.initWithoutStart(context, config.getMediaId());

        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                initSuccess.set(true);
                callback.onSuccess();
            }

            @Override
            public void onStartFailed(Exception e) {
                initSuccess.set(false);
                Log.e("DirichletAD", "GDT SDK start failed", e);
                // The failure message is the full stack trace, or a fixed text when the exception
                // is null.
                String message = e == null ? "GDT SDK start failed without exception" : Log.getStackTraceString(e);
                callback.onFailure(9999, message);
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String appId, String oaid) {
        // Only the personalization state is reapplied; everything else keeps the values set during
        // initialize.
        GlobalSetting.setPersonalizedState(config.isPersonalizedAdEnabled() ? 0 : 1);
    }

    /**
     * cell_id is always false, and both address keys follow the single wifi-state permission.
     */
    private static Map<String, Boolean> getPrivacyInfo(AdapterInitConfig config) {
        Map<String, Boolean> privacyInfo = new HashMap<String, Boolean>();
        privacyInfo.put(
                "cell_id",
                false
        );
        privacyInfo.put(
                "device_id",
                config.isCanUsePhoneState()
        );
        privacyInfo.put(
                "android_id",
                config.isCanUseAndroidId()
        );
        privacyInfo.put(
                "mipaddr",
                config.isCanUseWifiState()
        );
        privacyInfo.put(
                "wipaddr",
                config.isCanUseWifiState()
        );
        return privacyInfo;
    }
}
