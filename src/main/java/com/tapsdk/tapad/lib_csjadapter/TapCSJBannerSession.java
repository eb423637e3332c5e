/*
 * Adapts one TTNativeExpressAd banner to the host banner session interface. The constructor binds
 * interaction, dislike and download listeners that forward to the current event sink; each reads
 * the volatile field once and drops the event while it is null. getView triggers a single render
 * and forces the view's layout params to the resolved pixel size. show attaches that view to the
 * Activity's content FrameLayout at the top or bottom. Price, metadata and win or loss reports go
 * straight to the ad.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJBannerSession implements AdapterBannerSession {

    private final TTNativeExpressAd ad;
    private final int bannerWidthPx;
    private final int bannerHeightPx;
    /**
     * Ensures ad.render() runs only on the first getView call, however often the host asks for the
     * view.
     */
    private final AtomicBoolean renderRequested = new AtomicBoolean(false);

    /**
     * Null until the host sets it, with no NONE default, so every callback checks for null.
     */
    private volatile AdapterAdEventSink eventSink;

    TapCSJBannerSession(TTNativeExpressAd ad, Context context, int bannerWidthPx, int bannerHeightPx) {
        this.ad = ad;
        this.bannerWidthPx = bannerWidthPx;
        this.bannerHeightPx = bannerHeightPx;
        bindInteractionEvents();
        bindDislike(context);
        bindDownloadEvents();
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink;
    }

    private void bindInteractionEvents() {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClick(view);
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onShow(view);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderFailure(view, code, msg);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The size is applied before the sink is notified, so the host already sees the
                // rendered view at banner size.
                applyBannerLayout(view);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderSuccess(view, width, height);
                }
            }
        });
    }

    private void bindDislike(Context context) {
        // The dislike callback needs an Activity; with any other context, dislike never produces a
        // close event. Exceptions thrown while binding are swallowed so construction still
        // completes.
        if (!(context instanceof Activity)) {
            return;
        }
        try {
            ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    AdapterAdEventSink sink = eventSink;
                    if (sink != null) {
                        // Any dislike selection is reported as a close, whatever option was
                        // chosen.
                        sink.onClose();
                    }
                }

                @Override
                public void onCancel() {
                    // NO-OP
                }

                @Override
                public void onShow() {
                    // NO-OP
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    private void bindDownloadEvents() {
        ad.setDownloadListener(new TTAppDownloadListener() {
            // Per-listener flags de-duplicate events. Start fires once per active run and can fire
            // again after a pause or failure resets downloading. Complete and installed fire at
            // most once for this ad.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
                // NO-OP
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    return;
                }
                if (downloading.compareAndSet(false, true)) {
                    sink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                // Clearing the flag lets the next onDownloadActive report a fresh start.
                downloading.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // The SDK callback carries no error code or text, so -1 and an empty message
                    // are sent.
                    sink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null && finished.compareAndSet(false, true)) {
                    sink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null && installed.compareAndSet(false, true)) {
                    sink.onInstalled(0L, appName, fileName);
                }
            }
        });
    }

    @Override
    public View getView() {
        if (renderRequested.compareAndSet(false, true)) {
            ad.render();
        }
        View view = ad.getExpressAdView();
        applyBannerLayout(view);
        return view;
    }

    @Override
    public boolean show(Activity activity, int position, int offsetPx) {
        if (activity == null) {
            return false;
        }
        // getView also triggers the first render and applies the banner size.
        View adView = getView();
        if (adView == null) {
            return false;
        }
        // Returns false without changing anything if the activity is null, the view is null, or
        // the content view is not a FrameLayout.
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) {
            return false;
        }

        // Detaches the view from any earlier parent first, because addView throws
        // IllegalStateException for a view that already has a parent.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
        // Position 0 means top and any other value means bottom; offsetPx becomes the matching
        // margin. For example, position 1 with offset 48 places the banner 48 px above the bottom
        // edge, centred horizontally.
        if (position == 0) {
            params.setMargins(0, offsetPx, 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else {
            params.setMargins(0, 0, 0, offsetPx);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        ((FrameLayout) contentView).addView(adView, params);
        return true;
    }

    private void applyBannerLayout(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        FrameLayout.LayoutParams params;
        // Copying existing FrameLayout params keeps their margins and gravity, and other params
        // keep only their size. Width and height are then always overwritten with the banner size.
        if (currentParams instanceof FrameLayout.LayoutParams) {
            params = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) currentParams);
        } else if (currentParams != null) {
            params = new FrameLayout.LayoutParams(currentParams);
        } else {
            params = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
        }
        params.width = bannerWidthPx;
        params.height = bannerHeightPx;
        view.setLayoutParams(params);
    }

    @Override
    public void destroy() {
        ad.destroy();
    }

    @Override
    public long getPrice() {
        return Utils.getCSJPrice(ad);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public void sendWin(long ecpm, long secondEcpm, String auctionId) {
        // The SDK takes the price as a double, e.g. 500 becomes 500.0.
        this.ad.win((double) ecpm);
    }

    @Override
    public void sendLoss(long winEcpm, String auctionId, String winnerAdn) {
        // The loss is reported with the fixed reason string "102" plus the winning price and
        // bidder name.
        this.ad.loss((double) winEcpm, "102", winnerAdn);
    }
}
