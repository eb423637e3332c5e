/*
 * Wraps one loaded com.qq.e native ad as a full-screen reward or interstitial session, exposing
 * its creative fields, bid price and app compliance data, with empty defaults once the ad
 * reference is gone. `bind` must run exactly once, on a root made by `createActivityRoot`. It
 * registers listeners that forward exposure, click, error, download and video callbacks to
 * whatever event sink is current. Later calls to `updateFullscreenInteractionViews` reuse the
 * activity, container and attribution layout captured by `bind`. `destroy` releases once, clearing
 * that bound state, detaching the media view and destroying the ad, after which getters return
 * defaults and `isValid` is false.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListenerWithClickInfo;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTNativeFullscreenSession implements AdapterNativeRewardSession, AdapterNativeInterstitialSession {

    /**
     * Size in dp handed to the binding to build layout params for the provider attribution tag, 34
     * wide by 16 high.
     */
    private static final int ATTRIBUTION_TAG_WIDTH_DP = 34;
    private static final int ATTRIBUTION_TAG_HEIGHT_DP = 16;
    /**
     * Set once by `destroy`; `bind`, view rebinding, muting and `isValid` all check it.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Flipped by the first successful `bind` and never reset, so a second `bind` throws even after
     * `destroy`.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Makes `onDownloadStart` fire once per download run; pause, completion and failure reset it
     * so a resumed download reports a fresh start.
     */
    private final AtomicBoolean downloadStarted = new AtomicBoolean(false);
    /**
     * Volatile so SDK callbacks on other threads see the latest sink; `setEventSink` keeps it
     * non-null.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Nulled by `destroy`; each method copies it to a local first so a concurrent `destroy` cannot
     * null it mid-call.
     */
    private NativeUnifiedADData ad;
    /**
     * Captured by `bind` for later rebinding and cleared by `destroy`; together with the three
     * fields below they gate `updateFullscreenInteractionViews`.
     */
    private Activity boundActivity;
    private NativeAdContainer boundContainer;
    private FrameLayout.LayoutParams boundAttributionParams;
    private AdapterNativeFullscreenBinding boundBinding;
    /**
     * Created only for video creatives, in `bind`.
     */
    private MediaView mediaView;
    /**
     * Defaults to false; `bind` reads it as the autoplay-muted option, so calling `setVideoMuted`
     * before `bind` decides how the video starts.
     */
    private boolean videoMuted;

    TapGDTNativeFullscreenSession(NativeUnifiedADData ad) {
        this.ad = ad;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // Null is replaced by the no-op sink so callbacks never need a null check.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        NativeUnifiedADData currentAd = ad;
        return currentAd == null ? Collections.<String, Object>emptyMap() : AdapterAdMetadata.fromProvider(currentAd.getExtraInfo());
    }

    @Override
    public long getPrice() {
        NativeUnifiedADData currentAd = ad;
        // Price is the ad's eCPM, or 0 once destroyed.
        return currentAd == null ? 0L : currentAd.getECPM();
    }

    @Override
    public void sendWin(long secondPriceCents, long ourBidCents, String awardedTo) {
        NativeUnifiedADData currentAd = ad;
        if (currentAd != null) {
            // The SDK win notice is built by Utils from the second price and our bid.
            currentAd.sendWinNotification(Utils.getWinMap(secondPriceCents, ourBidCents));
        }
    }

    @Override
    public void sendLoss(long winningPriceCents, String reason, String winnerId) {
        NativeUnifiedADData currentAd = ad;
        if (currentAd != null) {
            currentAd.sendLossNotification(Utils.getLossMap(winningPriceCents, reason, winnerId));
        }
    }

    @Override
    public boolean isValid() {
        NativeUnifiedADData currentAd = ad;
        // Valid only when not released, the ad is still held, and the SDK itself reports it valid.
        return !released.get() && currentAd != null && currentAd.isValid();
    }

    @Override
    public String getTitle() {
        NativeUnifiedADData currentAd = ad;
        return currentAd == null ? "" : value(currentAd.getTitle());
    }

    @Override
    public String getDescription() {
        NativeUnifiedADData currentAd = ad;
        return currentAd == null ? "" : value(currentAd.getDesc());
    }

    @Override
    public String getIconUrl() {
        NativeUnifiedADData currentAd = ad;
        return currentAd == null ? "" : value(currentAd.getIconUrl());
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        NativeUnifiedADData currentAd = ad;
        // A missing or empty image URL yields no images; negative sizes are clamped, so width -1
        // is reported as 0.
        if (currentAd == null || value(currentAd.getImgUrl()).isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new AdapterNativeImage(
                currentAd.getImgUrl(),
                Math.max(0, currentAd.getPictureWidth()),
                Math.max(0, currentAd.getPictureHeight())));
    }

    @Override
    public int getImageMode() {
        NativeUnifiedADData currentAd = ad;
        // Ad pattern 2 is a video creative; report mode 2 (video), else 1 (image)
        return currentAd != null && currentAd.getAdPatternType() == 2 ? 2 : 1;
    }

    @Override
    public int getInteractionType() {
        NativeUnifiedADData currentAd = ad;
        // 1 marks an app-download ad, 0 anything else.
        return currentAd != null && currentAd.isAppAd() ? 1 : 0;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        NativeUnifiedADData currentAd = ad;
        NativeUnifiedADAppMiitInfo info = currentAd == null ? null : currentAd.getAppMiitInfo();
        // No compliance info gives the shared empty value; the seventh field is always an empty
        // string.
        return info == null
                ? AdapterAppComplianceInfo.EMPTY
                : new AdapterAppComplianceInfo(
                        info.getAppName(),
                        info.getVersionName(),
                        info.getAuthorName(),
                        info.getPrivacyAgreement(),
                        info.getDescriptionUrl(),
                        info.getPermissionsUrl(),
                        "");
    }

    @Override
    public long getApkSizeBytes() {
        NativeUnifiedADData currentAd = ad;
        NativeUnifiedADAppMiitInfo info = currentAd == null ? null : currentAd.getAppMiitInfo();
        // Negative package sizes clamp to 0.
        return info == null ? 0L : Math.max(0L, info.getPackageSizeBytes());
    }

    @Override
    public boolean supportsVideoMuteControl() {
        return true;
    }

    @Override
    public FrameLayout createActivityRoot(Activity activity) {
        // The root must be a NativeAdContainer because `bind` rejects any other host root.
        return new NativeAdContainer(activity);
    }

    @Override
    public void bind(final Activity activity, AdapterNativeFullscreenBinding binding) {
        final NativeUnifiedADData currentAd = ad;
        final ViewGroup root = binding.getHostRoot();
        // The compare-and-set is tested last, so a call that fails an earlier check does not use
        // up the single allowed bind.
        if (currentAd == null || released.get()
                || !(root instanceof NativeAdContainer)
                || !bound.compareAndSet(false, true)) {
            throw new IllegalStateException("GDT native full-screen provider is unavailable");
        }

        final NativeAdContainer container = (NativeAdContainer) root;
        boundActivity = activity;
        boundContainer = container;
        boundBinding = binding;
        final ViewGroup mediaRoot = binding.getMediaSlot();
        // App name and size are read once here and frozen into the download callbacks below.
        final NativeUnifiedADAppMiitInfo compliance = currentAd.getAppMiitInfo();
        final String appName = value(compliance == null ? null : compliance.getAppName());
        final long apkSize = compliance == null ? 0L : Math.max(0L, compliance.getPackageSizeBytes());
        currentAd.setNativeAdEventListener(new NativeADEventListenerWithClickInfo() {
            @Override
            public void onADExposed() {
                eventSink.onShow(container);
            }

            @Override
            public void onADClicked(View view) {
                eventSink.onClick(view);
            }

            @Override
            public void onADError(AdError error) {
                eventSink.onRenderFailure(
                        container,
                        error == null ? -1 : error.getErrorCode(),
                        error == null ? "" : error.getErrorMsg());
            }

            @Override
            public void onADStatusChanged() {
                // App status: 1 installed, 4 downloading, 8 downloaded, 16 failed, 32 paused
                int status = currentAd.getAppStatus();
                // Progress is clamped to 0–100 and scaled by the package size: 2,000,000 bytes at
                // 45 gives 900,000; a reported 150 becomes 100 and gives the full size.
                int progress = Math.max(0, Math.min(100, currentAd.getProgress()));
                long current = apkSize * progress / 100L;
                // While downloading, every status change emits progress, but only the first emits
                // a start.
                if (status == 4) {
                    if (downloadStarted.compareAndSet(false, true)) {
                        eventSink.onDownloadStart(apkSize, appName, "");
                    }
                    // The package size is passed as both arguments, as it is for pause and
                    // failure.
                    eventSink.onDownloadProgress(apkSize, apkSize, current, appName, "");
                } else if (status == 32) {
                    downloadStarted.set(false);
                    eventSink.onDownloadPause(apkSize, apkSize, current, appName, "");
                } else if (status == 8) {
                    downloadStarted.set(false);
                    eventSink.onDownloadComplete(apkSize, apkSize, appName, "");
                } else if (status == 1) {
                    eventSink.onInstalled(apkSize, appName, "");
                } else if (status == 16) {
                    downloadStarted.set(false);
                    eventSink.onDownloadFailure(apkSize, apkSize, current, appName, "", -1, "");
                }
            }
        });
        // The attribution params are created once and kept so rebinding places the tag
        // identically.
        FrameLayout.LayoutParams attributionParams =
                binding.createProviderAttributionLayoutParams(ATTRIBUTION_TAG_WIDTH_DP, ATTRIBUTION_TAG_HEIGHT_DP);
        boundAttributionParams = attributionParams;
        // Binding click views as clickable and creative views as custom must precede attaching the
        // attribution view.
        bindCreativeViews(currentAd, activity, container, attributionParams, binding.getClickViews(), binding.getCreativeViews());
        binding.attachProviderAttributionView(attributionParams);

        // Only video creatives get a media view; the slot is emptied first so the media view is
        // its sole child.
        if (getImageMode() == 2) {
            mediaView = new MediaView(activity);
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mediaRoot.removeAllViews();
            mediaRoot.addView(mediaView);
            eventSink.onViewAcquired(mediaView);
            // Autoplay follows the current `videoMuted` value; user controls are disabled.
            currentAd.bindMediaView(
                    mediaView,
                    new VideoOption.Builder()
                            .setAutoPlayMuted(videoMuted)
                            .setAutoPlayPolicy(1)
                            .setNeedCoverImage(true)
                            .setNeedProgressBar(true)
                            .setEnableUserControl(false)
                            .build(),
                    new NativeADMediaListener() {
                        // Duration from `onVideoLoaded`, clamped to 0, and reported on completion;
                        // it stays 0 if completion arrives first.
                        private int durationMs;

                        @Override
                        public void onVideoInit() {
                        }

                        @Override
                        public void onVideoLoading() {
                        }

                        @Override
                        public void onVideoReady() {
                            eventSink.onVideoPrepared();
                        }

                        @Override
                        public void onVideoLoaded(int duration) {
                            durationMs = Math.max(0, duration);
                        }

                        @Override
                        public void onVideoStart() {
                            eventSink.onVideoStart();
                        }

                        @Override
                        public void onVideoPause() {
                            eventSink.onVideoPause();
                        }

                        @Override
                        public void onVideoResume() {
                            eventSink.onVideoResume();
                        }

                        @Override
                        public void onVideoCompleted() {
                            eventSink.onVideoComplete(durationMs);
                        }

                        @Override
                        public void onVideoError(AdError error) {
                            eventSink.onVideoFailure(
                                    error == null ? -1 : error.getErrorCode(),
                                    error == null ? "" : error.getErrorMsg());
                        }

                        @Override
                        public void onVideoStop() {
                            // A stop is reported to the sink as a pause.
                            eventSink.onVideoPause();
                        }

                        @Override
                        public void onVideoClicked() {
                        }
                    });
        }
    }

    @Override
    public boolean updateFullscreenCreativeViews(List<View> creativeViews) {
        // Rebinds with only creative views, so the clickable list becomes empty.
        return updateFullscreenInteractionViews(Collections.<View>emptyList(), creativeViews, Collections.<View>emptyList());
    }

    @Override
    public boolean updateFullscreenInteractionViews(
            List<View> primaryViews,
            List<View> preferredCreativeViews,
            List<View> nativeActionViews) {
        NativeUnifiedADData currentAd = ad;
        Activity activity = boundActivity;
        NativeAdContainer container = boundContainer;
        FrameLayout.LayoutParams attributionParams = boundAttributionParams;
        // Returns false before `bind` or after `destroy`, without touching the ad.
        if (currentAd == null
                || activity == null
                || container == null
                || attributionParams == null
                || released.get()
                || !bound.get()) {
            return false;
        }
        bindCreativeViews(
                currentAd,
                activity,
                container,
                attributionParams,
                primaryViews,
                preferredCreativeViews);
        AdapterNativeFullscreenBinding binding = boundBinding;
        // Released is checked again because `destroy` may have run during the rebind.
        if (binding != null && !released.get()) {
            binding.attachProviderAttributionView(attributionParams);
        }
        return true;
    }

    private static void bindCreativeViews(
            NativeUnifiedADData currentAd,
            Activity activity,
            NativeAdContainer container,
            FrameLayout.LayoutParams attributionParams,
            List<View> primaryViews,
            List<View> preferredViews) {
        // Both lists are copied so later caller changes do not reach the SDK; null becomes an
        // empty list.
        List<View> clickableViews = primaryViews == null
                ? Collections.<View>emptyList()
                : new ArrayList<View>(primaryViews);
        List<View> customViews = preferredViews == null
                ? Collections.<View>emptyList()
                : new ArrayList<View>(preferredViews);
        currentAd.bindAdToView(
                activity,
                container,
                attributionParams,
                customViews,
                clickableViews);
    }

    @Override
    public boolean isVideoMutedByDefault() {
        // Returns the last applied mute state, false unless `setVideoMuted` succeeded.
        return videoMuted;
    }

    @Override
    public void setVideoMuted(boolean muted) {
        NativeUnifiedADData currentAd = ad;
        // Ignored after `destroy`; the state is stored only when it is also pushed to the ad.
        if (currentAd != null && !released.get()) {
            videoMuted = muted;
            currentAd.setVideoMute(muted);
        }
    }

    @Override
    public void destroy() {
        // Compare-and-set makes `destroy` run its body once even under repeated or concurrent
        // calls.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        boundActivity = null;
        boundContainer = null;
        boundAttributionParams = null;
        boundBinding = null;
        MediaView currentMediaView = mediaView;
        mediaView = null;
        // The media view is removed from whatever parent holds it so the host layout drops it.
        if (currentMediaView != null) {
            ViewParent parent = currentMediaView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(currentMediaView);
            }
        }
        NativeUnifiedADData currentAd = ad;
        ad = null;
        if (currentAd != null) {
            // Any throwable from clearing the listener is swallowed so the ad is still destroyed.
            try {
                currentAd.setNativeAdEventListener(null);
            } catch (Throwable ignored) {
            }
            currentAd.destroy();
        }
    }

    private static String value(String text) {
        // Maps null SDK strings to empty so getters never return null.
        return text == null ? "" : text;
    }
}
