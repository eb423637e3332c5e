// Stand-in for the CSJ ad SDK's self-rendered (feed) ad: a plain image ad with no content from a
// server. Registered views report clicks, and registering reports the ad as shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TTFeedAd implements TTNativeAd {
    private boolean destroyed;

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onProgressUpdate(long currentMs, long totalMs);

        void onVideoAdComplete(TTFeedAd ad);
    }

    TTFeedAd() {
    }

    public TTImage getIcon() {
        return null;
    }

    public List<TTImage> getImageList() {
        return Collections.emptyList();
    }

    public TTImage getVideoCoverImage() {
        return null;
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public long getAppSize() {
        return 0L;
    }

    public int getInteractionType() {
        return 0;
    }

    public int getImageMode() {
        return 0;
    }

    public ComplianceInfo getComplianceInfo() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public View getAdView() {
        return null;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return Collections.emptyMap();
    }

    public void setActivityForDownloadApp(Activity activity) {
    }

    public void registerViewForInteraction(ViewGroup container, List<View> imageViews, List<View> clickViews,
                                           List<View> creativeViews, List<View> directDownloadViews,
                                           View closeView, AdInteractionListener listener) {
        if (destroyed || listener == null) {
            return;
        }
        for (View view : clickViews) {
            view.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
        }
        for (View view : creativeViews) {
            view.setOnClickListener(clicked -> listener.onAdCreativeClick(clicked, this));
        }
        // onAdShow fires as soon as views are registered, even if the container is never on
        // screen. The SDK instead reports a show when the ad is actually exposed.
        listener.onAdShow(this);
    }

    /**
     * The download listener here, and the video listener below, are dropped, so none of their
     * callbacks ever fire, unlike the SDK's.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setVideoAdListener(VideoAdListener listener) {
    }

    // Bidding results go to the network's servers, which the stand-in has not.
    public void win(Double price) {
    }

    public void loss(Double price, String reason, String winBidder) {
    }

    public void destroy() {
        destroyed = true;
    }
}
