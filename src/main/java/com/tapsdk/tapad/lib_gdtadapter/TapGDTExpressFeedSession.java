/*
 * Adapts one GDT template feed ad view to the adapter session contract. The loader calls the
 * package-private on* methods when provider events arrive, and each one forwards to whatever event
 * sink the caller last set. render applies the video option and then asks the view to render.
 * destroy detaches the session from the loader's map before destroying the view.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTExpressFeedSession implements AdapterExpressFeedSession {
    private final NativeExpressAD nativeExpressAd;
    private final NativeExpressADView view;
    private final Runnable onDestroy;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Null until setEventSink is called; volatile so provider threads see the latest sink, and any
     * event arriving while it is null is dropped.
     */
    private volatile AdapterAdEventSink eventSink;

    TapGDTExpressFeedSession(
        NativeExpressAD nativeExpressAd,
        NativeExpressADView view,
        Runnable onDestroy
    ) {
        this.nativeExpressAd = nativeExpressAd;
        this.view = view;
        this.onDestroy = onDestroy;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void render(AdapterExpressFeedRenderOptions options) {
        // The video option goes on the loader object that every session from the same load shares;
        // the policy is 1 when autoplay is always requested and 0 otherwise.
        nativeExpressAd.setVideoOption(new VideoOption.Builder()
            .setAutoPlayPolicy(options.isAutoPlayAlways() ? 1 : 0)
            .build());
        view.render();
    }

    void onRenderFailure() {
        AdapterAdEventSink sink = eventSink;
        if (sink != null) {
            // The provider gives no reason for a render failure, so the code passes -1 and an
            // empty message.
            sink.onRenderFailure(view, -1, "");
        }
    }

    void onRenderSuccess() {
        AdapterAdEventSink sink = eventSink;
        if (sink != null) {
            // Zero width and height are reported, since the provider callback carries no rendered
            // size.
            sink.onRenderSuccess(view, 0, 0);
        }
    }

    void onShow() {
        AdapterAdEventSink sink = eventSink;
        if (sink != null) {
            sink.onShow(view);
        }
    }

    void onClick() {
        AdapterAdEventSink sink = eventSink;
        if (sink != null) {
            sink.onClick(view);
        }
    }

    void onClose() {
        AdapterAdEventSink sink = eventSink;
        if (sink != null) {
            sink.onClose();
        }
    }

    @Override
    public void destroy() {
        // The compare-and-set lets only the first call proceed; the map entry is removed before
        // the view is destroyed so that no event reaches a half-destroyed session.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        onDestroy.run();
        view.destroy();
    }

    @Override
    public boolean isValid() {
        // False once destroy() has run, whatever the view itself reports.
        return !destroyed.get() && view.isValid();
    }

    @Override
    public long getPrice() {
        return view.getECPM();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(view.getExtraInfo());
    }

    @Override
    public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        view.sendWinNotification(Utils.getWinMap(secondPrice, ownPrice));
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        view.sendLossNotification(Utils.getLossMap(winnerPrice, reason, winnerBidder));
    }
}
