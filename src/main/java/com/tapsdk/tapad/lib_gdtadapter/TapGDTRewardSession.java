/*
 * Holds one loaded provider reward video ad for the host. It shows the ad, reports its price and
 * bid results, and exposes the sink that the loader's listener forwards callbacks to. destroy only
 * sets a flag. After that, show and the bid notices do nothing, the price is 0, the metadata is
 * empty and eventSink() returns NONE, while the provider ad object stays referenced.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTRewardSession implements AdapterHostedRewardSession {

    private final RewardVideoAD ad;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapGDTRewardSession(RewardVideoAD ad) {
        this.ad = ad;
    }

    /**
     * The loader's listener reads this on every callback. It returns NONE after destroy so late
     * provider events are dropped.
     */
    AdapterAdEventSink eventSink() {
        return destroyed.get() ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void setEventSink(AdapterAdEventSink adEventSink) {
        // Null becomes NONE, so callers of eventSink() never need a null check.
        eventSink = adEventSink == null ? AdapterAdEventSink.NONE : adEventSink;
    }

    @Override
    public void show(Activity activity) {
        if (!destroyed.get()) {
            ad.showAD(activity);
        }
    }

    @Override
    public void destroy() {
        destroyed.set(true);
    }

    @Override
    public boolean isValid() {
        return !destroyed.get() && ad.isValid();
    }

    @Override
    public long getPrice() {
        return destroyed.get() ? 0L : ad.getECPM();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return destroyed.get()
                ? Collections.<String, Object>emptyMap()
                : AdapterAdMetadata.fromProvider(ad.getExtraInfo());
    }

    @Override
    public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        if (!destroyed.get()) {
            ad.sendWinNotification(Utils.getWinMap(secondPrice, ownPrice));
        }
    }

    @Override
    public void sendLoss(long winnerEcpm, String loserReason, String winnerAdNetworkName) {
        if (!destroyed.get()) {
            ad.sendLossNotification(Utils.getLossMap(winnerEcpm, loserReason, winnerAdNetworkName));
        }
    }
}
