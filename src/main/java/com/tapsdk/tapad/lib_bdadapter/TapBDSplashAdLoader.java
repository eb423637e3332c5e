/*
 * Loads one splash ad through the com.baidu.mobads SplashAd and turns its listener callbacks into
 * a single load result plus later session events. load first checks the shared init flag and that
 * the context is an Activity. It then builds request extras and a size that falls back to screen
 * metrics, creates the SplashAd and starts loading. The anonymous listener shares three per-call
 * holders: the ad, the session created on first load, and a flag that lets the load callback fire
 * at most once. Before the session exists, failures go to the load callback; after that, they go
 * to the session as render failures.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 百度 SDK 开屏广告加载实现。
 *
 */
public final class TapBDSplashAdLoader implements AdapterSplashLoader {

    @Override
    public void load(
            Context context,
            AdapterSplashLoadRequest loadRequest,
            AdapterLoadCallback<AdapterSplashSession> callback
    ) {
        // Fails before touching the SDK when the TapBDManagerHolder init flag is false; the
        // failure reaches the callback synchronously, inside load.
        if (!TapBDManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        // The SplashAd is constructed with this context, so any other context type is rejected
        // before a request is built.
        if (!(context instanceof Activity)) {
            callback.onFailure(9999, "context必须是Activity");
            return;
        }

        RequestParameters.Builder requestBuilder = new RequestParameters.Builder();
        // The SDK takes extras as strings, e.g. a 3000 ms timeout becomes "3000".
        requestBuilder.addExtra("timeout", String.valueOf(loadRequest.getTimeoutMillis()));
        requestBuilder.addExtra("use_dialog_frame", loadRequest.isDoubleWindow() ? "true" : "false");
        requestBuilder.addExtra("displayDownloadInfo", "true");
        requestBuilder.addExtra("loadAfterCacheEnd", "false");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height are chosen independently: a positive accepted value wins, and zero or a
        // negative value falls back to the screen. For example, an accepted width of 0 on a
        // 1080-pixel-wide screen gives 1080, while an accepted height of 500 stays 500.
        int width = loadRequest.getCommon().getAcceptedWidthPx() > 0
                ? loadRequest.getCommon().getAcceptedWidthPx()
                : metrics.widthPixels;
        int height = loadRequest.getCommon().getAcceptedHeightPx() > 0
                ? loadRequest.getCommon().getAcceptedHeightPx()
                : metrics.heightPixels;
        requestBuilder.setWidth(width);
        requestBuilder.setHeight(height);

        // One-element arrays let the anonymous listener read and write values that are assigned
        // after it is created, since captured locals must be effectively final.
        final SplashAd[] adHolder = new SplashAd[1];
        final TapBDSplashSession[] sessionHolder = new TapBDSplashSession[1];
        // Shared by the success and both failure paths: whichever reaches compareAndSet first
        // while no session exists wins. As a result, the callback receives at most one of
        // onSuccess or onFailure.
        final AtomicBoolean loadCallbackSent = new AtomicBoolean(false);

        SplashInteractionListener listener = new SplashInteractionListener() {
            @Override
            public void onADLoaded() {
                // Ignores a load event that arrives before adHolder is assigned at the end of
                // load, and any repeat after the session has been created.
                if (adHolder[0] == null || sessionHolder[0] != null) {
                    return;
                }
                if (loadCallbackSent.compareAndSet(false, true)) {
                    // The session is stored before onSuccess runs, so events fired during or after
                    // the callback find it.
                    sessionHolder[0] = new TapBDSplashSession(adHolder[0]);
                    callback.onSuccess(Collections.singletonList(sessionHolder[0]));
                }
            }

            @Override
            public void onAdDismissed() {
                // Dismiss, click, skip and exposure events that arrive before a session exists are
                // dropped.
                TapBDSplashSession session = sessionHolder[0];
                if (session != null) {
                    session.onClose();
                }
            }

            @Override
            public void onAdFailed(String reason) {
                TapBDError error = TapBDError.fromReason(reason, "百度开屏广告加载失败");
                TapBDSplashSession session = sessionHolder[0];
                // Before a session exists, the error is a load failure guarded by
                // loadCallbackSent. Afterwards, the same error becomes a render failure on the
                // session, and the load callback is not called again.
                if (session == null) {
                    if (loadCallbackSent.compareAndSet(false, true)) {
                        callback.onFailure(error.code, error.message);
                    }
                } else {
                    session.onRenderFailure(error.code, error.message);
                }
            }

            @Override
            public void onAdClick() {
                TapBDSplashSession session = sessionHolder[0];
                if (session != null) {
                    session.onClick();
                }
            }

            @Override
            public void onAdSkip() {
                TapBDSplashSession session = sessionHolder[0];
                if (session != null) {
                    session.onSkip();
                }
            }

            @Override
            public void onAdExposed() {
                TapBDSplashSession session = sessionHolder[0];
                if (session != null) {
                    session.onShow();
                }
            }

            @Override
            public void onAdCacheFailed() {
                TapBDSplashSession session = sessionHolder[0];
                // A cache failure follows the same routing as onAdFailed, with a fixed code and
                // message.
                if (session == null) {
                    if (loadCallbackSent.compareAndSet(false, true)) {
                        callback.onFailure(3030002, "百度开屏广告素材缓存失败");
                    }
                } else {
                    session.onRenderFailure(3030002, "百度开屏广告素材缓存失败");
                }
            }

            // These three callbacks produce no event; exposure is reported from onAdExposed
            // instead.
            @Override
            public void onAdPresent() {
                // NO-OP
            }

            @Override
            public void onAdCacheSuccess() {
                // NO-OP
            }

            @Override
            public void onLpClosed() {
                // NO-OP
            }
        };

        SplashAd ad = new SplashAd(
                context,
                loadRequest.getCommon().getPlacementId(),
                requestBuilder.build(),
                listener
        );
        // The assignment must come before ad.load(), otherwise the null check in onADLoaded would
        // drop the load event. A load event fired during the SplashAd constructor would still be
        // ignored.
        adHolder[0] = ad;
        ad.load();
    }
}
