/*
 * Adapts one native feed response to the host's session interface. The getters read the response
 * directly and fall back to empty values, zero or fixed modes once it is null. destroy() is the
 * only place that clears it, and isValid() reports whether that has happened. getMediaView()
 * builds a video view and bind() registers the host's views for interaction, and both relay
 * provider callbacks to the current event sink. Pricing comes from the response's eCPM level, and
 * sendWin and sendLoss pass auction results back to the response.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.INativeVideoListener;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.XNativeView;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapBDNativeFeedSession implements AdapterNativeFeedSession {


    private NativeResponse ad;
    /**
     * Never null, because setEventSink() swaps null for NONE. The callbacks read this field at the
     * moment they fire, so a sink set after bind() or getMediaView() still receives later events.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Held weakly so a session kept by the host does not keep an Activity alive. Once the context
     * has been collected, getMediaView() returns null.
     */
    private final WeakReference<Context> contextRef;

    TapBDNativeFeedSession(NativeResponse ad, Context context) {
        this.ad = ad;
        contextRef = new WeakReference<>(context);
    }


    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (ad == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("request_id", ad.getAdDataForKey("request_id"));
        return AdapterAdMetadata.fromProvider(map);
    }

    @Override
    public float getScore() {
        return 0;
    }

    @Override
    public String getIconUrl() {
        return ad == null ? "" : ad.getIconUrl();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // Returns at most one image, the main picture with its width and height, and returns an
        // empty list after destroy().
        List<AdapterNativeImage> imageList = new ArrayList<>();
        if (ad != null) {
            imageList.add(
                    new AdapterNativeImage(ad.getImageUrl(), ad.getMainPicWidth(), ad.getMainPicHeight())
            );
        }
        return imageList;
    }

    @Override
    public String getTitle() {
        return ad == null ? "" : ad.getTitle();
    }

    @Override
    public String getDescription() {
        return ad == null ? "" : ad.getDesc();
    }

    @Override
    public String getApkSize() {
        return "";
    }

    @Override
    public long getApkSizeBytes() {
        return ad == null ? 0L : ad.getAppSize();
    }

    /**
     * Host type 1 is returned only for provider action type 2. Any other action type, or a
     * destroyed session, gives 0.
     */
    @Override
    public int getInteractionType() {
        // 动作类型2为下载类广告
        return ad != null
                && ad.getAdActionType() == 2
                ? 1 : 0;
    }

    @Override
    public int getImageMode() {
        // Video material gives image mode 2, and every other material type, including a destroyed
        // session, gives 1.
        return ad != null && ad.getMaterialType() == NativeResponse.MaterialType.VIDEO ? 2 : 1;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        if(ad ==null){
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(ad.getBrandName(),ad.getAppVersion(),ad.getPublisher(),ad.getAppPrivacyLink(),ad.getAppFunctionLink(),ad.getAppPermissionLink(),ad.getAdLogoUrl());
    }

    @Override
    public View getMediaView() {
        // Read once, so the player's callbacks keep this response after destroy() drops the field.
        NativeResponse ad = this.ad;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Each call builds a new player view with its own listener attached.
        XNativeView video = new XNativeView(context);
        video.setShowProgress(true);
        video.setProgressBarColor(Color.GRAY);
        video.setProgressBackgroundColor(Color.BLACK); //设置进度条背景色
        video.setProgressHeightInDp(1); //设置进度条高度
        video.setNativeItem(ad);
        video.setUseDownloadFrame(true);
        video.setVideoMute(true);
        video.setNativeVideoListener(new INativeVideoListener() {
            @Override
            public void onRenderingStart() {
                eventSink.onVideoStart();
            }

            @Override
            public void onPause() {
                eventSink.onVideoPause();
            }

            @Override
            public void onResume() {
                eventSink.onVideoResume();
            }

            @Override
            public void onCompletion() {
                eventSink.onVideoComplete(ad.getDuration());
            }
            @Override
            public void onError() {
                // The player's error callback gives no cause, so failures are reported with code 0
                // and fixed text.
                eventSink.onVideoFailure(0,"native video error");
            }
        });
        video.render();
        return video;
    }

    /**
     * Does nothing when the session is destroyed or the binding has no container. Otherwise it
     * installs a fresh, empty FrameLayout through installProviderContainer() and registers the
     * container, click views and creative views with the response. The method is synchronized on
     * the session, so two concurrent binds run one after the other.
     */
    @Override
    public synchronized void bind(Activity activity, AdapterNativeFeedBinding receiver) {
        // Read once, so the interaction callbacks keep this response after destroy() drops the
        // field.
        NativeResponse ad = this.ad;
        FrameLayout container = receiver.getContainer();
        List<View> clickViews = receiver.getClickViews();
        List<View> creativeViews = receiver.getCreativeViews();
        if (ad == null || container == null) {
            return;
        }
        FrameLayout providerContainer = new FrameLayout(activity);
        receiver.installProviderContainer(providerContainer);

        ad.registerViewForInteraction(container, clickViews, creativeViews, new NativeResponse.AdInteractionListener() {

            // Holds the last estimated byte count, so that pause and failure events can report how
            // far the download got.
            long curBytes;
            // Makes onDownloadStart fire once per run of progress updates. Any non-progress status
            // clears it, so a download that resumes after a pause or failure reports a new start.
            final AtomicBoolean downloadStart = new AtomicBoolean(false);

            @Override
            public void onADExposed() {
                // Exposure is reported with the host's container as the view that was shown.
                eventSink.onShow(container);
            }

            @Override
            public void adActRewardSuccess() {

            }

            @Override
            public void adActReward(int i) {

            }

            @Override
            public void onAdUnionClick() {

            }

            @Override
            public void onAdClick() {
                eventSink.onClick(null);
            }

            @Override
            public void onADStatusChanged() {
                int state = ad.getDownloadStatus();
                // 以下为下载状态监听回调信息，包括下载中、下载完成、暂停、安装完成、下载失败
                if (state >= 0 && state <= 100) {
                    // 下载中，已下载字节数按百分比估算
                    if (downloadStart.compareAndSet(false, true)) {
                        eventSink.onDownloadStart(ad.getAppSize(), ad.getBrandName(), "");
                    }
                    // The status is read as a percent, and the division happens first. For
                    // example, with an app size of 12,345 bytes and status 40, this gives 12345 /
                    // 100 = 123, then 123 * 40 = 4,920.
                    curBytes = ad.getAppSize() / 100 * state;
                    eventSink.onDownloadProgress(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "");
                } else {
                    downloadStart.set(false);
                    // 101:下载完成 102:暂停下载 103:安装完成 104:下载失败
                    if (state == 101) {
                        eventSink.onDownloadComplete(ad.getAppSize(), ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (state == 102) {
                        eventSink.onDownloadPause(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "");
                    }
                    if (state == 103) {
                        eventSink.onInstalled(ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (state == 104) {
                        eventSink.onDownloadFailure(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "", 0, "");
                    }

                }
            }

            @Override
            public void onADExposureFailed(int code) {

            }
        });
    }

    @Override
    public void destroy() {
        // This only drops the reference. Afterwards the getters return empty values and the
        // pricing and bidding calls do nothing.
        ad = null;
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }

    @Override
    public long getPrice() {
        if (ad == null) return 0;
        long price = 0;
        try {
            // The eCPM level is parsed as a whole number. A value that does not parse, including
            // null, leaves the price at 0.
            price = Long.parseLong(ad.getECPMLevel());
        } catch (RuntimeException e) {
        }
        return price;
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String awardedTo) {
        if (ad == null) {
            return;
        }
        // Reports the win price and the second price, packed together by Utils.getSecondInfo().
        ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
    }

    @Override
    public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        if (ad == null) {
            return;
        }
        // Reports the winner's price, the loss reason and the winning bidder, packed together by
        // Utils.getWinInfo().
        ad.biddingFail(Utils.getWinInfo(winnerPrice, reason, winnerBidder), null);
    }
}
