/*
 * Wraps a hosted GDT interstitial ad as an adapter session. The constructor registers a media
 * listener that forwards video events to the current event sink, and the loader's listener calls
 * the package-private methods for show, click, close and render results. show picks the
 * full-screen or normal display call from the flag fixed at creation, and destroy releases the
 * provider ad once.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTInterstitialSession implements AdapterHostedInterstitialSession {
    private final UnifiedInterstitialAD ad;
    private final boolean fullScreen;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Starts as the NONE sink and setEventSink maps null back to it, so every forwarding method
     * can call the sink without a null check.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapGDTInterstitialSession(UnifiedInterstitialAD ad, boolean fullScreen) {
        this.ad = ad;
        this.fullScreen = fullScreen;
        // The media listener is attached in the constructor, so video events are forwarded from
        // the moment the session exists.
        ad.setMediaListener(new UnifiedInterstitialMediaListener() {
            // Saved from onVideoReady and reported on completion; it stays 0 if the provider never
            // reports readiness.
            private long duration;

            @Override
            public void onVideoInit() {
            }

            @Override
            public void onVideoLoading() {
            }

            @Override
            public void onVideoReady(long durationMillis) {
                // For example, a ready report of 15000 ms is later passed as 15000 to
                // onVideoComplete.
                duration = durationMillis;
                eventSink.onVideoPrepared();
            }

            @Override
            public void onVideoStart() {
                eventSink.onVideoStart();
            }

            @Override
            public void onVideoPause() {
                eventSink.onVideoPause();
            }

            @Override
            public void onVideoComplete() {
                eventSink.onVideoComplete(duration);
            }

            @Override
            public void onVideoError(AdError adError) {
                eventSink.onVideoFailure(adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onVideoPageOpen() {
            }

            @Override
            public void onVideoPageClose() {
            }
        });
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    void onShow() {
        // A hosted interstitial has no adapter-owned view, so null is passed where feed sessions
        // pass their view.
        eventSink.onShow(null);
    }

    void onClick() {
        eventSink.onClick(null);
    }

    void onClose() {
        eventSink.onClose();
    }

    /**
     * Zero width and height, since the provider callback carries no size.
     */
    void onRenderSuccess() {
        eventSink.onRenderSuccess(null, 0, 0);
    }

    void onRenderFailure() {
        eventSink.onRenderFailure(null, -1, "");
    }

    @Override
    public void show(Activity activity) {
        // Must match how the ad was loaded: a full-screen load is shown with showFullScreenAD, a
        // normal one with show.
        if (fullScreen) {
            ad.showFullScreenAD(activity);
        } else {
            ad.show(activity);
        }
    }

    @Override
    public void destroy() {
        // Only the first call reaches the provider; later calls do nothing.
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
    }

    @Override
    public boolean isValid() {
        return !destroyed.get() && ad.isValid();
    }

    @Override
    public long getPrice() {
        return ad.getECPM();
    }

    @Override
    public Map<String, Object> getMetadata() {
        // A null extra-info map becomes an empty map instead of being passed to the metadata
        // converter.
        Map<String, Object> metadata = ad.getExtraInfo();
        if (metadata == null) {
            return Collections.emptyMap();
        }
        return AdapterAdMetadata.fromProvider(metadata);
    }

    @Override
    public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        ad.sendWinNotification(Utils.getWinMap(secondPrice, ownPrice));
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        ad.sendLossNotification(Utils.getLossMap(winnerPrice, reason, winnerBidder));
    }
}
