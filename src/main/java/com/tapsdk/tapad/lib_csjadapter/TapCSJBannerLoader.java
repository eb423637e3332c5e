/*
 * Requests banner express ads from the com.bytedance openadsdk and wraps each non-null returned ad
 * in a TapCSJBannerSession. load checks the shared init flag, resolves the banner size in dp and
 * px from the request and display metrics, and builds an AdSlot with the dp size. It then reports
 * either the session list or a failure through the callback. The px half of the same resolved size
 * goes to every session, so view layout matches the size that was requested.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 穿山甲 SDK 横幅广告加载实现。
 *
 */
public final class TapCSJBannerLoader implements AdapterBannerLoader {

    @Override
    public void load(
            Context context,
            AdapterLoadRequest loadRequest,
            AdapterLoadCallback<AdapterBannerSession> callback
    ) {
        // The failure reaches the callback synchronously, before any SDK call.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Missing dimensions (0 or less) are filled in by the resolver. For example, width 1080
        // px, height 0 and density 3 give 360x180 dp and 1080x540 px.
        TapCSJBannerSizeResolver.Size bannerSize = TapCSJBannerSizeResolver.resolve(
                loadRequest.getAcceptedWidthPx(),
                loadRequest.getAcceptedHeightPx(),
                metrics.density,
                metrics.widthPixels
        );
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(loadRequest.getPlacementId())
                .setExpressViewAcceptedSize(bannerSize.widthDp, bannerSize.heightDp)
                .setSupportDeepLink(true)
                .setAdCount(loadRequest.getAdCount())
                .setAdLoadType(loadRequest.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();

        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(
                adSlot,
                new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int error, String msg) {
                        callback.onFailure(error, msg);
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> adList) {
                        // A null or empty list fails here; a list containing only null entries
                        // fails with the same message after filtering.
                        if (adList == null || adList.isEmpty()) {
                            callback.onFailure(9999, "Banner广告返回为空");
                            return;
                        }
                        List<AdapterBannerSession> sessions = new ArrayList<>(adList.size());
                        for (TTNativeExpressAd ad : adList) {
                            if (ad != null) {
                                // The context is passed so the session can bind the dislike
                                // callback when it is an Activity.
                                sessions.add(new TapCSJBannerSession(ad, context, bannerSize.widthPx, bannerSize.heightPx));
                            }
                        }
                        if (sessions.isEmpty()) {
                            callback.onFailure(9999, "Banner广告返回为空");
                            return;
                        }
                        callback.onSuccess(sessions);
                    }
                }
        );
    }
}
