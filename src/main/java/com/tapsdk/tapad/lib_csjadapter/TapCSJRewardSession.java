/*
 * Adapts one loaded provider reward video into a hosted reward session. The constructor attaches
 * interaction and download listeners right away, and they forward every callback to whichever
 * event sink is current, so events before setEventSink go to NONE. show plays the ad unless the
 * session is destroyed. destroy only drops the ad reference and sets the flag, after which show
 * does nothing and price and metadata fall back to defaults. Validity combines the destroyed flag
 * with the provider's expiration time.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJRewardSession implements AdapterHostedRewardSession {
    /**
     * Set once by destroy, and checked by show and isValid.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private TTRewardVideoAd ad;
    /**
     * Volatile so the sink replaced through setEventSink is seen by provider callbacks on other
     * threads.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJRewardSession(TTRewardVideoAd ad) {
        this.ad = ad;
        // The constructor dereferences the ad to attach listeners, so a null ad fails here.
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // Show and click events carry no view.
                eventSink.onShow(null);
            }

            @Override
            public void onAdVideoBarClick() {
                eventSink.onClick(null);
            }

            @Override
            public void onAdClose() {
                eventSink.onClose();
            }

            @Override
            public void onVideoComplete() {
                // Completion is reported with a duration of 0, because this listener tracks none.
                eventSink.onVideoComplete(0);
            }

            @Override
            public void onVideoError() {
                // The provider callback carries no error detail, so -1 and an empty message are
                // sent.
                eventSink.onVideoFailure(-1, "");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                eventSink.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                int rewardAmount = 0;
                String rewardName = "";
                // The error code defaults to 0 for a valid reward and -1 otherwise, and a code
                // found in the bundle replaces it. For example, an invalid reward with a bundle
                // lacking the error key reports -1.
                int errCode = isRewardValid ? 0 : -1;
                String errMsg = "";
                if (extraInfo != null) {
                    rewardAmount = extraInfo.getInt("reward_extra_key_reward_amount", 0);
                    rewardName = extraInfo.getString("reward_extra_key_reward_name", "");
                    errCode = extraInfo.getInt("reward_extra_key_error_code", errCode);
                    errMsg = extraInfo.getString("reward_extra_key_error_msg", "");
                }
                // Both reward callbacks are delivered through the same onRewardVerify, so the sink
                // cannot tell which provider path produced the event.
                eventSink.onRewardVerify(isRewardValid, rewardAmount, rewardName, errCode, errMsg);
            }

            @Override
            public void onSkippedVideo() {
                eventSink.onSkip();
            }
        });
        ad.setDownloadListener(new TTAppDownloadListener() {
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
                // Start is reported once per active run. Pause, failure and finish all clear the
                // flag, so a resumed download reports start again.
                if (downloading.compareAndSet(false, true)) {
                    // The callback's totalBytes serves as the size here, and it is also repeated
                    // as the total in pause, failure and finish.
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currentBytes, appName, fileName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadFailure(totalBytes, totalBytes, currentBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                downloading.set(false);
                // Finish and install are each reported at most once per session.
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // Install is reported with a size of 0, because this callback gives no byte
                    // count.
                    eventSink.onInstalled(0, appName, fileName);
                }
            }
        });
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void show(Activity activity) {
        TTRewardVideoAd currentAd = ad;
        // Showing after destroy, or with no ad, silently does nothing.
        if (destroyed.get() || currentAd == null) {
            return;
        }
        currentAd.showRewardVideoAd(activity);
    }

    @Override
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        // Only the reference is dropped; the listeners stay attached to the provider ad.
        ad = null;
    }

    @Override
    public boolean isValid() {
        TTRewardVideoAd currentAd = ad;
        // Example: an ad whose provider expiration is earlier than the current time reports false
        // even if it has never been destroyed.
        return !destroyed.get() && currentAd != null && currentAd.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public Map<String, Object> getMetadata() {
        TTRewardVideoAd currentAd = ad;
        if (currentAd == null) {
            return Collections.emptyMap();
        }
        return AdapterAdMetadata.fromProvider(currentAd.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        TTRewardVideoAd currentAd = ad;
        return currentAd == null ? 0L : Utils.getCSJPrice(currentAd);
    }

    @Override
    public void sendWin(long winPrice, long secondBidding, String bidResponseId) {
        TTRewardVideoAd currentAd = ad;
        if (currentAd != null) {
            currentAd.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long lossPrice, String adnName, String expectedCallBackAdnName) {
        TTRewardVideoAd currentAd = ad;
        if (currentAd != null) {
            // Reports lossPrice with the fixed reason code "102" and expectedCallBackAdnName as
            // the winning bidder.
            currentAd.loss((double) lossPrice, "102", expectedCallBackAdnName);
        }
    }
}
