/*
 * Loads one Baidu template interstitial for a placement and reports the outcome through the
 * callback at most once. load fails with 9999 unless the Baidu init flag is set and the context is
 * an Activity. loadExpress creates the provider, attaches a listener and starts loading. The
 * listener wraps the provider in a TapBDInterstitialSession on the first onADLoaded and forwards
 * later click, exposure, close and failure events to that session. An AtomicBoolean lets only the
 * first load success or failure reach the callback; failures after a success become render
 * failures on the session.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 百度插屏广告加载器，使用 {@link ExpressInterstitialAd}（模板插屏）。
 */
public final class TapBDInterstitialAdLoader implements AdapterInterstitialLoader {

    @Override
    public void load(Context context,
            AdapterInterstitialLoadRequest request,
            AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // Both precondition failures use code 9999; an Activity is needed because the provider is
        // constructed with one.
        if (!TapBDManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            callback.onFailure(9999, "context必须是Activity");
            return;
        }
        String placementId = request.getCommon().getPlacementId();
        loadExpress((Activity) context, placementId, callback);
    }

    private void loadExpress(Activity activity, String placementId, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // Single-element arrays let the anonymous listener read the provider and session, which
        // are assigned only after the listener exists.
        final ExpressInterstitialAd[] provider = new ExpressInterstitialAd[1];
        final TapBDInterstitialSession[] session = new TapBDInterstitialSession[1];
        // Shared by onADLoaded and notifyLoadFailure so the load callback fires once, even if the
        // SDK reports both a load and a failure.
        final AtomicBoolean loadCallbackSent = new AtomicBoolean(false);
        ExpressInterstitialListener listener = new ExpressInterstitialListener() {
            @Override
            public void onADLoaded() {
                // All three checks must pass, so a repeated onADLoaded, or one after a load
                // failure, creates no second session and no second success.
                if (provider[0] != null
                        && session[0] == null
                        && loadCallbackSent.compareAndSet(false, true)) {
                    session[0] = new TapBDInterstitialSession(provider[0]);
                    callback.onSuccess(Collections.<AdapterInterstitialSession>singletonList(session[0]));
                }
            }

            @Override
            public void onAdClick() {
                // Events that arrive before a session exists, for example after a load failure,
                // are dropped.
                TapBDInterstitialSession sessionRef = session[0];
                if (sessionRef != null) {
                    sessionRef.onClick();
                }
            }

            @Override
            public void onAdClose() {
                TapBDInterstitialSession sessionRef = session[0];
                if (sessionRef != null) {
                    sessionRef.onClose();
                }
            }

            @Override
            public void onAdFailed(int code, String reason) {
                notifyLoadFailure(code, reason);
            }

            @Override
            public void onNoAd(int code, String reason) {
                notifyLoadFailure(code, reason);
            }

            @Override
            public void onADExposed() {
                TapBDInterstitialSession sessionRef = session[0];
                if (sessionRef != null) {
                    sessionRef.onShow();
                }
            }

            @Override
            public void onADExposureFailed() {
                TapBDInterstitialSession sessionRef = session[0];
                if (sessionRef != null) {
                    // The SDK gives no code for an exposure failure, so a fixed code and message
                    // are sent as a render failure.
                    sessionRef.onRenderFailure(3040001, "百度插屏广告曝光失败");
                }
            }

            // A failure before any load result destroys the provider and fails the load, so the
            // caller never receives it; a failure after success goes to the session as a render
            // failure; one after an earlier load failure is dropped because session[0] stays null.
            private void notifyLoadFailure(int code, String reason) {
                String message = reason != null ? reason : "百度模板插屏广告加载失败";
                if (loadCallbackSent.compareAndSet(false, true)) {
                    TapBDInterstitialSession.destroyProvider(provider[0]);
                    callback.onFailure(code, message);
                } else {
                    TapBDInterstitialSession sessionRef = session[0];
                    if (sessionRef != null) {
                        sessionRef.onRenderFailure(code, message);
                    }
                }
            }

            @Override
            public void onAdCacheSuccess() {
                // no-op
            }

            @Override
            public void onAdCacheFailed() {
                // no-op
            }

            @Override
            public void onLpClosed() {
                // no-op
            }
        };
        // The listener is attached before load() is called so no load event is missed.
        provider[0] = new ExpressInterstitialAd(activity, placementId);
        provider[0].setLoadListener(listener);
        provider[0].load();
    }

}
