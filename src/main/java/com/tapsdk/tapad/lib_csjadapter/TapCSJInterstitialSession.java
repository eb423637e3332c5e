/*
 * Adapts one CSJ TTFullScreenVideoAd to the hosted interstitial session contract. The constructor
 * binds interaction and download listeners that forward to the current event sink. show, price,
 * metadata and bidding calls all go to the held ad. destroy only drops that reference. After it,
 * show and bidding calls do nothing, isValid is false, getPrice returns 0 and getMetadata returns
 * an empty map.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJInterstitialSession implements AdapterHostedInterstitialSession {

    /**
     * Neither final nor volatile, because destroy sets it to null. Every method copies it to a
     * local once and works only with that copy.
     */
    private TTFullScreenVideoAd ad;
    /**
     * Never null: it starts as the no-op NONE sink, and setEventSink maps null back to NONE.
     * Listeners can therefore call it without checks, and events that come before a real sink is
     * set go to NONE.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJInterstitialSession(TTFullScreenVideoAd ad) {
        this.ad = ad;
        bindInteractionEvents(ad);
        bindDownloadEvents(ad);
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        eventSink = sink != null ? sink : AdapterAdEventSink.NONE;
    }

    private void bindInteractionEvents(TTFullScreenVideoAd currentAd) {
        currentAd.setFullScreenVideoAdInteractionListener(
                new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // The SDK's interstitial callbacks carry no view, so null is passed for
                        // both show and click.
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
                        // The callback has no arguments, so 0L is passed.
                        eventSink.onVideoComplete(0L);
                    }

                    @Override
                    public void onSkippedVideo() {
                        eventSink.onSkip();
                    }
                });
    }

    private void bindDownloadEvents(TTFullScreenVideoAd currentAd) {
        currentAd.setDownloadListener(new TTAppDownloadListener() {
            private final AtomicBoolean downloadStartReported = new AtomicBoolean(false);
            private final AtomicBoolean downloadCompleteReported = new AtomicBoolean(false);
            private final AtomicBoolean installedReported = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                // The sink is never null, so the first progress callback always sets this flag.
                // Pause or failure clears it, and the next active callback then reports a start
                // again.
                if (downloadStartReported.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, apkName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                downloadStartReported.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, downloadedBytes, appName, apkName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                downloadStartReported.set(false);
                eventSink.onDownloadFailure(totalBytes, totalBytes, downloadedBytes,
                        appName, apkName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String apkName, String appName) {
                // The complete and installed flags are never cleared, so each event is sent at
                // most once for this session.
                if (downloadCompleteReported.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, apkName);
                }
            }

            @Override
            public void onInstalled(String apkName, String appName) {
                if (installedReported.compareAndSet(false, true)) {
                    eventSink.onInstalled(0L, appName, apkName);
                }
            }
        });
    }

    @Override
    public void show(Activity activity) {
        TTFullScreenVideoAd currentAd = this.ad;
        if (currentAd != null) {
            currentAd.showFullScreenVideoAd(activity);
        }
    }

    @Override
    public void destroy() {
        ad = null;
    }

    @Override
    public boolean isValid() {
        TTFullScreenVideoAd currentAd = this.ad;
        // Valid means not destroyed and not yet expired. Because the comparison is strict, an
        // expiration timestamp equal to the current time already counts as invalid.
        return currentAd != null && currentAd.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public long getPrice() {
        TTFullScreenVideoAd currentAd = this.ad;
        // The price comes from Utils.getCSJPrice, and it is 0 after destroy.
        return currentAd == null ? 0L : Utils.getCSJPrice(currentAd);
    }

    @Override
    public Map<String, Object> getMetadata() {
        TTFullScreenVideoAd currentAd = this.ad;
        return currentAd == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(currentAd.getMediaExtraInfo());
    }

    @Override
    public void sendWin(long winPrice, long losingBidPrice, String currency) {
        TTFullScreenVideoAd currentAd = this.ad;
        if (currentAd != null) {
            currentAd.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long losingBidPrice, String currency, String winnerName) {
        TTFullScreenVideoAd currentAd = this.ad;
        if (currentAd != null) {
            // Sends the losing bid as a double, the fixed reason "102" and the winner name,
            // matching the express feed session.
            currentAd.loss((double) losingBidPrice, "102", winnerName);
        }
    }
}
