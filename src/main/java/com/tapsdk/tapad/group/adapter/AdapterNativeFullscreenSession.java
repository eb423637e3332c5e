package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A self-rendered full-screen ad: the core lays out its content and binds its views once.
 * Image mode 2 is video, 1 image; interaction type 1 is an app download, 0 anything else.
 */
public interface AdapterNativeFullscreenSession extends AdapterSession {
    String getIconUrl();

    List<AdapterNativeImage> getImages();

    String getTitle();

    String getDescription();

    long getApkSizeBytes();

    int getInteractionType();

    int getImageMode();

    AdapterAppComplianceInfo getComplianceInfo();

    boolean supportsVideoMuteControl();

    default boolean isVideoMutedByDefault() {
        return false;
    }

    default void setVideoMuted(boolean muted) {
    }

    FrameLayout createActivityRoot(Activity activity);

    void bind(Activity activity, AdapterNativeFullscreenBinding binding);

    boolean updateFullscreenCreativeViews(List<View> creativeViews);

    boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews);
}
