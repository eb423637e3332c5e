/*
 * Wraps a provider `TTFeedAd` as a full-screen native session that serves both the reward and
 * interstitial interfaces. Each getter copies `ad` into a local once and returns an empty string,
 * empty list or zero once `destroy` has cleared it. `bind` may succeed only once and must precede
 * the interaction-view updates. It records the host root and media slot, applies the logo and
 * registers views. For video ads it moves the provider video view into the slot, and it attaches
 * the listeners. The interaction, download and video listeners are fields that read the volatile
 * sink when they fire, so a sink set after `bind` still receives events.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJNativeFullscreenSession implements AdapterNativeRewardSession, AdapterNativeInterstitialSession {

    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Set at the start of `bind`, before any work, so a `bind` that throws partway cannot be
     * retried.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * True while a download is in progress. It is cleared on pause, failure and finish, so each
     * new download reports a start event.
     */
    private final AtomicBoolean downloadStarted = new AtomicBoolean(false);

    /**
     * Not final because `destroy` sets it to null. Methods read it into a local so the null check
     * and the later use see the same object.
     */
    private TTFeedAd ad;
    private FrameLayout boundRoot;
    private ViewGroup boundMediaSlot;
    /**
     * Volatile so provider callbacks on other threads see the latest sink.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJNativeFullscreenSession(TTFeedAd ad) {
        this.ad = ad;
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        eventSink = sink == null ? AdapterAdEventSink.NONE : sink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        TTFeedAd current = ad;
        return current == null
                ? Collections.emptyMap()
                : AdapterAdMetadata.fromProvider(current.getMediaExtraInfo());
    }

    @Override
    public String getIconUrl() {
        TTFeedAd current = ad;
        TTImage icon = current == null ? null : current.getIcon();
        // A missing icon or icon URL yields "".
        return icon == null ? "" : value(icon.getImageUrl());
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        TTFeedAd current = ad;
        if (current == null) return Collections.emptyList();

        ArrayList<AdapterNativeImage> output = new ArrayList<>();
        // Video ads supply only their cover image, and other ads supply their full image list.
        // `addImage` drops entries with no URL.
        if (isVideo(current)) {
            addImage(output, current.getVideoCoverImage());
        } else if (current.getImageList() != null) {
            for (TTImage image : current.getImageList()) addImage(output, image);
        }
        return output;
    }

    @Override
    public String getTitle() {
        TTFeedAd current = ad;
        return current == null ? "" : value(current.getTitle());
    }

    @Override
    public String getDescription() {
        TTFeedAd current = ad;
        return current == null ? "" : value(current.getDescription());
    }

    @Override
    public long getApkSizeBytes() {
        TTFeedAd current = ad;
        // Negative sizes clamp to 0, for example -1 becomes 0.
        return current == null ? 0L : Math.max(0L, current.getAppSize());
    }

    @Override
    public int getInteractionType() {
        TTFeedAd current = ad;
        return current != null && current.getInteractionType() == 4 ? 1 : 0;
    }

    @Override
    public int getImageMode() {
        TTFeedAd current = ad;
        // Video modes, as decided by `isVideo`, map to 2 and everything else maps to 1.
        return current != null && isVideo(current) ? 2 : 1;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        TTFeedAd current = ad;
        ComplianceInfo info = current == null ? null : current.getComplianceInfo();
        if (info == null) return AdapterAppComplianceInfo.EMPTY;
        return new AdapterAppComplianceInfo(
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
    public boolean supportsVideoMuteControl() {
        return false;
    }

    @Override
    public FrameLayout createActivityRoot(Activity activity) {
        return new FrameLayout(activity);
    }

    @Override
    public void bind(Activity activity, AdapterNativeFullscreenBinding binding) {
        TTFeedAd current = ad;
        // Throws if the ad was destroyed or released, or if `bind` was already called.
        if (current == null || released.get() || !bound.compareAndSet(false, true)) {
            throw new IllegalStateException("CSJ native full-screen provider is unavailable");
        }

        // The root and slot must be stored before `registerInteractionViews`, which adds the slot
        // to the click views. `onShow` later reports this root.
        boundRoot = binding.getHostRoot();
        boundMediaSlot = binding.getMediaSlot();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();
        try {
            // Any failure while reading or applying the logo is swallowed so attribution cannot
            // abort `bind`.
            Bitmap logoBitmap = current.getAdLogo();
            if (logoBitmap != null) binding.applyProviderAttributionBitmap(logoBitmap);
        } catch (Throwable ignored) {
        }

        current.setActivityForDownloadApp(activity);
        registerInteractionViews(
                current,
                boundRoot,
                clickViews,
                creativeViews,
                binding.getDirectDownloadViews()
        );

        if (isVideo(current)) {
            View providerMedia = current.getAdView();
            // The sink is told about the acquired view before the null check, so it also sees a
            // null view.
            eventSink.onViewAcquired(providerMedia);
            if (providerMedia == null) {
                throw new IllegalStateException("CSJ native full-screen video view is unavailable");
            }
            // Android rejects adding a view that already has a parent, so the provider view is
            // detached from any previous parent first.
            ViewParent oldParent = providerMedia.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(providerMedia);
            }
            // Clearing the slot leaves the provider video as its only child, filling it in both
            // directions.
            boundMediaSlot.removeAllViews();
            boundMediaSlot.addView(providerMedia, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The listeners are attached after view registration. The video listener is attached only
        // for video ads.
        current.setDownloadListener(downloadListener);
        if (isVideo(current)) current.setVideoAdListener(videoListener);
    }

    @Override
    public boolean updateFullscreenCreativeViews(List<View> creativeViews) {
        // Only creative views are re-registered here. `registerInteractionViews` still adds the
        // media slot as a click view.
        return updateFullscreenInteractionViews(
                Collections.emptyList(),
                creativeViews,
                Collections.emptyList()
        );
    }

    @Override
    public boolean updateFullscreenInteractionViews(
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews
    ) {
        TTFeedAd current = ad;
        FrameLayout root = boundRoot;
        // Returns false, registering nothing, before a successful `bind` or after `destroy`.
        if (current == null || root == null || released.get() || !bound.get()) {
            return false;
        }
        registerInteractionViews(
                current,
                root,
                clickViews,
                creativeViews,
                directDownloadViews
        );
        return true;
    }

    private void registerInteractionViews(
            TTFeedAd current,
            FrameLayout root,
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews
    ) {
        // Copies the caller's lists so adding the slot never changes them. The `contains` check
        // keeps the slot from being added twice.
        List<View> mainClickViews = clickViews == null ? new ArrayList<>() : new ArrayList<>(clickViews);
        if (boundMediaSlot != null && !mainClickViews.contains(boundMediaSlot)) {
            mainClickViews.add(boundMediaSlot);
        }
        // Every registration passes the same `interactionListener` field, so re-registering does
        // not change where events go.
        current.registerViewForInteraction(
                root,
                null,
                mainClickViews,
                creativeViews == null ? Collections.emptyList() : new ArrayList<>(creativeViews),
                directDownloadViews == null ? Collections.emptyList() : new ArrayList<>(directDownloadViews),
                null,
                interactionListener
        );
    }

    @Override
    public void destroy() {
        // Only the first call proceeds, and later calls return at once.
        if (!released.compareAndSet(false, true)) return;
        TTFeedAd current = ad;
        // References are cleared before the provider teardown so concurrent getters already see
        // null and return defaults.
        ad = null;
        boundRoot = null;
        boundMediaSlot = null;
        if (current != null) {
            // Each listener is detached in its own try, so an exception from one still lets the
            // other detach and `current.destroy()` run.
            try {
                current.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                current.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            current.destroy();
        }
    }

    @Override
    public boolean isValid() {
        // False after `destroy`, or if the session was built with a null ad.
        return !released.get() && ad != null;
    }

    @Override
    public long getPrice() {
        TTFeedAd current = ad;
        return current == null ? 0L : Utils.getCSJPrice(current);
    }

    @Override
    public void sendWin(long winnerPrice, long loserBid, String loserAdnId) {
        TTFeedAd current = ad;
        // Only the winning price is forwarded, and nothing is sent once the ad is cleared.
        if (current != null) current.win((double) winnerPrice);
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String winnerAdnId) {
        TTFeedAd current = ad;
        if (current != null) {
            // Sends the fixed reason string "102" with the winner price and winner id.
            current.loss((double) winnerPrice, "102", winnerAdnId);
        }
    }

    private final TTNativeAd.AdInteractionListener interactionListener =
            new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd nativeAd) {
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd nativeAd) {
                    eventSink.onCreativeClick(view);
                }

                @Override
                public void onAdShow(TTNativeAd nativeAd) {
                    // Reports the root stored by `bind`, which is null after `destroy`.
                    eventSink.onShow(boundRoot);
                }
            };

    private final TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
            // Start fires on the first active callback of each download. Progress then follows on
            // every callback, even when the total is 0.
            if (downloadStarted.compareAndSet(false, true)) {
                // `getApkSizeBytes` reads the current ad, so it reports 0 once the session is
                // destroyed.
                eventSink.onDownloadStart(getApkSizeBytes(), appName, fileName);
            }
            eventSink.onDownloadProgress(getApkSizeBytes(), totalBytes, currentBytes, appName, fileName);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
            downloadStarted.set(false);
            eventSink.onDownloadPause(getApkSizeBytes(), totalBytes, currentBytes, appName, fileName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
            downloadStarted.set(false);
            eventSink.onDownloadFailure(getApkSizeBytes(), totalBytes, currentBytes, appName, fileName, -1, "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            // Resetting the flag lets a later download report its own start event.
            downloadStarted.set(false);
            eventSink.onDownloadComplete(getApkSizeBytes(), totalBytes, appName, fileName);
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            // Forwarded on every callback, with no once-only guard.
            eventSink.onInstalled(getApkSizeBytes(), appName, fileName);
        }
    };

    private final TTFeedAd.VideoAdListener videoListener = new TTFeedAd.VideoAdListener() {
        private long durationMs;

        @Override
        public void onVideoLoad(TTFeedAd nativeAd) {
            eventSink.onVideoPrepared();
        }

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
        }

        @Override
        public void onVideoAdStartPlay(TTFeedAd nativeAd) {
            eventSink.onVideoStart();
        }

        @Override
        public void onVideoAdPaused(TTFeedAd nativeAd) {
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoAdContinuePlay(TTFeedAd nativeAd) {
            eventSink.onVideoResume();
        }

        @Override
        public void onProgressUpdate(long currentMs, long totalMs) {
            // Keeps the latest total, clamped at 0, and completion reports it. If no update
            // arrived, completion reports 0.
            durationMs = Math.max(0L, totalMs);
        }

        @Override
        public void onVideoAdComplete(TTFeedAd nativeAd) {
            eventSink.onVideoComplete(durationMs);
        }
    };

    /**
     * Image modes 5 and 15 count as video. This decides the image list, the image mode, the media
     * slot setup and whether the video listener is attached.
     */
    private static boolean isVideo(TTFeedAd ad) {
        int mode = ad.getImageMode();
        return mode == 5 || mode == 15;
    }

    private static void addImage(List<AdapterNativeImage> output, TTImage image) {
        // `value()` turns a null URL into "", so images with a null or empty URL are skipped.
        if (image == null || value(image.getImageUrl()).isEmpty()) return;
        output.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
