/*
 * Loads template-rendered feed ads from the GDT SDK and wraps each returned ad view in a
 * TapGDTExpressFeedSession. Each load call first checks the shared init flag, then builds a fresh
 * LoadAttempt that owns the provider loader, a view-to-session map and a one-shot completion flag.
 * Provider callbacks for render, exposure, click and close find the session by its view in the map
 * and forward the event. Destroying a session removes its map entry, so later provider events for
 * that view are dropped.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;
import android.util.Log;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GDT 原生模板信息流广告加载器。
 */
public final class TapGDTExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(
        Context context,
        AdapterLoadRequest request,
        AdapterLoadCallback<AdapterExpressFeedSession> callback
    ) {
        // The flag is set only by the start listener in TapGDTManagerHolder, so any load before a
        // successful SDK start fails at once with 9999 and never reaches the provider.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "gdt sdk not init");
            return;
        }
        // Each call gets its own attempt object, so the session map and completion flag are never
        // shared between requests.
        new LoadAttempt(context, request, callback).start();
    }

    private static final class LoadAttempt {
        private final AdapterLoadCallback<AdapterExpressFeedSession> callback;
        private final NativeExpressAD nativeExpressAd;
        private final int adCount;
        /**
         * Keyed by the provider's view object because every per-ad listener callback passes only
         * the view; this map is how an event reaches its session.
         */
        private final ConcurrentHashMap<NativeExpressADView, TapGDTExpressFeedSession> sessions =
            new ConcurrentHashMap<>();
        /**
         * Guards the load callback so that at most one of onSuccess or onFailure is delivered,
         * whichever provider callback arrives first.
         */
        private final AtomicBoolean loadFinished = new AtomicBoolean(false);

        LoadAttempt(
            Context context,
            AdapterLoadRequest request,
            AdapterLoadCallback<AdapterExpressFeedSession> callback
        ) {
            this.callback = callback;
            this.adCount = request.getAdCount();
            // Pixels are converted to dp and truncated by the int cast, so for example 2.7 dp
            // becomes 2, and a very small pixel value can truncate to 0.
            int width = (int) AdapterViewSupport.pxToDp(context, request.getAcceptedWidthPx());
            int height = (int) AdapterViewSupport.pxToDp(context, request.getAcceptedHeightPx());
            // A zero height is sent as -2 and a zero width as -1 instead of a zero size; for
            // example an accepted height of 0 px gives 0 dp and becomes -2.
            if (height == 0) {
                height = -2;
            }
            if (width == 0) {
                width = -1;
            }
            nativeExpressAd = new NativeExpressAD(
                context,
                new ADSize(width, height),
                request.getPlacementId(),
                new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        // After the load has already completed, a late no-ad report is only
                        // logged, so the caller never sees a failure after a success.
                        if (loadFinished.compareAndSet(false, true)) {
                            callback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                        } else {
                            Log.i("TapADN", "广告渲染失败，失败原因" + adError.getErrorCode() + "," + adError.getErrorMsg());
                        }
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView nativeExpressADView) {
                        // Returns null for views this attempt never stored or whose session was
                        // destroyed, in which case the event is ignored.
                        TapGDTExpressFeedSession session = sessions.get(nativeExpressADView);
                        if (session != null) {
                            session.onRenderFailure();
                        }
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                        TapGDTExpressFeedSession session = sessions.get(nativeExpressADView);
                        if (session != null) {
                            session.onRenderSuccess();
                        }
                    }

                    @Override
                    public void onADExposure(NativeExpressADView nativeExpressADView) {
                        TapGDTExpressFeedSession session = sessions.get(nativeExpressADView);
                        if (session != null) {
                            session.onShow();
                        }
                    }

                    @Override
                    public void onADClicked(NativeExpressADView nativeExpressADView) {
                        TapGDTExpressFeedSession session = sessions.get(nativeExpressADView);
                        if (session != null) {
                            session.onClick();
                        }
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> adList) {
                    // Ignores a second loaded report, or one that follows onNoAD, so the caller's
                    // callback completes only once.
                    if (!loadFinished.compareAndSet(false, true)) {
                        return;
            }
                        List<AdapterExpressFeedSession> sessionList = new ArrayList<>();
                        // A null list or one whose entries are all null still reports success,
                        // with an empty session list.
                        if (adList != null) {
                            for (NativeExpressADView ad : adList) {
                                if (ad == null) {
                                    continue;
                                }
                                TapGDTExpressFeedSession session = new TapGDTExpressFeedSession(
                                    nativeExpressAd,
                                    ad,
                        () -> sessions.remove(ad)
                                );
                                // Stored before onSuccess runs, so render or exposure events that
                                // follow the caller's handling always find their session.
                                sessions.put(ad, session);
                                sessionList.add(session);
                            }
                        }
                        callback.onSuccess(sessionList);
                    }

                    @Override
                    public void onADClosed(NativeExpressADView nativeExpressADView) {
                        TapGDTExpressFeedSession session = sessions.get(nativeExpressADView);
                        if (session != null) {
                            session.onClose();
                        }
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                    }
                }
            );
        }

        /**
         * Must run after the constructor has built the listener and loader; adCount is the number
         * of ads requested from the provider.
         */
        void start() {
            nativeExpressAd.loadAD(adCount);
        }
    }
}
