/*
 * Adapts a provider `TTFeedAd` to the `AdapterNativeFeedSession` interface. The getters turn the
 * ad's text, images, app size, mode codes and compliance data into adapter types. `bind` adds the
 * provider logo as an overlay and registers the host's views for interaction. It also attaches
 * download and video listeners that forward every provider callback to the current event sink. The
 * `destroyed` flag makes `destroy` run once and turns price and bidding calls into no-ops
 * afterward, while the content getters keep reading the ad.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapCSJNativeFeedSession implements AdapterNativeFeedSession {

    private final TTFeedAd feedAd;
    /**
     * Starts as `NONE` and is never null, so the listeners can call it without checks. Events that
     * fire before `setEventSink` go to `NONE`.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Set once by `destroy`. `isValid`, `getPrice`, `sendWin` and `sendLoss` read it.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    public TapCSJNativeFeedSession(TTFeedAd ad) {
        this.feedAd = ad;
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        // A null sink maps to `NONE`, which keeps the never-null rule that every callback relies
        // on.
        eventSink = (sink != null) ? sink : AdapterAdEventSink.NONE;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(feedAd.getMediaExtraInfo());
    }

    @Override
    public String getIconUrl() {
        return feedAd.getIcon().getImageUrl();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // Builds a new list on each call, copying URL, width and height for each image in provider
        // order.
        List<AdapterNativeImage> out = new ArrayList<>();
        List<TTImage> imgList = feedAd.getImageList();
        for (TTImage image : imgList) {
            out.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
        }
        return out;
    }

    @Override
    public String getTitle() {
        return feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public String getApkSize() {
        // The same byte count as `getApkSizeBytes`, as a plain decimal string, for example 1048576
        // becomes "1048576" with no unit formatting.
        return String.valueOf(feedAd.getAppSize());
    }

    @Override
    public long getApkSizeBytes() {
        return feedAd.getAppSize();
    }

    @Override
    public int getInteractionType() {
        int interactionType = feedAd.getInteractionType();
        // Provider value 4 maps to 1 and every other value maps to 0.
        if (interactionType == 4) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getImageMode() {
        int imageMode = feedAd.getImageMode();
        // Modes 15 and 5 map to 2 and all others map to 1. These are the same modes the
        // full-screen session treats as video.
        if (imageMode == 15 || imageMode == 5) {
            return 2;
        }
        return 1;
    }

    @Override
    public float getScore() {
        return feedAd.getAppScore();
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        final ComplianceInfo complianceInfo = feedAd.getComplianceInfo();
        // A missing compliance object yields the shared `EMPTY` instance instead of a record full
        // of nulls.
        if (complianceInfo == null) return AdapterAppComplianceInfo.EMPTY;
        // The seventh field is always passed as an empty string.
        return new AdapterAppComplianceInfo(
                complianceInfo.getAppName(),
                complianceInfo.getAppVersion(),
                complianceInfo.getDeveloperName(),
                complianceInfo.getPrivacyUrl(),
                complianceInfo.getFunctionDescUrl(),
                complianceInfo.getPermissionUrl(),
                ""
        );
    }

    /**
     * One listener per session, so its flags track the downloads of this ad only.
     */
    final TTAppDownloadListener downloadListener = new TTAppDownloadListener() {

        // `hasFinished` and `hasInstalled` make complete and installed events fire at most once
        // per session. `isDownloading` is cleared on pause or failure, so start can fire again.
        final AtomicBoolean hasFinished = new AtomicBoolean(false);
        final AtomicBoolean hasInstalled = new AtomicBoolean(false);
        final AtomicBoolean isDownloading = new AtomicBoolean(false);

        @Override
        public void onIdle() {

        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Progress is reported only when the total is known. A first callback with total 0
            // sends start but no progress. When the total is known, progress is sent before start
            // on the first callback.
            if (totalBytes > 0L) {
                eventSink.onDownloadProgress(feedAd.getAppSize(), totalBytes, currBytes, appName, fileName);
            }
            if (isDownloading.compareAndSet(false, true)) {
                eventSink.onDownloadStart(feedAd.getAppSize(), appName, fileName);
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            // Clearing the flag means the next active callback sends `onDownloadStart` again, so
            // pause then resume yields two start events.
            isDownloading.set(false);
            eventSink.onDownloadPause(feedAd.getAppSize(), totalBytes, currBytes, appName, fileName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            isDownloading.set(false);
            // CSJ reports no error code or message here
            eventSink.onDownloadFailure(feedAd.getAppSize(), totalBytes, currBytes, appName, fileName, -1, "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            // Duplicate finish callbacks from the provider are dropped after the first.
            if (hasFinished.compareAndSet(false, true)) {
                eventSink.onDownloadComplete(feedAd.getAppSize(), totalBytes, appName, fileName);
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (hasInstalled.compareAndSet(false, true)) {
                eventSink.onInstalled(feedAd.getAppSize(), appName, fileName);
            }
        }
    };

    @Override
    public void bind(Activity activity, AdapterNativeFeedBinding binding) {
        // The container and view lists are read before `installProviderContainer` is called with a
        // new layout.
        FrameLayout container = binding.getContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();
        binding.installProviderContainer(new FrameLayout(activity));
        feedAd.setActivityForDownloadApp(activity);

        // CSJ Logo
        FrameLayout logoLayout = new FrameLayout(activity);
        ImageView logoView = new ImageView(activity);
        Bitmap logoBitmap = feedAd.getAdLogo();
        logoView.setImageBitmap(logoBitmap);
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        logoLayout.addView(logoView, layoutParams);
        binding.addOverlay(logoLayout);

        // In double-window mode the creative views go in the fourth argument and the fifth gets an
        // empty list. Otherwise they go in the fifth, the position the full-screen session uses
        // for direct-download views.
        feedAd.registerViewForInteraction(container, null,
                clickViews,
                binding.isDoubleWindow() ? creativeViews : Collections.emptyList(),
                binding.isDoubleWindow() ? Collections.emptyList() : creativeViews,
                null,
                new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                        eventSink.onClick(view);
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                        eventSink.onCreativeClick(view);
                    }

                    @Override
                    public void onAdShow(TTNativeAd ttNativeAd) {
                        // Show reports the bound container, not the view the provider passes.
                        eventSink.onShow(container);
                    }
                }
        );

        feedAd.setDownloadListener(downloadListener);

        // A new video listener is created on each bind, and its `duration` field belongs to that
        // listener only.
        feedAd.setVideoAdListener(new TTFeedAd.VideoAdListener() {
            long duration;

            @Override
            public void onVideoLoad(TTFeedAd ttFeedAd) {
                eventSink.onVideoPrepared();
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ttFeedAd) {
                eventSink.onVideoStart();
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ttFeedAd) {
                eventSink.onVideoPause();
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ttFeedAd) {
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                // Keeps the latest total duration so completion can report it. If no progress
                // update arrived, completion reports 0.
                this.duration = duration;
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ttFeedAd) {
                eventSink.onVideoComplete(duration);
            }
        });
    }

    @Override
    public View getMediaView() {
        return feedAd.getAdView();
    }

    @Override
    public void destroy() {
        // `compareAndSet` lets only the first call destroy the provider ad, even if `destroy` is
        // called twice or concurrently.
        if (destroyed.compareAndSet(false, true)) {
            feedAd.destroy();
        }
    }

    @Override
    public boolean isValid() {
        return !destroyed.get();
    }

    @Override
    public long getPrice() {
        // Returns 0 after destroy. Otherwise the price comes from `Utils.getCSJPrice`.
        return destroyed.get() ? 0L : Utils.getCSJPrice(feedAd);
    }

    @Override
    public void sendWin(long winnerPrice, long secondBidPrice, String currency) {
        // The winning price is sent to the provider as a double, and nothing is sent after
        // destroy.
        if (!destroyed.get()) feedAd.win((double) winnerPrice);
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String winnerAdnId) {
        // Sends the winner price, the fixed reason string "102" and the winner id, and does
        // nothing after destroy.
        if (!destroyed.get()) feedAd.loss((double) winnerPrice, "102", winnerAdnId);
    }
}
