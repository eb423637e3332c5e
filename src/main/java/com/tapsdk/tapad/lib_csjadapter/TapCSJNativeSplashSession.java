/*
 * Adapts one provider feed ad into a native splash session for the host. The getters read creative
 * fields straight from the feed ad and fall back to empty defaults once it is gone. bind installs
 * a provider container into the host binding, shows the attribution logo through the binding or as
 * an added view, registers the interaction views, and attaches the download and video listeners.
 * updateSplashInteractionViews later re-registers new view lists against the container that bind
 * saved. Interaction, video and download callbacks are forwarded to the current event sink until
 * destroy sets the released flag, after which they are all dropped.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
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
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJNativeSplashSession implements AdapterNativeSplashSession {
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final long DEFAULT_EXPIRATION_MILLIS = 30 * 60 * 1000;
    /**
     * Set once by destroy, and checked by every listener callback and by
     * updateSplashInteractionViews, so provider callbacks that arrive after release reach no sink.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Chooses how the swipe and shake lists are passed to the provider in
     * registerInteractionViews.
     */
    private final boolean doubleWindow;
    /**
     * Fixed when the session object is built, not when it is bound or shown: a session created at
     * time T always reports T + 1,800,000.
     */
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    /**
     * Cleared by destroy. Every getter treats null as released and returns a default, and isValid
     * reports whether it is still set.
     */
    private TTFeedAd feedAd;
    private View adLogoView;
    /**
     * Saved by bind; updateSplashInteractionViews needs it and refuses to run while it is null.
     */
    private FrameLayout boundContainer;
    /**
     * Volatile so a sink set from one thread is seen by provider callbacks on another. The NONE
     * default means callbacks never test for null.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJNativeSplashSession(TTFeedAd feedAd, boolean doubleWindow) {
        this.feedAd = feedAd;
        this.doubleWindow = doubleWindow;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // A null sink is replaced by NONE, which keeps the no-null rule that the callbacks depend
        // on.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (feedAd == null) {
            return Collections.emptyMap();
        }
        return AdapterAdMetadata.fromProvider(feedAd.getMediaExtraInfo());
    }

    @Override
    public String getIconUrl() {
        TTImage icon = feedAd == null ? null : feedAd.getIcon();
        // A missing icon, or a destroyed session, yields an empty string rather than null.
        return icon == null ? "" : icon.getImageUrl();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // Null entries are skipped, so the result can be shorter than the provider list. A new
        // list is built on each call.
        if (feedAd == null || feedAd.getImageList() == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> images = new ArrayList<>();
        for (TTImage image : feedAd.getImageList()) {
            if (image == null) {
                continue;
            }
            images.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
        }
        return images;
    }

    @Override
    public String getTitle() {
        return feedAd == null ? "" : feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd == null ? "" : feedAd.getDescription();
    }

    @Override
    public long getApkSizeBytes() {
        return feedAd == null ? 0L : feedAd.getAppSize();
    }

    @Override
    public int getInteractionType() {
        // interaction type 4 marks an app download ad
        boolean isDownloadApp = feedAd != null && feedAd.getInteractionType() == 4;
        // The host gets 1 for download ads and 0 for everything else, including after destroy.
        return isDownloadApp ? 1 : 0;
    }

    @Override
    public int getImageMode() {
        if (feedAd == null) {
            return 1;
        }
        int imgMode = feedAd.getImageMode();
        // Provider modes 5 and 15 map to host mode 2, and every other mode maps to 1. For example,
        // mode 3 gives 1, and a destroyed session also gives 1.
        return imgMode == 5 || imgMode == 15 ? 2 : 1;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        ComplianceInfo info = feedAd == null ? null : feedAd.getComplianceInfo();
        // Missing compliance data maps to the shared EMPTY value. Otherwise the final field is
        // always an empty string.
        return info == null ? AdapterAppComplianceInfo.EMPTY : new AdapterAppComplianceInfo(
            info.getAppName(),
            info.getAppVersion(),
            info.getDeveloperName(),
            info.getPrivacyUrl(),
            info.getFunctionDescUrl(),
            info.getPermissionUrl(),
            ""
        );
    }

    @Override
    public View getMediaView(Context context) {
        // The context argument is not used. The provider's own ad view is returned, or null after
        // destroy.
        return feedAd == null ? null : feedAd.getAdView();
    }

    @Override
    public void bind(Activity activity, AdapterNativeSplashBinding binding) {
        // Works from a local copy, so a destroy on another thread cannot turn the field null
        // partway through binding.
        TTFeedAd boundAd = feedAd;
        if (boundAd == null) {
            // Precondition: binding a destroyed session fails loudly instead of registering
            // nothing.
            throw new IllegalStateException("csj native ad is null");
        }

        // A new provider container is installed on each bind. The container read back from the
        // binding next is the one used for the logo, for registration, and for later updates.
        binding.installProviderContainer(new FrameLayout(activity));
        FrameLayout container = binding.getHostContainer();
        boundContainer = container;
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();

        Bitmap logoBitmap = boundAd.getAdLogo();
        // When the binding accepts the bitmap it shows the attribution itself. Otherwise the logo
        // view is added to the container, and with a null bitmap no logo is added at all.
        if (!binding.applyProviderAttributionBitmap(logoBitmap)) {
            addCsjAdLogo(activity, container, logoBitmap, binding.getAdLogoLayoutParams());
        }
        boundAd.setActivityForDownloadApp(activity);
        // The initial registration passes the creative views in the swipe slot with no shake
        // views. With doubleWindow they become creative-button views; without it they become
        // non-click views.
        registerInteractionViews(boundAd, container, clickViews, creativeViews, Collections.emptyList());
        boundAd.setDownloadListener(downloadListener);
        boundAd.setVideoAdListener(videoAdListener);
    }

    @Override
    public boolean updateSplashInteractionViews(
        List<View> clickViews,
        List<View> swipeViews,
        List<View> shakeViews
    ) {
        TTFeedAd boundAd = feedAd;
        FrameLayout container = boundContainer;
        // Returns false before bind, because the container is still null, and after destroy. The
        // caller uses this to learn that nothing was registered.
        if (boundAd == null || container == null || released.get()) {
            return false;
        }
        registerInteractionViews(boundAd, container, clickViews, swipeViews, shakeViews);
        return true;
    }

    private void registerInteractionViews(
        TTFeedAd boundAd,
        FrameLayout container,
        List<View> clickViews,
        List<View> swipeViews,
        List<View> shakeViews
    ) {
        List<View> clickableViews = safeViews(clickViews);
        // Maps the lists to provider slots. With doubleWindow, swipe views become creative buttons
        // and shake views become non-click. Without it, there are no creative buttons, swipe views
        // become non-click, and shake views are not passed.
        List<View> creativeButtonViews = doubleWindow ? safeViews(swipeViews) : Collections.emptyList();
        List<View> nonClickViews = doubleWindow ? safeViews(shakeViews) : safeViews(swipeViews);
        boundAd.registerViewForInteraction(
            container,
            null,
            clickableViews,
            creativeButtonViews,
            nonClickViews,
            null,
            new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd nativeAd) {
                    // Each interaction callback is dropped after release, so a late provider event
                    // cannot reach a sink that the host has abandoned.
                    if (released.get()) {
                        return;
                    }
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd nativeAd) {
                    if (released.get()) {
                        return;
                    }
                    eventSink.onCreativeClick(view);
                }

                @Override
                public void onAdShow(TTNativeAd nativeAd) {
                    if (released.get()) {
                        return;
                    }
                    // The show event reports the container captured at registration, not a view
                    // supplied by the provider.
                    eventSink.onShow(container);
                }
            }
        );
    }

    private static List<View> safeViews(List<View> views) {
        // Null and empty lists both become the shared immutable empty list. Any other list is
        // copied, so later changes to the caller's list do not reach the provider.
        return views == null || views.isEmpty() ? Collections.emptyList() : new ArrayList<>(views);
    }

    private void addCsjAdLogo(
        Activity activity,
        FrameLayout container,
        Bitmap bitmap,
        FrameLayout.LayoutParams layoutParams
    ) {
        // Adds at most one logo while an earlier one is still attached. A logo that has been
        // detached lets a new one be added.
        if (adLogoView != null && adLogoView.getParent() != null) {
            return;
        }
        if (bitmap == null) {
            return;
        }

        FrameLayout logoLayout = new FrameLayout(activity);
        ImageView logoImg = new ImageView(activity);
        logoImg.setImageBitmap(bitmap);
        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoLayout.addView(logoImg, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Caller-supplied params are reused, so their gravity and margins apply, but their width
        // and height are overwritten with 32 by 14 dp on that same object.
        FrameLayout.LayoutParams params = layoutParams;
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                AdapterViewSupport.dpToPx(activity, 32),
                AdapterViewSupport.dpToPx(activity, 14)
            );
        }
        params.width = AdapterViewSupport.dpToPx(activity, 32);
        params.height = AdapterViewSupport.dpToPx(activity, 14);
        container.addView(logoLayout, params);
        adLogoView = logoLayout;
    }

    @Override
    public void destroy() {
        // The first call wins, and repeated or concurrent calls return immediately.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        // The fields are cleared before any provider call, so the getters and isValid already
        // report the released state even if a later provider call throws.
        TTFeedAd nativeAd = feedAd;
        feedAd = null;
        boundContainer = null;
        adLogoView = null;

        if (nativeAd != null) {
            // Each listener removal has its own guard, so one failure does not skip the other or
            // the provider destroy. An exception from the provider destroy itself still
            // propagates.
            try {
                nativeAd.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                nativeAd.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            nativeAd.destroy();
        }
    }

    @Override
    public boolean isValid() {
        // Only checks that the ad has not been destroyed. The expiration timestamp is not compared
        // here.
        return feedAd != null;
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public long getPrice() {
        TTFeedAd nativeAd = feedAd;
        // The price comes from the shared helper, or 0 once the ad is released.
        return nativeAd == null ? 0L : Utils.getCSJPrice(nativeAd);
    }

    @Override
    public void sendWin(long winPrice, long loseBiddingPrice, String currency) {
        TTFeedAd nativeAd = feedAd;
        if (nativeAd != null) {
            // Reports winPrice to the provider as a double. Nothing is sent after destroy.
            nativeAd.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long winPrice, String lossReason, String winBidder) {
        TTFeedAd nativeAd = feedAd;
        if (nativeAd != null) {
            // Reports winPrice with the fixed reason code "102" and the winning bidder.
            nativeAd.loss((double) winPrice, "102", winBidder);
        }
    }

    private final TTFeedAd.VideoAdListener videoAdListener = new TTFeedAd.VideoAdListener() {
        // The last duration seen in progress updates, reported when playback completes. It stays 0
        // if no progress update arrived.
        private long duration;

        @Override
        public void onVideoLoad(TTFeedAd ad) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPrepared();
        }

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            if (released.get()) {
                return;
            }
            // The provider's extra code becomes the failure message text.
            eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
        }

        @Override
        public void onVideoAdStartPlay(TTFeedAd ad) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoStart();
        }

        @Override
        public void onVideoAdPaused(TTFeedAd ad) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoAdContinuePlay(TTFeedAd ad) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoResume();
        }

        @Override
        public void onProgressUpdate(long current, long duration) {
            if (released.get()) {
                return;
            }
            // Only records the duration; progress itself is not forwarded.
            this.duration = duration;
        }

        @Override
        public void onVideoAdComplete(TTFeedAd ad) {
            if (released.get()) {
                return;
            }
            // Example: if the last progress update carried duration 15000, completion reports
            // 15000.
            eventSink.onVideoComplete(duration);
        }
    };

    private final TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
        // Deduplication flags scoped to this session's listener. The start flag resets on pause or
        // failure, while the finished and installed flags never reset.
        private final AtomicBoolean isDownloading = new AtomicBoolean(false);
        private final AtomicBoolean hasFinished = new AtomicBoolean(false);
        private final AtomicBoolean hasInstalled = new AtomicBoolean(false);

        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            // A start is reported once per active run. Pause and failure clear the flag, so an
            // active, paused, active sequence reports two starts.
            if (isDownloading.compareAndSet(false, true)) {
                // The size reported is the feed ad's declared app size, not the totalBytes from
                // the callback.
                eventSink.onDownloadStart(getApkSizeBytes(), appName, fileName);
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            isDownloading.set(false);
            eventSink.onDownloadPause(getApkSizeBytes(), totalBytes, currentBytes, appName, fileName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            isDownloading.set(false);
            // The provider gives no error detail here, so a fixed code of -1 and an empty message
            // are sent.
            eventSink.onDownloadFailure(getApkSizeBytes(), totalBytes, currentBytes, appName, fileName, -1, "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            // Finish and install are each reported at most once for the life of the session,
            // however many times the provider repeats them.
            if (hasFinished.compareAndSet(false, true)) {
                eventSink.onDownloadComplete(getApkSizeBytes(), totalBytes, appName, fileName);
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (released.get()) {
                return;
            }
            if (hasInstalled.compareAndSet(false, true)) {
                eventSink.onInstalled(getApkSizeBytes(), appName, fileName);
            }
        }
    };
}
