/*
 * Wraps one loaded provider native ad as a splash session. It exposes the creative's text, images,
 * compliance data and bid data, binds the ad into host views, and forwards provider callbacks to
 * the host's event sink. bind must run before updateSplashInteractionViews, which reuses the
 * activity, container, attribution params and binding that bind stored. A video view is bound only
 * if getMediaView was called before bind. destroy sets the shared released flag once; after that
 * the forwarding callbacks return early and the ad data is dropped and destroyed.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListenerWithClickInfo;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTNativeSplashSession implements AdapterNativeSplashSession {

    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000). It is added once to the
     * construction time to give a fixed expirationTimestamp.
     */
    private static final long DEFAULT_EXPIRATION_MILLIS = 30L * 60L * 1000L;

    /**
     * Held weakly so the session does not keep the load-time context alive. getMediaView falls
     * back to it only when the caller passes no context.
     */
    private final WeakReference<Context> contextRef;
    private final AdapterSplashLoadRequest request;
    /**
     * Not final because destroy sets it to null. Every getter treats null as an empty or zero
     * result, so the getters can be called after destroy.
     */
    private NativeUnifiedADData adData;
    /**
     * These three fields are captured by bind and reused by updateSplashInteractionViews. destroy
     * clears them, so later updates return false.
     */
    private Activity boundActivity;
    private NativeAdContainer boundContainer;
    private FrameLayout.LayoutParams boundAttributionParams;
    /**
     * Created lazily by getMediaView and then cached. It is volatile so a view assigned on one
     * thread is seen on others.
     */
    private volatile MediaView mediaView;
    /**
     * Starts muted. bind passes it to setAutoPlayMuted, so a setVideoMuted call made before bind
     * decides the autoplay mute state.
     */
    private boolean videoMuted = true;
    /**
     * Set only by destroy. Each forwarding callback checks it so nothing reaches the sink after
     * release.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * True from the first downloading status until a completed, installed, failed or paused
     * status, or until destroy. While true, onDownloadStart is not sent again and further download
     * confirmations are cancelled.
     */
    private final AtomicBoolean haveDownloading = new AtomicBoolean(false);
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    private AdapterNativeSplashBinding boundBinding;

    /**
     * Never null, because setEventSink substitutes NONE. Callbacks can therefore call it without a
     * check.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Maps provider video callbacks onto the sink while the session is not released. Init,
     * loading, loaded and clicked events are dropped.
     */
    private final NativeADMediaListener mediaListener = new NativeADMediaListener() {
        @Override
        public void onVideoInit() {
        }

        @Override
        public void onVideoReady() {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPrepared();
        }

        @Override
        public void onVideoLoading() {
        }

        @Override
        public void onVideoStart() {
            if (released.get()) {
                return;
            }
            eventSink.onVideoStart();
        }

        @Override
        public void onVideoPause() {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoResume() {
            if (released.get()) {
                return;
            }
            eventSink.onVideoResume();
        }

        @Override
        public void onVideoCompleted() {
            if (released.get()) {
                return;
            }
            // Completion always carries 0 as its value.
            eventSink.onVideoComplete(0L);
        }

        @Override
        public void onVideoStop() {
            if (released.get()) {
                return;
            }
            // A provider stop is reported to the sink as a pause, the same as onVideoPause.
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoError(AdError adError) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoFailure(adError.getErrorCode(), adError.getErrorMsg());
        }

        @Override
        public void onVideoLoaded(int duration) {
        }

        @Override
        public void onVideoClicked() {
        }
    };

    TapGDTNativeSplashSession(NativeUnifiedADData adData,
                              AdapterSplashLoadRequest request,
                              Context context) {
        this.adData = adData;
        this.request = request;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void setEventSink(AdapterAdEventSink adEventSink) {
        this.eventSink = adEventSink == null ? AdapterAdEventSink.NONE : adEventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // After destroy this returns an empty map instead of reading provider extra info.
        return adData == null
                ? Collections.<String, Object>emptyMap()
                : AdapterAdMetadata.fromProvider(adData.getExtraInfo());
    }

    @Override
    public String getIconUrl() {
        return adData == null ? "" : adData.getIconUrl();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // Returns the main image first, then the image list entries. The main image carries the
        // provider's picture size, while list entries get 0 x 0. For example, a main URL plus a
        // two-entry list yields three images.
        if (adData == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> out = new ArrayList<>();
        addImageInfo(out, adData.getImgUrl(), adData.getPictureWidth(), adData.getPictureHeight());
        List<String> imageList = adData.getImgList();
        if (imageList != null) {
            for (String img : imageList) {
                addImageInfo(out, img, 0, 0);
            }
        }
        return out;
    }

    private void addImageInfo(List<AdapterNativeImage> out,
                              String url,
                              int width,
                              int height) {
        // Null or empty URLs are skipped, so a creative with no main image URL yields only its
        // list entries.
        if (out == null || url == null || url.length() == 0) {
            return;
        }
        out.add(new AdapterNativeImage(url, width, height));
    }

    @Override
    public String getTitle() {
        return adData == null ? "" : adData.getTitle();
    }

    @Override
    public String getDescription() {
        return adData == null ? "" : adData.getDesc();
    }

    @Override
    public long getApkSizeBytes() {
        // Without app compliance info (for example, for a non-app ad or after destroy) the size is
        // 0.
        NativeUnifiedADAppMiitInfo info = adData == null ? null : adData.getAppMiitInfo();
        return info == null ? 0L : info.getPackageSizeBytes();
    }

    @Override
    public int getInteractionType() {
        // Returns 1 for app ads and 0 for everything else, including after destroy.
        return adData != null && adData.isAppAd() ? 1 : 0;
    }

    /**
     * Every non-video pattern maps to mode 1. getMediaView and bind create and bind a video view
     * only when this returns 2.
     */
    @Override
    public int getImageMode() {
        // Pattern type 2 is a video creative
        return adData != null && adData.getAdPatternType() == 2 ? 2 : 1;
    }

    @Override
    public boolean isVideoMutedByDefault() {
        return videoMuted;
    }

    @Override
    public void setVideoMuted(boolean muted) {
        // Ignored after destroy or without ad data, so videoMuted keeps its previous value in
        // those cases.
        if (adData == null || released.get()) {
            return;
        }
        videoMuted = muted;
        adData.setVideoMute(muted);
    }

    @Override
    public boolean supportsVideoMuteControl() {
        return true;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        NativeUnifiedADAppMiitInfo info = adData == null ? null : adData.getAppMiitInfo();
        if (info == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
                info.getAppName(),
                info.getVersionName(),
                info.getAuthorName(),
                info.getPrivacyAgreement(),
                info.getDescriptionUrl(),
                info.getPermissionsUrl(),
                "");
    }

    @Override
    public android.view.View getMediaView(Context context) {
        // Only video creatives get a view. Repeated calls return the same cached MediaView, so the
        // host and bind refer to one instance.
        if (getImageMode() != 2) {
            return null;
        }
        if (mediaView != null) {
            return mediaView;
        }
        // A passed context takes priority. Otherwise the weakly held load context is used, and
        // that may already be cleared.
        Context src = context == null ? contextRef.get() : context;
        if (src == null) {
            return null;
        }
        MediaView view = new MediaView(src);
        // The size comes from the request's image size, then its common accepted size, then the
        // screen.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                resolveWidth(src),
                resolveHeight(src)));
        view.setVisibility(View.VISIBLE);
        mediaView = view;
        return view;
    }

    /**
     * Throws if there is no ad data, for example after destroy. The provider container is
     * installed into the host layout before views are bound into it. The attribution params are
     * read once and stored for later rebinds. Calling bind again installs a new container and
     * replaces the stored state.
     */
    @Override
    public void bind(Activity activity, AdapterNativeSplashBinding binding) {
        NativeUnifiedADData ad = adData;
        if (ad == null) {
            throw new IllegalStateException("gdt native ad is null");
        }

        NativeAdContainer adContainer = new NativeAdContainer(activity);
        binding.installProviderContainer(adContainer);
        boundActivity = activity;
        boundContainer = adContainer;
        this.boundBinding = binding;

        final FrameLayout adRoot = binding.getHostContainer();
        final List<android.view.View> clickViews = binding.getClickViews();
        final List<android.view.View> creativeViews = binding.getCreativeViews();
        // Stored so that updateSplashInteractionViews passes the same logo placement when it
        // rebinds.
        boundAttributionParams = binding.getAdLogoLayoutParams();
        bindInteractionViews(ad, activity, adContainer, boundAttributionParams, clickViews, creativeViews);
        binding.attachProviderAttributionView(boundAttributionParams);

        // appName and apkSize are captured once when the listener is built. Every download event
        // therefore reports the values known at bind time.
        ad.setNativeAdEventListener(new NativeADEventListenerWithClickInfo() {
            final String appName = getComplianceInfo().getAppName();
            final long apkSize = getApkSizeBytes();

            @Override
            public void onADExposed() {
                if (released.get()) {
                    return;
                }
                // Exposure reports the host container as the shown view, not the provider
                // container.
                eventSink.onShow(adRoot);
            }

            @Override
            public void onADClicked(android.view.View view) {
                if (released.get()) {
                    return;
                }
                eventSink.onClick(view);
            }

            @Override
            public void onADError(AdError adError) {
                if (released.get()) {
                    return;
                }
                eventSink.onRenderFailure(adRoot, adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADStatusChanged() {
                if (released.get()) {
                    return;
                }
                // 4 downloading, 8 downloaded, 1 installed, 16 failed, 32 paused
                int appStatus = ad.getAppStatus();
                // The statuses are checked independently. A repeated downloading status reports a
                // start only once, because startDownload uses compareAndSet. Each other listed
                // status clears the flag first, so a later download can report a new start and be
                // confirmed again.
                if (appStatus == 4) {
                    startDownload(appName, apkSize);
                }
                if (appStatus == 8) {
                    stopDownload();
                    // On completion the full size is reported as both the total and the current
                    // byte count.
                    eventSink.onDownloadComplete(apkSize, apkSize, appName, "");
                }
                if (appStatus == 1) {
                    stopDownload();
                    eventSink.onInstalled(apkSize, appName, "");
                }
                if (appStatus == 16) {
                    stopDownload();
                    // The current bytes come from the provider's progress percentage via
                    // currentBytes. The error code is fixed at -1.
                    eventSink.onDownloadFailure(
                            apkSize, apkSize, currentBytes(ad, apkSize), appName, "", -1, "");
                }
                if (appStatus == 32) {
                    stopDownload();
                    eventSink.onDownloadPause(
                            apkSize, apkSize, currentBytes(ad, apkSize), appName, "");
                }
            }
        });

        // If getMediaView was not called before bind, no video view is bound and mediaListener
        // receives no events.
        if (mediaView != null && getImageMode() == 2) {
            // The autoplay mute setting follows videoMuted as it is at bind time. User control is
            // disabled.
            ad.bindMediaView(
                    mediaView,
                    new VideoOption.Builder()
                            .setAutoPlayMuted(videoMuted)
                            .setAutoPlayPolicy(1)
                            .setNeedCoverImage(true)
                            .setNeedProgressBar(true)
                            .setEnableUserControl(false)
                            .build(),
                    mediaListener);
        }

        // For double-window requests no listener is installed here. Otherwise a confirmation is
        // accepted without a prompt, unless the session is released or a download is already
        // running, in which case it is cancelled.
        if (!request.isDoubleWindow()) {
            ad.setDownloadConfirmListener(new DownloadConfirmListener() {
                @Override
                public void onDownloadConfirm(Activity activity,
                                              int complianceType,
                                              String privacyUrl,
                                              DownloadConfirmCallBack callback) {
                    if (released.get()) {
                        callback.onCancel();
                        return;
                    }
                    if (haveDownloading.get()) {
                        callback.onCancel();
                    } else {
                        callback.onConfirm();
                    }
                }
            });
        }
    }

    /**
     * Rebinds new views into the container created by bind, with extra click views appended after
     * the regular ones. Returns false before bind or after destroy. released is checked again
     * before reattaching the attribution view, since destroy may run in between.
     */
    @Override
    public boolean updateSplashInteractionViews(List<android.view.View> clickViews,
                                                List<android.view.View> creativeViews,
                                                List<android.view.View> extraClickViews) {
        NativeUnifiedADData ad = adData;
        Activity activity = boundActivity;
        NativeAdContainer container = boundContainer;
        if (ad == null || activity == null || container == null || released.get()) {
            return false;
        }
        List<android.view.View> allClickViews = new ArrayList<>();
        if (clickViews != null) {
            allClickViews.addAll(clickViews);
        }
        if (extraClickViews != null) {
            allClickViews.addAll(extraClickViews);
        }
        bindInteractionViews(
                ad,
                activity,
                container,
                boundAttributionParams,
                allClickViews,
                creativeViews);
        AdapterNativeSplashBinding binding = boundBinding;
        if (binding != null && !released.get()) {
            binding.attachProviderAttributionView(boundAttributionParams);
        }
        return true;
    }

    /**
     * Both lists are copied so the provider gets its own lists, independent of the caller's. Null
     * lists become empty lists.
     */
    private static void bindInteractionViews(NativeUnifiedADData ad,
                                             Activity activity,
                                             NativeAdContainer container,
                                             FrameLayout.LayoutParams attributionParams,
                                             List<android.view.View> clickViews,
                                             List<android.view.View> creativeViews) {
        ad.bindAdToView(
                activity,
                container,
                attributionParams,
                creativeViews == null
                        ? Collections.<android.view.View>emptyList()
                        : new ArrayList<>(creativeViews),
                clickViews == null
                        ? Collections.<android.view.View>emptyList()
                        : new ArrayList<>(clickViews));
    }

    private void startDownload(String appName, long apkSize) {
        if (released.get()) {
            return;
        }
        // compareAndSet guarantees one onDownloadStart per download, even when the downloading
        // status is reported several times.
        if (haveDownloading.compareAndSet(false, true)) {
            eventSink.onDownloadStart(apkSize, appName, "");
        }
    }

    private void stopDownload() {
        haveDownloading.set(false);
    }

    /**
     * Progress is clamped to 0..100 and multiplied before dividing. For example, apkSize
     * 50,000,000 at progress 40 gives 20,000,000, and progress 150 gives the full 50,000,000. Any
     * exception from the provider yields 0.
     */
    private long currentBytes(NativeUnifiedADData ad, long apkSize) {
        try {
            return apkSize * (Math.max(0, Math.min(100, ad.getProgress()))) / 100L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Uses the request's image width first, then the common accepted width, then the screen. A
     * value of 0 or below counts as unset.
     */
    private int resolveWidth(Context context) {
        if (request.getAcceptedImageWidthPx() > 0) {
            return request.getAcceptedImageWidthPx();
        }
        if (request.getCommon().getAcceptedWidthPx() > 0) {
            return request.getCommon().getAcceptedWidthPx();
        }
        return resolveScreenDimension(context, true);
    }

    /**
     * Follows the same fallback order as resolveWidth, but for height.
     */
    private int resolveHeight(Context context) {
        if (request.getAcceptedImageHeightPx() > 0) {
            return request.getAcceptedImageHeightPx();
        }
        if (request.getCommon().getAcceptedHeightPx() > 0) {
            return request.getCommon().getAcceptedHeightPx();
        }
        return resolveScreenDimension(context, false);
    }

    /**
     * Orientation 1 (portrait) makes the width the shorter side and orientation 2 (landscape) the
     * longer. For example, a 1080 x 2400 screen gives 1080 x 2400 for 1 and 2400 x 1080 for 2.
     * Any other value uses the raw screen size.
     */
    private int resolveScreenDimension(Context context, boolean width) {
        int screenWidthPx = AdapterViewSupport.screenWidthPx(context);
        int screenHeightPx = AdapterViewSupport.screenHeightPx(context);
        if (request.getScreenOrientation() == 1) {
            return width ? Math.min(screenWidthPx, screenHeightPx) : Math.max(screenWidthPx, screenHeightPx);
        }
        if (request.getScreenOrientation() == 2) {
            return width ? Math.max(screenWidthPx, screenHeightPx) : Math.min(screenWidthPx, screenHeightPx);
        }
        return width ? screenWidthPx : screenHeightPx;
    }

    /**
     * Only the first call does any work. The bound activity, container, params and binding are
     * cleared, and adData is set to null before the provider ad is touched, so getters see the
     * session as released. The ad's event and download listeners are detached before ad.destroy,
     * and failures while detaching are ignored so that destroy still runs.
     */
    @Override
    public void destroy() {
        if (!released.compareAndSet(false, true)) {
            return;
        }
        stopDownload();
        boundActivity = null;
        boundContainer = null;
        boundAttributionParams = null;
        boundBinding = null;
        NativeUnifiedADData ad = adData;
        adData = null;
        if (ad != null) {
            try {
                ad.setNativeAdEventListener(null);
            } catch (Exception ignored) {
            }
            try {
                ad.setDownloadConfirmListener(null);
            } catch (Exception ignored) {
            }
            ad.destroy();
        }
        mediaView = null;
    }

    /**
     * False after destroy, because adData is then null.
     */
    @Override
    public boolean isValid() {
        return adData != null && adData.isValid();
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public long getPrice() {
        // The bid price is the provider's eCPM, and 0 after destroy.
        return adData == null ? 0L : adData.getECPM();
    }

    /**
     * awardedTo is not forwarded; only the two prices go into the win map built by Utils.
     */
    @Override
    public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        if (adData != null) {
            adData.sendWinNotification(Utils.getWinMap(secondPrice, ownPrice));
        }
    }

    @Override
    public void sendLoss(long winnerEcpm, String loserReason, String winnerAdNetworkName) {
        if (adData != null) {
            adData.sendLossNotification(Utils.getLossMap(winnerEcpm, loserReason, winnerAdNetworkName));
        }
    }
}
