// Stand-in for the Baidu ad SDK's reward video: no network, no video. load answers on the main
// thread, loading for a non-blank placement id; showing a ready ad plays it through (show, play
// complete, reward, close), after which it is no longer ready.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RewardVideoAd {
    private final String placementId;
    private final RewardVideoAdListener listener;
    private final Map<String, Object> rewardInfo = new HashMap<>();
    private volatile boolean ready;

    public interface RewardVideoAdListener {
        void onAdFailed(String reason);

        void onAdLoaded();

        void onAdShow();

        void onAdClick();

        void onAdSkip(float playScale);

        void onAdClose(float playScale);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onRewardVerify(boolean verified, Map<String, Object> info);
    }

    public RewardVideoAd(Context context, String placementId, RewardVideoAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setShowDialogOnSkip(boolean show) {
    }

    public void setUserId(String userId) {
        rewardInfo.put("userId", userId);
    }

    public void setExtraInfo(String extraInfo) {
        rewardInfo.put("extraInfo", extraInfo);
    }

    public void load() {
        post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onAdFailed("placement id is empty");
                return;
            }
            ready = true;
            listener.onAdLoaded();
            listener.onVideoDownloadSuccess();
        });
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(() -> {
            listener.onAdShow();
            listener.playCompletion();
            listener.onRewardVerify(true, new HashMap<>(rewardInfo));
            listener.onAdClose(1f);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public String getAdDataForKey(String key) {
        return null;
    }

    public String getECPMLevel() {
        return "";
    }

    // Bidding results go to the network's servers, which the stand-in has not.
    public void biddingSuccess(LinkedHashMap<String, Object> info, Object listener) {
    }

    public void biddingFail(LinkedHashMap<String, Object> info, Object listener) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
