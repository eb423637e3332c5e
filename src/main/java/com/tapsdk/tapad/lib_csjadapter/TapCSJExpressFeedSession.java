/*
 * Wraps one CSJ TTNativeExpressAd as an express feed session for the adapter layer. The
 * constructor registers interaction, dislike and download listeners on the ad. Each listener
 * forwards events to whatever AdapterAdEventSink was last set through setEventSink, and events
 * that arrive while that sink is null are dropped. Callers start drawing with render and release
 * the ad with destroy. Bid results go back to the ad through sendWin and sendLoss, and price and
 * metadata are read from the ad on every call.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJExpressFeedSession implements AdapterExpressFeedSession {

    private final TTNativeExpressAd ad;
    /**
     * Guards destroy so ad.destroy() runs at most once. isValid reports only this flag, so a
     * session that has not been destroyed counts as valid whatever the ad's own state.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Volatile because SDK callbacks may read it on another thread than the one calling
     * setEventSink. Every reader copies it to a local first, so the null check and the call use
     * the same reference.
     */
    private volatile AdapterAdEventSink eventSink;

    /**
     * Listeners are bound here, before any sink can be set, so events fired between construction
     * and setEventSink meet a null sink and are not delivered.
     */
    TapCSJExpressFeedSession(TTNativeExpressAd ad, Context context) {
        this.ad = ad;
        bindInteractionEvents();
        bindDislike(context);
        bindDownloadEvents();
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        this.eventSink = sink;
    }

    private void bindInteractionEvents() {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) sink.onClick(view);
            }

            @Override
            public void onAdShow(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) sink.onShow(view);
            }

            @Override
            public void onRenderFail(View view, String message, int rawCode) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) sink.onRenderFailure(view, rawCode, message);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) sink.onRenderSuccess(view, width, height);
            }
        });
    }

    private void bindDislike(Context context) {
        // The dislike callback needs an Activity, so with any other Context none is registered. A
        // RuntimeException thrown while registering is swallowed, so the session is still built.
        if (!(context instanceof Activity)) return;
        try {
            ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // On a dislike choice the express view is detached from its parent, when that
                    // parent is a ViewGroup, before onClose is reported.
                    View expressView = ad.getExpressAdView();
                    if (expressView != null && expressView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) expressView.getParent()).removeView(expressView);
                    }
                    AdapterAdEventSink sink = eventSink;
                    if (sink != null) sink.onClose();
                }

                @Override
                public void onCancel() {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    private void bindDownloadEvents() {
        ad.setDownloadListener(new TTAppDownloadListener() {
            // Per-listener flags that collapse repeated SDK download callbacks into single sink
            // events. There is one listener, and so one set of flags, per session.
            private final AtomicBoolean downloadStartReported = new AtomicBoolean(false);
            private final AtomicBoolean downloadCompleteReported = new AtomicBoolean(false);
            private final AtomicBoolean installedReported = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                AdapterAdEventSink sink = eventSink;
                // Returning before the compareAndSet leaves the flag false, so a start seen with
                // no sink is reported on a later progress callback once a sink exists.
                if (sink == null) return;
                if (downloadStartReported.compareAndSet(false, true)) {
                    sink.onDownloadStart(totalBytes, appName, apkName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                // Clearing the flag on pause, and likewise on failure, makes the next
                // onDownloadActive report a fresh start. For example, the sequence active, paused,
                // active yields two onDownloadStart events.
                downloadStartReported.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onDownloadPause(totalBytes, totalBytes, downloadedBytes, appName, apkName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long downloadedBytes,
                                         String apkName, String appName) {
                downloadStartReported.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onDownloadFailure(totalBytes, totalBytes, downloadedBytes, appName, apkName, -1, "");
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String apkName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) return;
                // Unlike the start flag, the complete and installed flags are never reset, so each
                // event reaches the sink at most once per session.
                if (downloadCompleteReported.compareAndSet(false, true)) {
                    sink.onDownloadComplete(totalBytes, totalBytes, appName, apkName);
                }
            }

            @Override
            public void onInstalled(String apkName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) return;
                if (installedReported.compareAndSet(false, true)) {
                    sink.onInstalled(0L, appName, apkName);
                }
            }
        });
    }

    @Override
    public void render(AdapterExpressFeedRenderOptions options) {
        // options is not read. The render outcome arrives asynchronously through onRenderSuccess
        // or onRenderFail in the interaction listener.
        ad.render();
    }

    @Override
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
    }

    @Override
    public boolean isValid() {
        return !destroyed.get();
    }

    @Override
    public long getPrice() {
        return Utils.getCSJPrice(ad);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public void sendWin(long winPrice, long losingBidPrice, String currency) {
        // The long price is converted to double for the SDK. losingBidPrice and currency are not
        // passed on.
        ad.win((double) winPrice);
    }

    @Override
    public void sendLoss(long losingBidPrice, String currency, String winnerName) {
        // Reports the losing bid as a double, the fixed reason string "102" and the winner name to
        // the SDK. currency is not forwarded.
        ad.loss((double) losingBidPrice, "102", winnerName);
    }
}
