/*
 * Loads CSJ interstitial ads and hands them to the adapter callback as sessions. load fails at
 * once with code 9999 until TapCSJManagerHolder's init flag is set. It then picks a path by
 * request.isSelfRendered(): hosted requests load a full-screen video ad wrapped in
 * TapCSJInterstitialSession, and self-rendered requests load feed ads wrapped in
 * TapCSJNativeFullscreenSession. Both paths build an AdSlot from the common request and pass SDK
 * errors through onFailure unchanged.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TapCSJInterstitialAdLoader implements AdapterInterstitialLoader {

    private static final int ERROR_CREATIVE_TYPE_UNSUPPORTED = 10003;

    @Override
    public void load(Context context,
                     AdapterInterstitialLoadRequest request,
                     AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // initSuccess becomes true only in the SDK start success callback, so a load issued before
        // or during initialization fails here without reaching the SDK.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        if (request.isSelfRendered()) {
            loadSelfRendered(context, request.getCommon(), callback);
        } else {
            loadHosted(context, request.getCommon(), callback);
        }
    }

    private void loadHosted(Context context,
                            AdapterLoadRequest request,
                            AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // The request's preload flag selects PRELOAD, and otherwise LOAD is used. The ad count is
        // taken straight from the request.
        TTAdLoadType loadType = request.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(request.getPlacementId())
                .setAdLoadType(loadType)
                .setAdCount(request.getAdCount())
                .build();

        TTAdSdk.getAdManager().createAdNative(context).loadFullScreenVideoAd(
                adSlot, new TTAdNative.FullScreenVideoAdListener() {

                    // Holds the first wrapped ad, so onSuccess fires once even if the SDK delivers
                    // the ad both on load and on cache. Whichever of the two arrives first
                    // produces the session.
                    private TapCSJInterstitialSession session;

                    @Override
                    public void onError(int code, String message) {
                        callback.onFailure(code, message);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        if (session == null && ad != null) {
                            session = new TapCSJInterstitialSession(ad);
                            callback.onSuccess(Collections.singletonList(session));
                        }
                    }

                    // This cache callback carries no ad, so it is ignored.
                    @Override
                    public void onFullScreenVideoCached() {
                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                        if (session == null && ad != null) {
                            session = new TapCSJInterstitialSession(ad);
                            callback.onSuccess(Collections.singletonList(session));
                        }
                    }
                });
    }

    private void loadSelfRendered(Context context,
                                  AdapterLoadRequest request,
                                  AdapterLoadCallback<AdapterInterstitialSession> callback) {
        TTAdLoadType loadType = request.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(request.getPlacementId())
                .setAdLoadType(loadType)
                .setAdCount(request.getAdCount())
                .setImageAcceptedSize(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
                .build();

        TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> adList) {
                List<AdapterInterstitialSession> sessions = new ArrayList<>();
                // Null entries are skipped. For example, a list of three ads with one null yields
                // two sessions.
                if (adList != null) {
                    for (TTFeedAd ad : adList) {
                        if (ad != null) {
                            sessions.add(new TapCSJNativeFullscreenSession(ad));
                        }
                    }
                }
                // A null list, an empty list or a list holding only nulls ends in failure with
                // ERROR_CREATIVE_TYPE_UNSUPPORTED rather than a success with no sessions.
                if (sessions.isEmpty()) {
                    callback.onFailure(ERROR_CREATIVE_TYPE_UNSUPPORTED, "CSJ Interstitial 自渲染素材为空");
                    return;
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
