/*
 * Initializes the CSJ SDK for the adapter layer and exposes static version and platform checks.
 * initialize first rejects a conflicting app id. It then turns the config's download-network
 * bitmap into CSJ network type values and builds a TTAdConfig whose custom controller answers
 * privacy queries from the AdapterInitConfig. Finally it calls TTAdSdk.init followed by
 * TTAdSdk.start. The start callback sets the shared initSuccess flag that the interstitial loader
 * checks, so loads only proceed after start succeeds.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterLocation;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapCSJManagerHolder implements AdapterInitializer {
    private static final String SUPPORTED_CSJ_VERSION = "7.8.1.5";
    private static final int MIN_SUPPORTED_SDK_INT = 24;
    /**
     * Static and package-visible so loaders can read it. It is written only by the start
     * callbacks: true on success and false on failure.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    /**
     * Returns the fixed CSJ version string this adapter declares, while
     * dirichletActualPartnerVersion asks the running SDK for its own version.
     */
    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_CSJ_VERSION;
    }

    public static String dirichletActualPartnerVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    /**
     * 页面大小为16k的环境下不使用穿山甲
     *
     * @return false 页面大小为16k，无法使用穿山甲
     */
    public static boolean dirichletPlatformSupported() {
        // sysconf gives the page size in bytes, and only exactly 16384 is rejected. A 4096-byte
        // page, for example, returns true.
        long pageSizeBytes = Os.sysconf(OsConstants._SC_PAGE_SIZE);
        return pageSizeBytes != 16_384;
    }

    @Override
    public void initialize(Context context,
                           AdapterInitConfig config,
                           AdapterInitCallback callback) {

        // 判断是否存在历史非Dirichlet聚合的穿山甲appId
        String preAppId = Utils.getAppId();
        // An empty or null stored id passes, and so does a non-empty id equal to
        // config.getMediaId(). Only a differing id fails, with code -1, before the SDK is touched.
        if (!TextUtils.isEmpty(preAppId)
                && !config.getMediaId().equals(preAppId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合穿山甲appId，请迁移");
            callback.onFailure(-1,
                    "有历史非Dirichlet聚合穿山甲appId，请迁移"
                            + ", 历史old app_id:" + preAppId);
            return;
        }

        // 将配置中的网络位图转换为穿山甲的网络类型取值
        List<Integer> directDownloadNetworkTypes = new ArrayList<>();
        // Each config bit maps to one CSJ network value in a fixed order: bit 1 to 1, bit 2 to 4,
        // bit 4 to 2, bit 8 to 3, bit 0x10 to 5 and bit 0x20 to 6. For example, bitmap 0b0101
        // gives [1, 2], and bits above 0x20 are ignored.
        int bitmap = config.getDirectDownloadNetworkType();
        if ((bitmap & 1) != 0) {
            directDownloadNetworkTypes.add(1);
        }
        if ((bitmap & 2) != 0) {
            directDownloadNetworkTypes.add(4);
        }
        if ((bitmap & 4) != 0) {
            directDownloadNetworkTypes.add(2);
        }
        if ((bitmap & 8) != 0) {
            directDownloadNetworkTypes.add(3);
        }
        if ((bitmap & 0x10) != 0) {
            directDownloadNetworkTypes.add(5);
        }
        if ((bitmap & 0x20) != 0) {
            directDownloadNetworkTypes.add(6);
        }

        // The array always has at least one slot. With no bits set, the copy loop does nothing and
        // the single slot is filled with 4, so the SDK never receives an empty array.
        int[] networkTypes = new int[directDownloadNetworkTypes.isEmpty()
                ? 1 : directDownloadNetworkTypes.size()];
        for (int i = 0; i < directDownloadNetworkTypes.size(); i++) {
            networkTypes[i] = directDownloadNetworkTypes.get(i);
        }
        if (directDownloadNetworkTypes.isEmpty()) {
            networkTypes[0] = 4;
        }

        // init only configures the SDK. Readiness is signalled later by the start callback, which
        // is why initSuccess is not set here.
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(config.getMediaId())
                .appName(config.getMediaName())
                .titleBarTheme(config.getTheme())
                .allowShowNotify(config.isAllowShowNotify())
                .debug(config.isDebug())
                .data(config.getData())
                .directDownloadNetworkType(networkTypes)
                .supportMultiProcess(config.isSupportMultiProcess())
                .customController(new TTCustomController() {
                    @Override
                    public boolean isCanUseWifiState() {
                        // The one coarse Wi-Fi/location setting gates Wi-Fi state, MAC address,
                        // location use and the location provider alike.
                        return config.isCanUseCoarseWifiLocation();
                    }

                    @Override
                    public String getMacAddress() {
                        return config.isCanUseCoarseWifiLocation() ? super.getMacAddress() : "";
                    }

                    @Override
                    public boolean alist() {
                        return config.isCanGetInstallList();
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return config.isCanUsePhoneState();
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return config.isCanUseCoarseWifiLocation();
                    }

                    @Override
                    public LocationProvider getTTLocation() {
                        // Returns null when location use is off or the config has no location.
                        // Otherwise it returns a provider that reads the config location's
                        // coordinates on each call.
                        if (!config.isCanUseCoarseWifiLocation()) return null;
                        AdapterLocation loc = config.getLocation();
                        if (loc == null) return null;
                        return new LocationProvider() {
                            @Override
                            public double getLatitude() {
                                return loc.getLatitude();
                            }

                            @Override
                            public double getLongitude() {
                                return loc.getLongitude();
                            }
                        };
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return config.isCanUseWriteExternal();
                    }

                    @Override
                    public String getDevOaid() {
                        return config.getOaid();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return config.isCanUseAndroidId();
                    }

                    @Override
                    public String getAndroidId() {
                        // The Android ID itself is always returned empty, even when
                        // isCanUseAndroidId allows its use.
                        return "";
                    }

                    @Override
                    public boolean isCanUsePermissionRecordAudio() {
                        return config.isCanUseRecordAudio();
                    }

                    @Override
                    public Map<String, Object> userPrivacyConfig() {
                        Map<String, Object> customValues = new HashMap<>();
                        // mcod is always "0", and motion_info is "1" only when sensor use is
                        // allowed.
                        customValues.put("mcod", "0");
                        customValues.put("motion_info",
                                config.isCanUseSensor() ? "1" : "0");
                        return customValues;
                    }

                    @Override
                    public IMediationPrivacyConfig getMediationPrivacyConfig() {
                        return new MediationPrivacyConfig() {
                            @Override
                            public List<String> getCustomDevImeis() {
                                // An empty or null IMEI becomes an empty list rather than a list
                                // holding an empty string.
                                String imei = config.getImei();
                                return TextUtils.isEmpty(imei)
                                        ? Collections.emptyList()
                                        : Collections.singletonList(imei);
                            }

                            @Override
                            public List<String> getCustomAppList() {
                                return Collections.emptyList();
                            }

                            @Override
                            public boolean isLimitPersonalAds() {
                                // Both flags come from one setting. With personalization on, limit
                                // is false and programmatic is true; with it off, the reverse
                                // holds.
                                return !config.isPersonalizedAdEnabled();
                            }

                            @Override
                            public boolean isProgrammaticRecommend() {
                                return config.isPersonalizedAdEnabled();
                            }
                        };
                    }

                    @Override
                    public String getDevImei() {
                        return config.getImei();
                    }
                })
                .build()
        );

        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                // The flag is set before the callback runs, so a load issued from inside onSuccess
                // already sees it as true.
                initSuccess.set(true);
                callback.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                initSuccess.set(false);
                callback.onFailure(code, msg);
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config,
                                     String mediationAppId,
                                     String mediationAppKey) {
        // Builds a fresh config that holds only config.getData() and pushes it to the running SDK.
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder().data(config.getData()).build());
    }
}
