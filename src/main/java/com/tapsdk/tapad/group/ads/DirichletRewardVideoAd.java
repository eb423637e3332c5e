/*
 * Wraps a hosted reward session for the app. The constructor installs an event sink that forwards
 * the session's show, click, close and reward-verify events to the current listener. destroy
 * replaces that sink with NONE before destroying the session. The listener and the destroyed flag
 * are volatile and may be set from any thread. Each forward rereads them, so a new listener gets
 * the next event.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;

/**
 * 激励视频广告: a loaded reward ad over the network's session. Its show, reward and close events
 * reach the interaction listener until it is destroyed.
 */
public final class DirichletRewardVideoAd {
    private final AdapterHostedRewardSession session;
    private volatile RewardAdInteractionListener listener;
    private volatile boolean destroyed;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMessage);
    }

    public DirichletRewardVideoAd(AdapterHostedRewardSession session) {
        this.session = session;
        // The sink is set here, before any listener exists, so events that arrive while no
        // listener is set are dropped, not queued.
        session.setEventSink(new AdapterAdEventSink() {
            @Override
            public void onShow(View view) {
                RewardAdInteractionListener current = listener();
                if (current != null) current.onAdShow();
            }

            @Override
            public void onClick(View view) {
                RewardAdInteractionListener current = listener();
                if (current != null) current.onAdClick();
            }

            @Override
            public void onClose() {
                RewardAdInteractionListener current = listener();
                if (current != null) current.onAdClose();
            }

            @Override
            public void onRewardVerify(boolean verified, int amount, String name, int errorCode, String errorMessage) {
                RewardAdInteractionListener current = listener();
                if (current != null) current.onRewardVerify(verified, amount, name, errorCode, errorMessage);
            }
        });
    }

    /**
     * Gives null once destroyed is set, so an event racing destroy is not forwarded even before
     * the sink is swapped.
     */
    private RewardAdInteractionListener listener() {
        return destroyed ? null : listener;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return !destroyed && session.isValid();
    }

    /**
     * @throws IllegalStateException when the ad is destroyed or no longer valid
     */
    public void showRewardVideoAd(Activity activity) {
        if (!isValid()) throw new IllegalStateException("广告已失效");
        session.show(activity);
    }

    public void destroy() {
        // A second call returns here, so the steps below run again only if two calls race past
        // this check.
        if (destroyed) return;
        destroyed = true;
        // Detaching the sink first keeps events the session raises while it tears down from
        // reaching the listener.
        session.setEventSink(AdapterAdEventSink.NONE);
        session.destroy();
    }
}
