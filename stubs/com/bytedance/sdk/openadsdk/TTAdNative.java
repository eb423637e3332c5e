// Stand-in for the CSJ ad SDK's loader: no network. A load answers on the main thread; a slot
// with a non-blank code id gives ads, a blank one an error.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TTAdNative {
    public static final int CODE_CODE_ID_EMPTY = 40006;

    TTAdNative(Context context) {
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        TTAdSdk.post(() -> {
            if (isBlank(slot.codeId)) {
                listener.onError(CODE_CODE_ID_EMPTY, "code id is empty");
                return;
            }
            // A non-blank code id always yields ads here, unlike the SDK, whose fill depends on
            // its servers. A feed load gives exactly Math.max(1, adCount) ads, so a count of 0
            // still gives one.
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        TTAdSdk.post(() -> {
            if (isBlank(slot.codeId)) {
                listener.onError(CODE_CODE_ID_EMPTY, "code id is empty");
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTFeedAd());
            }
            listener.onFeedAdLoad(ads);
        });
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
