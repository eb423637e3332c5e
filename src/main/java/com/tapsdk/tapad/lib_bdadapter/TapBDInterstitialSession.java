/*
 * Wraps one loaded provider object so the host can show it, read its price and metadata, report
 * bidding results and receive events through an event sink. The loader's SDK listener calls
 * onShow, onClick, onClose and onRenderFailure, and each routes through sink(). destroy tears down
 * once via compareAndSet; afterwards events go to the no-op sink, show and bidding calls do
 * nothing, and isValid, getPrice and getMetadata return false, 0 and an empty map.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.util.Log;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Lifecycle wrapper around one loaded Baidu interstitial provider object. */
final class TapBDInterstitialSession implements AdapterHostedInterstitialSession {
    private final ExpressInterstitialAd ad;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Starts as the no-op sink, so events that arrive before setEventSink is called are dropped.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapBDInterstitialSession(ExpressInterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // Null becomes the NONE sink so the forwarding methods never need a null check.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    void onShow() {
        sink().onShow(null);
    }

    void onClick() {
        sink().onClick(null);
    }

    void onClose() {
        sink().onClose();
    }

    void onRenderFailure(int code, String message) {
        sink().onRenderFailure(null, code, message);
    }

    private AdapterAdEventSink sink() {
        // Checking the flag here silences events after destroy, even on a path that did not clear
        // eventSink first.
        return destroyed.get() ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (destroyed.get()) {
            return Collections.emptyMap();
        }
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("request_id",
                ad.getAdDataForKey("request_id"));
        // Only the provider's request_id is collected; AdapterAdMetadata.fromProvider builds the
        // returned map from it.
        return AdapterAdMetadata.fromProvider(metadata);
    }

    @Override
    public void show(Activity activity) {
        // Showing requires both a live session and a provider that reports itself ready.
        if (!destroyed.get() && ad.isReady()) {
            ad.show(activity);
        }
    }

    @Override
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            eventSink = AdapterAdEventSink.NONE;
            destroyProvider(ad);
        }
    }

    /**
     * Static so the loader can destroy a provider that never got a session; a RuntimeException
     * from destroy is logged and swallowed so teardown does not throw.
     */
    static void destroyProvider(ExpressInterstitialAd ad) {
        if (ad == null) return;
        try {
            ad.destroy();
        } catch (RuntimeException error) {
            Log.w("TapBDInterstitial", "Baidu interstitial destroy failed", error);
        }
    }

    @Override
    public boolean isValid() {
        return !destroyed.get() && ad.isReady();
    }

    @Override
    public long getPrice() {
        if (destroyed.get()) return 0L;
        try {
            // The eCPM level arrives as a string; null or non-numeric text makes parseLong throw,
            // and the price falls back to 0.
            return Long.parseLong(ad.getECPMLevel());
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String awardedTo) {
        if (!destroyed.get()) {
            // Bidding results reach the provider only while the session is live, converted by the
            // Utils helpers.
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String winnerBidder) {
        if (!destroyed.get()) {
            ad.biddingFail(Utils.getWinInfo(winnerPrice, lossReason, winnerBidder), null);
        }
    }
}
