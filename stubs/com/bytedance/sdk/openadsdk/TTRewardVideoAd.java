// Stand-in for the CSJ ad SDK's reward video: no video. Showing a ready ad plays it through on the
// main thread (show, video complete, reward for the slot's amount and name, close); a closed or
// destroyed ad is no longer ready and has expired.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class TTRewardVideoAd {
    private static final long LIFETIME_MS = 30 * 60 * 1000L;

    private final AdSlot slot;
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    private final MediationManager mediationManager = new MediationManager();
    private volatile long expirationTimestamp = System.currentTimeMillis() + LIFETIME_MS;
    private volatile boolean shown;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener downloadListener) {
    }

    public void showRewardVideoAd(Activity activity) {
        if (activity == null || !isReady()) {
            return;
        }
        shown = true;
        RewardAdInteractionListener current = listener;
        TTAdSdk.post(() -> {
            if (current != null) {
                Bundle reward = new Bundle();
                reward.putInt("reward_extra_key_reward_amount", slot.rewardAmount);
                reward.putString("reward_extra_key_reward_name", slot.rewardName);
                current.onAdShow();
                current.onVideoComplete();
                current.onRewardArrived(true, 0, reward);
            }
            expirationTimestamp = System.currentTimeMillis();
            if (current != null) {
                current.onAdClose();
            }
        });
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    // Bidding results go to the network's servers, which the stand-in has not.
    public void win(Double price) {
    }

    public void loss(Double price, String reason, String winBidder) {
    }

    private boolean isReady() {
        return !shown && expirationTimestamp > System.currentTimeMillis();
    }

    /** The mediation side of the ad: whether it can still be shown, and its release. */
    public final class MediationManager {
        public boolean isReady() {
            return TTRewardVideoAd.this.isReady();
        }

        public void destroy() {
            expirationTimestamp = System.currentTimeMillis();
        }
    }
}
