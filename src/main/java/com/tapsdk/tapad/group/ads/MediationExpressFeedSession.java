/*
 * Wraps an adapter express-feed session as a mediation candidate. Render requests are forwarded
 * with options converted from FeedOption, and the base class's click, close, show and render
 * callbacks are relayed to an optional ExpressRenderListener through dispatchCallback. Each
 * override calls super first and then notifies the listener only if one is set at that moment, so
 * the listener must be set before render or show events fire for it to hear them. On render
 * success the rendered view is detached from its parent and wrapped in a DirichletAdView before it
 * is handed over.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.ads.feed.VideoOption;
import com.tapsdk.tapad.group.views.DirichletAdView;

final class MediationExpressFeedSession extends AdapterAdCandidate<AdapterExpressFeedSession> {

    private DirichletExpressFeedAd.ExpressRenderListener renderListener;

    public MediationExpressFeedSession(AdapterExpressFeedSession session) {
        super(session);
    }

    /**
     * A null FeedOption gives MATCH_PARENT width, WRAP_CONTENT height and autoplay on. Autoplay is
     * true when there is no video option or its policy is ALWAYS, and false for any other policy.
     */
    private static AdapterExpressFeedRenderOptions toAdapterOptions(FeedOption opts) {
        int width = opts == null ? ViewGroup.LayoutParams.MATCH_PARENT : opts.expressWidth;
        int height = opts == null ? ViewGroup.LayoutParams.WRAP_CONTENT : opts.expressHeight;
        VideoOption video = opts == null ? null : opts.videoOption;
        boolean autoPlay = video == null || video.autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS;
        return new AdapterExpressFeedRenderOptions(width, height, autoPlay);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() -> renderListener.onAdClicked(view));
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() -> renderListener.onAdClosed(null));
        }
    }

    @Override
    public void onRenderFailure(final View view, final int errCode, final String errMsg) {
        super.onRenderFailure(view, errCode, errMsg);
        if (renderListener != null) {
            // The listener always gets code 200010, with the adapter's details joined into the
            // message, for example track id "t1", code 3 and "timeout" give "t1,3,timeout".
            AdapterAdCandidate.dispatchCallback(() -> renderListener.onRenderFail(
                    view,
                    (DirichletExpressFeedAd) getOuterAd(),
                    200010,
                    getAdnTrackId() + "," + errCode + "," + errMsg
            ));
        }
    }

    @Override
    public void onRenderSuccess(final View view, final float width, final float height) {
        super.onRenderSuccess(view, width, height);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() -> {
                // With no view or no context, a DirichletAdView cannot be built, so the raw view
                // (possibly null) is passed on.
                if (view == null || view.getContext() == null) {
                    renderListener.onRenderSuccess(view);
                    return;
                }
                // An Android View can have only one parent, so it is detached before it is placed
                // in the wrapper.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                DirichletAdView adView = new DirichletAdView(view.getContext());
                adView.setAdContent(view, "express_feed", androidNetworkType());
                renderListener.onRenderSuccess(adView);
            });
        }
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() -> renderListener.onAdShow(view));
        }
    }

    /**
     * Renders without an activity. The overload below passes one through to the adapter.
     */
    public void render(FeedOption adOptions) {
        getSession().render(toAdapterOptions(adOptions));
    }

    public void setExpressRenderListener(DirichletExpressFeedAd.ExpressRenderListener listener) {
        this.renderListener = listener;
    }

    public void render(Activity runtimeActivity, FeedOption adOptions) {
        getSession().render(runtimeActivity, toAdapterOptions(adOptions));
    }
}
