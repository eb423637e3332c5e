package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The core's side of a self-rendered full-screen ad: its root, media slot, views and the
 * network's attribution mark.
 */
public interface AdapterNativeFullscreenBinding {
    FrameLayout getHostRoot();

    ViewGroup getMediaSlot();

    List<View> getClickViews();

    List<View> getCreativeViews();

    List<View> getDirectDownloadViews();

    boolean applyProviderAttributionBitmap(Bitmap bitmap);

    FrameLayout.LayoutParams createProviderAttributionLayoutParams(int widthDp, int heightDp);

    boolean attachProviderAttributionView(FrameLayout.LayoutParams params);
}
