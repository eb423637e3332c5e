/*
 * Loads reward ads from the provider SDK and hands the host a list of sessions. Loading is refused
 * unless the adapter's init flag is set, and request.isSelfRendered() then picks one of two paths.
 * The self-rendered path loads feed ads and wraps each non-null one as a
 * TapCSJNativeFullscreenSession. The hosted path loads a single reward video and wraps it as a
 * TapCSJRewardSession. Provider errors and results go to the same callback.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 穿山甲激励广告加载器
 * 只负责加载穿山甲广告，并返回一个广告满足规范的对象
 */
public final class TapCSJRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        // Checked before any provider call. When it is not set, the callback gets -1 and no load
        // is attempted.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(-1, "请初始化sdk");
            return;
        }
        if (request.isSelfRendered()) {
            loadSelfRendered(context, request, callback);
            return;
        }
        loadHosted(context, request, callback);
    }

    private void loadSelfRendered(
        Context context,
        AdapterRewardLoadRequest request,
        AdapterLoadCallback<AdapterRewardSession> callback
    ) {
        AdapterLoadRequest common = request.getCommon();
        // Only the self-rendered slot carries the ad count and the accepted image size. The
        // preload flag selects the provider load type in both paths.
        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(common.getPlacementId())
            .setAdCount(common.getAdCount())
            .setImageAcceptedSize(
                request.getAcceptedImageWidthPx(),
                request.getAcceptedImageHeightPx()
            )
            .setAdLoadType(common.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
            .build();
        TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(
            adSlot,
            new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    callback.onFailure(code, msg);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    // A null list, or a list of only null ads, still reports success, with an
                    // empty list.
                    List<AdapterRewardSession> sessions = new ArrayList<>();
                    if (ads != null) {
                        for (TTFeedAd ttFeedAd : ads) {
                            if (ttFeedAd == null) {
                                continue;
                            }
                            sessions.add(new TapCSJNativeFullscreenSession(ttFeedAd));
                        }
                    }
                    callback.onSuccess(sessions);
                }
            }
        );
    }

    private void loadHosted(
        Context context,
        AdapterRewardLoadRequest request,
        AdapterLoadCallback<AdapterRewardSession> callback
    ) {
        AdSlot adSlot = createAdSlot(request);
        TTAdNative adLoader = TTAdSdk.getAdManager().createAdNative(context);
        adLoader.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            // Holds the first ad accepted, so the host gets a single success even though both the
            // load callback and the cached callback deliver an ad. For example, a load followed by
            // a cached call yields one session.
            private TTRewardVideoAd accepted;

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                complete(ad);
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                complete(ad);
            }

            private void complete(TTRewardVideoAd ad) {
                // A null ad is ignored, so a load that only ever delivers null ads produces no
                // success callback.
                if (accepted != null || ad == null) {
                    return;
                }
                accepted = ad;
                callback.onSuccess(Collections.singletonList(new TapCSJRewardSession(ad)));
            }
        });
    }

    private AdSlot createAdSlot(AdapterRewardLoadRequest request) {
        // The hosted slot carries the reward name, amount, extra data and user id, but no ad count
        // or image size.
        return new AdSlot.Builder()
            .setCodeId(request.getCommon().getPlacementId())
            .setAdLoadType(request.getCommon().isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
            .setRewardAmount(request.getRewardAmount())
            .setRewardName(request.getRewardName())
            .setExt(request.getRewardExtra())
            .setUserID(request.getUserId())
            .build();
    }
}
