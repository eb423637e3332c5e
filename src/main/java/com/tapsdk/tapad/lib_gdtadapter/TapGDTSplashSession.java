/*
 * Wraps one loaded hosted GDT SplashAD. It shows the ad, reports its validity, price and metadata,
 * forwards bidding results, and relays the show, click and close events pushed in by the loader's
 * listener to the current event sink. destroy only drops the ad reference. After that, every
 * method sees null and becomes a no-op or returns a default: false, 0 or an empty map.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;

final class TapGDTSplashSession implements AdapterHostedSplashSession {

    private SplashAD ad;
    /**
     * Volatile, so a sink set on one thread is seen by the event methods on another. Null is never
     * stored, so onShow, onClick and onClose need no check.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    private final long expirationTimestamp;

    TapGDTSplashSession(SplashAD ad, long expirationTimestamp) {
        this.ad = ad;
        this.expirationTimestamp = expirationTimestamp;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    void onShow() {
        this.eventSink.onShow(null);
    }

    void onClick() {
        this.eventSink.onClick(null);
    }

    void onClose() {
        this.eventSink.onClose();
    }

    @Override
    public void show(ViewGroup container) {
        // Each method copies the field to a local before the null check, so a destroy between the
        // check and the call cannot cause a NullPointerException.
        SplashAD ad = this.ad;
        if (ad != null) {
            ad.showAd(container);
        }
    }

    @Override
    public long getExpirationTimestamp() {
        return this.expirationTimestamp;
    }

    @Override
    public void destroy() {
        ad = null;
    }

    @Override
    public boolean isValid() {
        SplashAD ad = this.ad;
        return ad != null && ad.isValid();
    }

    @Override
    public long getPrice() {
        SplashAD ad = this.ad;
        // The price is GDT's ECPM for the ad, or 0 once destroyed.
        return ad == null ? 0L : ad.getECPM();
    }

    @Override
    public Map<String, Object> getMetadata() {
        SplashAD ad = this.ad;
        return ad == null ? Collections.<String, Object>emptyMap() : AdapterAdMetadata.fromProvider(ad.getExtraInfo());
    }

    @Override
    public void sendWin(long secondPrice, long firstPrice, String bidderName) {
        SplashAD ad = this.ad;
        if (ad != null) {
            // Only the second and first prices are forwarded to GDT here.
            ad.sendWinNotification(Utils.getWinMap(secondPrice, firstPrice));
        }
    }

    @Override
    public void sendLoss(long winPrice, String lossReason, String winnerBidder) {
        SplashAD ad = this.ad;
        if (ad != null) {
            ad.sendLossNotification(Utils.getLossMap(winPrice, lossReason, winnerBidder));
        }
    }
}
