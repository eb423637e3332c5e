/*
 * Adapts a provider banner view to AdapterBannerSession, so the same object both loads the ad and
 * serves as the loaded session. The constructor builds the view with a listener and layout params,
 * and load starts the request. The listener then reports the outcome once to the load callback and
 * passes this session on success. Later exposure, click and close events go to the event sink once
 * one is set and are dropped until then. Price, metadata, validity and bid notices are read from
 * or sent to the view.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTBannerSession implements AdapterBannerSession {

    private final UnifiedBannerView bannerView;
    /**
     * Only the first of no-ad or ad-received reaches the load callback.
     */
    private final AtomicBoolean loadFinished = new AtomicBoolean(false);
    /**
     * Null until setEventSink is called. Listeners copy it into a local before the null check, so
     * the check and the call use the same sink.
     */
    private volatile AdapterAdEventSink eventSink;

    TapGDTBannerSession(Activity activity,
                        AdapterLoadRequest request,
                        AdapterLoadCallback<AdapterBannerSession> loadCallback) {
        bannerView = new UnifiedBannerView(activity, request.getPlacementId(), new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (loadFinished.compareAndSet(false, true)) {
                    loadCallback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                }
            }

            @Override
            public void onADReceive() {
                if (loadFinished.compareAndSet(false, true)) {
                    loadCallback.onSuccess(Collections.<AdapterBannerSession>singletonList(TapGDTBannerSession.this));
                }
            }

            @Override
            public void onADExposure() {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onShow(TapGDTBannerSession.this.bannerView);
                }
            }

            @Override
            public void onADClosed() {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClose();
                }
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClicked() {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClick(TapGDTBannerSession.this.bannerView);
                }
            }
        });
        // Width <= 0 fills the parent width with wrapped height. A positive width with height <= 0
        // keeps that width and wraps height, and both positive fixes the size. For example, 720
        // and 0 give a 720 px wide view with wrap-content height.
        int width = request.getAcceptedWidthPx();
        int height = request.getAcceptedHeightPx();
        if (width <= 0) {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else if (height <= 0) {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
        // This runs in the constructor, so the refresh setting is in place before load starts a
        // request.
        bannerView.setRefresh(0);
    }

    /**
     * Call only after construction. The load outcome arrives only through the listener created in
     * the constructor.
     */
    void load() {
        bannerView.loadAD();
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public View getView() {
        return bannerView;
    }

    @Override
    public void destroy() {
        bannerView.destroy();
    }

    @Override
    public boolean isValid() {
        return bannerView.isValid();
    }

    @Override
    public long getPrice() {
        return bannerView.getECPM();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(bannerView.getExtraInfo());
    }

    @Override
    public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        // Prices are packed into a map by Utils.getWinMap before they are sent; the loss notice
        // below is built the same way with Utils.getLossMap.
        bannerView.sendWinNotification(Utils.getWinMap(secondPrice, ownPrice));
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        bannerView.sendLossNotification(Utils.getLossMap(winnerPrice, reason, winnerBidder));
    }
}
