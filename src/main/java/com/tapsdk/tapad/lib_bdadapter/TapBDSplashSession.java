/*
 * Wraps a loaded SplashAd as a hosted splash session. The loader forwards listener events through
 * the package-private on* methods to the current event sink, and the host calls the show, bidding,
 * price and metadata methods. Each public method copies the ad field into a local first and does
 * nothing, or returns an empty or zero value, once destroy has cleared it.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class TapBDSplashSession implements AdapterHostedSplashSession {

    /**
     * Starts as NONE, and setEventSink maps null back to NONE, so the forwarding methods need no
     * null checks; volatile makes a sink set on one thread visible to listener threads.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    private SplashAd ad;

    TapBDSplashSession(SplashAd ad) {
        this.ad = ad;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    void onShow() {
        eventSink.onShow(null);
    }

    void onClick() {
        eventSink.onClick(null);
    }

    void onClose() {
        eventSink.onClose();
    }

    void onSkip() {
        eventSink.onSkip();
    }

    void onRenderFailure(int code, String message) {
        eventSink.onRenderFailure(null, code, message);
    }

    @Override
    public long getExpirationTimestamp() {
        return 0L;
    }

    @Override
    public void show(ViewGroup container) {
        SplashAd current = ad;
        if (current != null) {
            current.show(container);
        }
    }

    @Override
    public Map<String, Object> getMetadata() {
        SplashAd current = ad;
        if (current == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> source = new HashMap<>();
        // Only request_id is read from the ad before the map is passed to
        // AdapterAdMetadata.fromProvider.
        source.put("request_id", current.getAdDataForKey("request_id"));
        return AdapterAdMetadata.fromProvider(source);
    }

    @Override
    public void destroy() {
        SplashAd current = ad;
        // The field is cleared before destroying, so later calls see null and become no-ops,
        // including a second destroy.
        ad = null;
        if (current != null) {
            current.destroy();
        }
    }

    @Override
    public boolean isValid() {
        SplashAd current = ad;
        return current != null && current.isReady();
    }

    @Override
    public long getPrice() {
        SplashAd current = this.ad;
        if (current == null) return 0;
        try {
            // The ECPM level arrives as a string: "120" gives 120, while a non-numeric value or
            // any RuntimeException from the call gives 0.
            return Long.parseLong(current.getECPMLevel());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String awardedTo) {
        SplashAd current = this.ad;
        if (current != null) {
            // The win report uses the map from Utils.getSecondInfo, whose ecpm entry is
            // secondPrice.
            current.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        SplashAd current = this.ad;
        if (current != null) {
            // The loss report uses the map built by Utils.getWinInfo from the winning price and
            // bidder name.
            current.biddingFail(Utils.getWinInfo(winnerPrice, reason, winnerBidder), null);
        }
    }
}
