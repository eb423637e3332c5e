/*
 * Wraps a provider-rendered splash ad as a hosted splash session. It forwards show, click, close
 * and download events to a replaceable event sink, shows the ad in a container, and exposes price,
 * metadata and bid notices. The ad reference doubles as validity state: destroy clears it, and
 * from then on each method that touches the ad does nothing or returns an empty value. The session
 * expires a fixed 30 minutes after construction.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJSplashSession implements AdapterHostedSplashSession {

    /**
     * 30 minutes expressed in milliseconds (30 × 60 × 1000).
     */
    private static final long DEFAULT_EXPIRATION_MILLIS = 1_800_000L;

    private CSJSplashAd ad;
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    /**
     * Starts as NONE, and setEventSink maps null back to NONE, so listeners call it without null
     * checks. It is volatile so that a sink set on one thread is seen by listener calls on
     * another.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Listeners are bound once here, so any event that fires before setEventSink goes to NONE.
     */
    TapCSJSplashSession(CSJSplashAd ad) {
        this.ad = ad;
        bindEvents(ad);
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    private void bindEvents(CSJSplashAd ad) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                eventSink.onShow(null);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                eventSink.onClick(null);
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                eventSink.onClose();
            }
        });
        ad.setDownloadListener(new TTAppDownloadListener() {
            // Each flag lets its event fire at most once. started is reset on pause or failure, so
            // an active, paused, active sequence reports download start twice.
            private final AtomicBoolean started = new AtomicBoolean(false);
            private final AtomicBoolean completed = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
                if (started.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
                started.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currentBytes, appName, fileName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
                started.set(false);
                eventSink.onDownloadFailure(totalBytes, totalBytes, currentBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (completed.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // No size is available at install time, so 0 is passed.
                    eventSink.onInstalled(0L, appName, fileName);
                }
            }
        });
    }

    @Override
    public void show(ViewGroup container) {
        // The field is read once into a local, so the null check and the call see the same
        // reference even if destroy runs in between.
        CSJSplashAd ad = this.ad;
        if (ad != null) {
            ad.showSplashView(container);
        }
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /**
     * Makes no call into the provider ad. It only drops the reference, which turns isValid false
     * and makes later calls skip the ad.
     */
    @Override
    public void destroy() {
        ad = null;
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }

    @Override
    public long getPrice() {
        CSJSplashAd ad = this.ad;
        // The price comes from Utils.getCSJPrice and is 0 after destroy.
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public Map<String, Object> getMetadata() {
        CSJSplashAd ad = this.ad;
        return ad == null
                ? Collections.<String, Object>emptyMap()
                : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public void sendWin(long winPrice, long lossPrice, String extra) {
        CSJSplashAd ad = this.ad;
        if (ad != null) {
            // The long prices are widened to double for the provider API.
            ad.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long winPrice, String reason, String winBidder) {
        CSJSplashAd ad = this.ad;
        if (ad != null) {
            ad.loss((double) winPrice, "102", winBidder);
        }
    }
}
