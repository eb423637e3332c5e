// Stand-in for the GDT ad SDK's reward video: no network, no video. loadAD answers on the main
// thread, loading for a non-blank placement id; showing a valid ad plays it through (show,
// exposure, video complete, reward, close), after which it is no longer valid.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public final class RewardVideoAD {
    public static final int CODE_PLACEMENT_ID_EMPTY = 4001;
    private static final long LIFETIME_MS = 30 * 60 * 1000L;

    private final String placementId;
    private final RewardVideoADListener listener;
    private final Map<String, Object> extraInfo = new HashMap<>();
    private ServerSideVerificationOptions options;
    private volatile long expireTimestamp;
    private volatile boolean shown;

    public RewardVideoAD(Context context, String placementId, RewardVideoADListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAD() {
        post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onError(new AdError(CODE_PLACEMENT_ID_EMPTY, "placement id is empty"));
                return;
            }
            expireTimestamp = System.currentTimeMillis() + LIFETIME_MS;
            shown = false;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD(Activity activity) {
        if (activity == null || !isValid()) {
            return;
        }
        shown = true;
        post(() -> {
            Map<String, Object> reward = new HashMap<>();
            if (options != null) {
                reward.put("userId", options.userId);
                reward.put("customData", options.customData);
            }
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            listener.onReward(reward);
            listener.onADClose();
        });
    }

    public boolean isValid() {
        return !shown && expireTimestamp > System.currentTimeMillis();
    }

    public int getECPM() {
        return 0;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    // Bidding results go to the network's servers, which the stand-in has not.
    public void sendWinNotification(Map<String, Object> info) {
    }

    public void sendLossNotification(Map<String, Object> info) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
