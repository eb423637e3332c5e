/*
 * Initializes the provider ad SDK and records the outcome in a shared static flag. initialize()
 * first sets the SDK's permission switches: location and storage follow the host config, while
 * device info, app update and running-app access are refused. It then builds the SDK config from
 * the media name and id and starts init(). The init listener updates the flag and forwards the
 * result to the host callback, and the loaders in this package refuse to load until the flag is
 * true.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.content.Context;
import android.util.Log;

import com.baidu.mobads.sdk.api.AdSettings;
import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BDDialogParams;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 百度的初始化类
 */
public class TapBDManagerHolder implements AdapterInitializer {

    /**
     * Read by the feed and reward loaders, which fail with code 9999 while it is false. It is
     * atomic so the listener thread and the loading threads see the same value, and a later fail()
     * sets it back to false.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    public static int dirichletAdapterVersionRule() {
        return 0;
    }

    public static String dirichletActualPartnerVersion() {
        return AdSettings.getSDKVersion();
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }

    public static String dirichletPinnedPartnerVersion() {
        return "";
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    public static int dirichletPartnerVersionRule() {
        return 0;
    }

    public TapBDManagerHolder() {
    }

    private static final String TAG = "DirichletAD";

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {

        // 百度地理位置权限
        MobadsPermissionSettings.setPermissionLocation(config.isCanUseCoarseWifiLocation());
        // 百度存储权限
        MobadsPermissionSettings.setPermissionStorage(config.isCanUseWriteExternal());
        // 不授予百度读取设备信息权限
        MobadsPermissionSettings.setPermissionDeviceInfo(false);
        // 不授予百度应用更新权限
        MobadsPermissionSettings.setPermissionAppUpdate(false);

        // 不授予百度运行中应用权限
        MobadsPermissionSettings.setPermissionRunningApp(false);


        BDAdConfig bdAdConfig = new BDAdConfig.Builder().setAppName(config.getMediaName())
                .setAppsid(config.getMediaId())
                .setDialogParams(
                        new BDDialogParams.Builder().setDlDialogType(0)

                                .setDlDialogAnimStyle(0)

                                .build()
                )
                .setDebug(config.isDebug()).setMtjSwitch(false).setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                    @Override
                    public void success() {
                        // The flag is set before the host callback runs, so a load started from
                        // inside onSuccess already passes the loaders' check.
                        initSuccess.set(true);
                        Log.d(TAG, "百度SDK初始化成功");
                        callback.onSuccess();
                    }

                    @Override
                    public void fail() {
                        initSuccess.set(false);
                        Log.e(TAG, "百度SDK初始化失败");
                        callback.onFailure(-1, "百度SDK初始化失败");
                    }
                }).build(context);
        // The outcome arrives later through the listener rather than as a return value, so the
        // host callback may run after initialize() has returned.
        bdAdConfig.init();
    }
}
