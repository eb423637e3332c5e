// Stand-in for the GDT ad SDK's self-rendered ad: a plain image ad with no content from a server.
// Binding reports exposure, and the bound click views report clicks.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NativeUnifiedADData {
    private NativeADEventListenerWithClickInfo listener;
    private boolean destroyed;

    NativeUnifiedADData() {
    }

    public String getTitle() {
        return "";
    }

    public String getDesc() {
        return "";
    }

    public String getIconUrl() {
        return "";
    }

    public String getImgUrl() {
        return "";
    }

    public int getPictureWidth() {
        return 0;
    }

    public int getPictureHeight() {
        return 0;
    }

    public int getAdPatternType() {
        return 1;
    }

    public boolean isAppAd() {
        return false;
    }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        return null;
    }

    public int getAppStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    public boolean isValid() {
        return !destroyed;
    }

    public int getECPM() {
        return 0;
    }

    public Map<String, Object> getExtraInfo() {
        return Collections.emptyMap();
    }

    public void setNativeAdEventListener(NativeADEventListenerWithClickInfo listener) {
        this.listener = listener;
    }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                             List<View> customViews, List<View> clickViews) {
        NativeADEventListenerWithClickInfo current = listener;
        if (destroyed || current == null) {
            return;
        }
        for (View view : clickViews) {
            view.setOnClickListener(current::onADClicked);
        }
        // onADExposed fires as soon as the ad is bound, unlike the SDK, which reports exposure
        // once the bound view is actually shown on screen.
        current.onADExposed();
    }

    /**
     * The media view, options and listener are ignored, so no video callback ever fires here,
     * unlike the SDK's video ad.
     */
    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
    }

    public void setVideoMute(boolean muted) {
    }

    // Bidding results go to the network's servers, which the stand-in has not.
    public void sendWinNotification(Map<String, Object> info) {
    }

    public void sendLossNotification(Map<String, Object> info) {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
