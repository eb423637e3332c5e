/*
 * Loads GDT interstitial ads in one of two modes and returns a single session through the
 * callback. Both modes require the shared SDK init flag. Self-rendered requests use the native
 * unified loader and wrap the first returned item in a fullscreen native session. Hosted requests
 * need an Activity and use the interstitial loader, whose listener creates one
 * TapGDTInterstitialSession and then forwards render, exposure, click and close events to it. The
 * presentation style chooses both the load call and, through the session's fullScreen flag, the
 * matching show call.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

import java.util.Collections;
import java.util.List;

/**
 * GDT 插屏广告加载器。
 */
public final class TapGDTInterstitialAdLoader implements AdapterInterstitialLoader {
    /**
     * Reported when the self-rendered load returns no usable first item.
     */
    private static final int ERROR_CREATIVE_TYPE_UNSUPPORTED = 10003;

    @Override
    public void load(
        Context context,
        AdapterInterstitialLoadRequest request,
        AdapterLoadCallback<AdapterInterstitialSession> callback
    ) {
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "gdt sdk not init");
            return;
        }
        // The self-rendered branch is chosen before the Activity check, so it works with any
        // Context.
        if (request.isSelfRendered()) {
            loadSelfRendered(context, request, callback);
            return;
        }
        if (!(context instanceof Activity)) {
            callback.onFailure(9999, "context must be Activity");
            return;
        }
        loadHosted((Activity) context, request, callback);
    }

    private void loadHosted(
        Activity activity,
        AdapterInterstitialLoadRequest request,
        AdapterLoadCallback<AdapterInterstitialSession> callback
    ) {
        // One-element arrays let the anonymous listener read the loader and the session, which are
        // assigned only after the listener object is created.
        final UnifiedInterstitialAD[] provider = new UnifiedInterstitialAD[1];
        final TapGDTInterstitialSession[] session = new TapGDTInterstitialSession[1];
        provider[0] = new UnifiedInterstitialAD(
            activity,
            request.getCommon().getPlacementId(),
            new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {
                    // Only the first receive report creates a session and calls onSuccess; repeats
                    // are ignored.
                    if (session[0] != null) {
                        return;
                    }
                    // fullScreen is true whenever the style is not 1, matching the load call
                    // below: style 1 loads with loadAD and later shows with show, and any other
                    // style loads with loadFullScreenAD and shows with showFullScreenAD.
                    session[0] = new TapGDTInterstitialSession(
                        provider[0],
                        request.getPresentationStyle() != 1
                    );
                    callback.onSuccess(Collections.singletonList(session[0]));
                }

                @Override
                public void onNoAD(AdError adError) {
                    callback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                }

                @Override
                public void onADClosed() {
                    // Events that arrive before onADReceive find no session and are dropped.
                    TapGDTInterstitialSession current = session[0];
                    if (current != null) {
                        current.onClose();
                    }
                }

                @Override
                public void onRenderSuccess() {
                    TapGDTInterstitialSession current = session[0];
                    if (current != null) {
                        current.onRenderSuccess();
                    }
                }

                @Override
                public void onADLeftApplication() {
                }

                @Override
                public void onRenderFail() {
                    TapGDTInterstitialSession current = session[0];
                    if (current != null) {
                        current.onRenderFailure();
                    }
                }

                @Override
                public void onADOpened() {
                }

                @Override
                public void onADExposure() {
                    TapGDTInterstitialSession current = session[0];
                    if (current != null) {
                        current.onShow();
                    }
                }

                @Override
                public void onADClicked() {
                    TapGDTInterstitialSession current = session[0];
                    if (current != null) {
                        current.onClick();
                    }
                }

                @Override
                public void onVideoCached() {
                }
            }
        );
        // This branch must stay in step with the fullScreen flag passed to the session above.
        if (request.getPresentationStyle() == 1) {
            provider[0].loadAD();
        } else {
            provider[0].loadFullScreenAD();
        }
    }

    private void loadSelfRendered(
        Context context,
        AdapterInterstitialLoadRequest request,
        AdapterLoadCallback<AdapterInterstitialSession> callback
    ) {
        NativeUnifiedAD unifiedAd = new NativeUnifiedAD(
            context,
            request.getCommon().getPlacementId(),
            new NativeADUnifiedListener() {
                @Override
                public void onADLoaded(List<NativeUnifiedADData> adList) {
                    // Only the first item is checked; a null or empty list, or a null first entry,
                    // all fail with the unsupported-creative code.
                    if (adList == null || adList.isEmpty() || adList.get(0) == null) {
                        callback.onFailure(ERROR_CREATIVE_TYPE_UNSUPPORTED, "GDT Interstitial 自渲染素材为空");
                        return;
                    }
                    callback.onSuccess(Collections.singletonList(new TapGDTNativeFullscreenSession(adList.get(0))));
                }

                @Override
                public void onNoAD(AdError adError) {
                    callback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                }
            }
        );
        // Requests the common ad count, but only the first returned item is turned into a session.
        unifiedAd.loadData(request.getCommon().getAdCount());
    }
}
