// Stand-in for the TopOn (AnyThink) reward video ad of one placement. No network: a load succeeds
// for a non-blank placement id once the SDK is started, and fails through the listener otherwise;
// showing the loaded ad plays it (play start, reward, play end, closed) and uses it up. Callbacks
// arrive on the main thread, as the SDK delivers them.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {
    public static final String CODE_NOT_STARTED = "2001";
    public static final String CODE_NO_PLACEMENT = "2002";
    public static final String CODE_NOT_READY = "2003";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private ATRewardVideoListener listener;
    private ATAdInfo ready;
    private boolean loading;
    private int adsLoaded;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isAdReady() {
        return ready != null;
    }

    public synchronized void load() {
        if (loading) {
            return;
        }
        final AdError error;
        if (placementId == null || placementId.trim().isEmpty()) {
            error = new AdError(CODE_NO_PLACEMENT, "placement id is empty");
        } else if (!ATSDK.isReady()) {
            error = new AdError(CODE_NOT_STARTED, "SDK is not initialised");
        } else {
            error = null;
        }
        loading = true;
        main.post(() -> {
            synchronized (this) {
                loading = false;
                if (error == null && ready == null) {
                    ready = new ATAdInfo(placementId, ++adsLoaded);
                }
            }
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailed(error);
            }
        });
    }

    public void show(Activity activity) {
        final ATAdInfo ad;
        synchronized (this) {
            ad = activity == null ? null : ready;
            if (ad != null) {
                ready = null;
            }
        }
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onRewardedVideoAdPlayFailed(new AdError(CODE_NOT_READY, "no ad ready to show"),
                        new ATAdInfo(placementId, 0));
                return;
            }
            listener.onRewardedVideoAdPlayStart(ad);
            listener.onReward(ad);
            listener.onRewardedVideoAdPlayEnd(ad);
            listener.onRewardedVideoAdClosed(ad);
        });
    }
}
