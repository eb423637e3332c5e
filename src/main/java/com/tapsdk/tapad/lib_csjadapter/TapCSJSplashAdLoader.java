/*
 * Loads splash ads from the provider SDK and reports them as adapter sessions through an
 * AdapterLoadCallback. load first checks the shared TapCSJManagerHolder.initSuccess flag, then
 * branches on the request. Self-rendered requests go through a feed-ad load that yields
 * TapCSJNativeSplashSession objects, and all other requests use the hosted splash load, which
 * yields one TapCSJSplashSession. Both paths size the ad slot from the request's accepted pixel
 * sizes and fall back to screen sizes arranged for the requested orientation. Preload requests set
 * the provider load type to PRELOAD, and others set it to LOAD.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.content.res.Configuration;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapCSJSplashAdLoader implements AdapterSplashLoader {

    @Override
    public void load(Context context,
                     AdapterSplashLoadRequest request,
                     AdapterLoadCallback<AdapterSplashSession> callback) {
        // If provider init has not succeeded, fail at once with code -1 and make no SDK call.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(-1, "请初始化sdk");
            return;
        }
        if (request.isSelfRendered()) {
            loadNative(context, request, callback);
        } else {
            loadHosted(context, request, callback);
        }
    }

    /**
     * Hosted path: the provider renders the splash itself, so the caller gets a session only after
     * rendering succeeds and can show it straight away.
     */
    private void loadHosted(Context context,
                            AdapterSplashLoadRequest request,
                            AdapterLoadCallback<AdapterSplashSession> callback) {
        // The express size is given in dp, so the resolved pixel sizes are converted first. For
        // example, with no accepted size, portrait orientation and a 1080x1920 px screen, 1080 by
        // 1920 px is converted using the device density.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(request.getCommon().getPlacementId())
                .setAdLoadType(request.isProviderPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(
                        AdapterViewSupport.pxToDp(context, resolveViewWidth(context, request)),
                        AdapterViewSupport.pxToDp(context, resolveViewHeight(context, request))
                )
                .build();

        // Only the first of load failure, render success or render failure reaches the callback,
        // and any later provider callback is dropped. After a load failure, a later render result
        // therefore produces no second outcome.
        AtomicBoolean callbackSent = new AtomicBoolean(false);
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // The long request timeout is capped at Integer.MAX_VALUE before the int cast, so a very
        // large timeout cannot wrap to a negative value.
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                // 收敛对外回调：统一以渲染成功作为 load success
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onFailure(csjAdError.getCode(), csjAdError.getMsg());
                }
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onSuccess(Collections.singletonList(new TapCSJSplashSession(ad)));
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onFailure(csjAdError.getCode(), csjAdError.getMsg());
                }
            }
        }, (int) Math.min(Integer.MAX_VALUE, request.getTimeoutMillis()));
    }

    /**
     * Self-rendered path: feed ads are loaded and each one is wrapped as a native splash session
     * that carries the request's double-window flag. There is no guard flag here, so listener
     * calls pass straight to the callback.
     */
    private void loadNative(Context context,
                            AdapterSplashLoadRequest request,
                            AdapterLoadCallback<AdapterSplashSession> callback) {
        // Image size prefers the request's image-specific pixels when they are positive and
        // otherwise uses the view size; these values are passed in pixels without dp conversion.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(request.getCommon().getPlacementId())
                .setAdCount(request.getCommon().getAdCount())
                .setImageAcceptedSize(
                        resolveImageWidth(context, request),
                        resolveImageHeight(context, request)
                )
                .setAdLoadType(request.isProviderPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> adList) {
                // A null list or null entries are skipped, so success can be reported with an
                // empty list rather than as a failure.
                List<AdapterSplashSession> sessions = new ArrayList<>();
                if (adList != null) {
                    for (TTFeedAd ad : adList) {
                        if (ad != null) {
                            sessions.add(new TapCSJNativeSplashSession(ad, request.isDoubleWindow()));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }

    private static int resolveImageWidth(Context context, AdapterSplashLoadRequest request) {
        return request.getAcceptedImageWidthPx() > 0
                ? request.getAcceptedImageWidthPx()
                : resolveViewWidth(context, request);
    }

    private static int resolveImageHeight(Context context, AdapterSplashLoadRequest request) {
        return request.getAcceptedImageHeightPx() > 0
                ? request.getAcceptedImageHeightPx()
                : resolveViewHeight(context, request);
    }

    /**
     * A zero or negative accepted size counts as unset. In that case the size comes from the
     * screen, and the same rule applies to height below.
     */
    private static int resolveViewWidth(Context context, AdapterSplashLoadRequest request) {
        if (request.getCommon().getAcceptedWidthPx() > 0) {
            return request.getCommon().getAcceptedWidthPx();
        }
        return resolveScreenDimension(context, request, true);
    }

    private static int resolveViewHeight(Context context, AdapterSplashLoadRequest request) {
        if (request.getCommon().getAcceptedHeightPx() > 0) {
            return request.getCommon().getAcceptedHeightPx();
        }
        return resolveScreenDimension(context, request, false);
    }

    /**
     * The side is chosen by the requested orientation, not the screen's current layout. Portrait
     * takes the shorter side as width and the longer as height, landscape does the reverse, and
     * any other value uses the raw screen values. For example, a screen reporting 1920x1080 with a
     * portrait request gives width 1080 and height 1920.
     */
    private static int resolveScreenDimension(Context context,
                                              AdapterSplashLoadRequest request,
                                              boolean width) {
        int screenWidth = AdapterViewSupport.screenWidthPx(context);
        int screenHeight = AdapterViewSupport.screenHeightPx(context);
        if (request.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            return width ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
        }
        if (request.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return width ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
        }
        return width ? screenWidth : screenHeight;
    }
}
