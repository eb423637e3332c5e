/*
 * Wraps one loaded rewarded video ad for the host. Once destroy() sets the flag, show(), the
 * bidding calls, price and metadata stop reaching the ad. eventSink() then hands the loader's
 * listener NONE, so no further events reach the host. The ad reference itself is kept.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapBDRewardSession implements AdapterHostedRewardSession {
    private final RewardVideoAd ad;
    /**
     * Volatile because the host may set the sink on one thread while the provider's listener reads
     * it through eventSink() on another.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    TapBDRewardSession(RewardVideoAd ad) {
        this.ad = ad;
    }

    /**
     * Called by the loader's listener for every playback event. A destroyed session yields NONE,
     * which drops events that arrive after destroy().
     */
    AdapterAdEventSink eventSink() {
        return destroyed.get() ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        eventSink = sink == null ? AdapterAdEventSink.NONE : sink;
    }

    @Override
    public void show(Activity act) {
        if (!destroyed.get()) {
            ad.show();
        }
    }

    @Override
    public void destroy() {
        destroyed.set(true);
    }

    @Override
    public boolean isValid() {
        return !destroyed.get() && ad.isReady();
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (destroyed.get()) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("request_id", ad.getAdDataForKey("request_id"));
        return AdapterAdMetadata.fromProvider(map);
    }

    @Override
    public long getPrice() {
        if (destroyed.get()) {
            return 0;
        }
        try {
            // A non-numeric or missing eCPM level gives a price of 0.
            return Long.parseLong(ad.getECPMLevel());
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String awardedTo) {
        if (!destroyed.get()) {
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        if (!destroyed.get()) {
            ad.biddingFail(Utils.getWinInfo(winnerPrice, reason, winnerBidder), null);
        }
    }
}
