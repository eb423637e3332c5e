package com.tapsdk.tapad.group;

import android.content.Context;
import android.text.TextUtils;

/**
 * 聚合 SDK 的入口：checks init arguments and creates the ad loaders.
 */
public final class DirichletAdManager {
    /** A bad init argument; the message names it. */
    public static final int INVALID_ARGUMENT = -9661;
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    private DirichletAdManager() {
    }

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    /**
     * A false result has already been reported to the listener (when there is one) as
     * onInitFail(INVALID_ARGUMENT, …).
     */
    public boolean checkArgs(Context context, DirichletAdConfig config, DirichletSdk.InitListener listener) {
        String problem = null;
        if (context == null) {
            problem = "context 不能为空";
        } else if (config == null) {
            problem = "DirichletAdConfig 不能为空";
        } else if (config.mMediaId <= 0L) {
            problem = "mediaId 必须为正数";
        } else if (TextUtils.isEmpty(config.mMediaName) || config.mMediaName.trim().isEmpty()) {
            problem = "mediaName 不能为空";
        } else if (TextUtils.isEmpty(config.mMediaKey) || config.mMediaKey.trim().isEmpty()) {
            problem = "mediaKey 不能为空";
        }
        if (problem == null) return true;
        if (listener != null) listener.onInitFail(INVALID_ARGUMENT, problem);
        return false;
    }

    /**
     * The context is the one loads run with; networks that show over an activity need an
     * Activity.
     */
    public DirichletAdNative createAdNative(Context context) {
        if (context == null) throw new IllegalArgumentException("context 不能为空");
        return new DirichletAdNative(context);
    }
}
