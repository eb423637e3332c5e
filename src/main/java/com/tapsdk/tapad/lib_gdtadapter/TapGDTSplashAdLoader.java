/*
 * Loads GDT splash ads and returns them to the aggregation layer as sessions through one callback.
 * load fails at once when the GDT init flag is unset. Otherwise self-rendered requests use the
 * native unified API and yield one native session per returned item, and all other requests use a
 * hosted SplashAD that is fetched without being shown and wrapped in one TapGDTSplashSession. In
 * the hosted path the listener and the later session share one-element arrays, so display events
 * reaching the listener are forwarded to the session created in onADLoaded.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapGDTSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(
            Context context,
            AdapterSplashLoadRequest request,
            AdapterLoadCallback<AdapterSplashSession> callback
    ) {
        // The init flag comes from TapGDTManagerHolder. If it is false, the callback fails with
        // code 9999 and no SDK object is created.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "gdt sdk not init");
            return;
        }
        if (request.isSelfRendered()) {
            loadNative(context, request, callback);
        } else {
            loadHosted(context, request, callback);
        }
    }

    private void loadHosted(
            Context context,
            AdapterSplashLoadRequest request,
            AdapterLoadCallback<AdapterSplashSession> callback
    ) {
        // The anonymous listener must read the SplashAD and the session, but both are assigned
        // after the listener is built. One-element arrays are effectively final while their slot
        // can still be set later.
        final SplashAD[] splashADHolder = new SplashAD[1];
        final TapGDTSplashSession[] sessionHolder = new TapGDTSplashSession[1];
        // The long timeout is clamped before the int cast, so 3_000_000_000 becomes 2_147_483_647
        // instead of wrapping to a negative value.
        splashADHolder[0] = new SplashAD(
                context,
                request.getCommon().getPlacementId(),
                new SplashADListener() {
                    @Override
                    public void onADDismissed() {
                        // An event that arrives before onADLoaded created the session finds a null
                        // holder and is dropped.
                        TapGDTSplashSession session = sessionHolder[0];
                        if (session != null) {
                            session.onClose();
                        }
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        callback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                    }

                    @Override
                    public void onADClicked() {
                        TapGDTSplashSession session = sessionHolder[0];
                        if (session != null) {
                            session.onClick();
                        }
                    }

                    @Override
                    public void onADExposure() {
                        TapGDTSplashSession session = sessionHolder[0];
                        if (session != null) {
                            session.onShow();
                        }
                    }

                    @Override
                    public void onADLoaded(long expireTimestamp) {
                        // Only the first onADLoaded creates a session and reports success, so one
                        // SplashAD never produces two success calls.
                        if (sessionHolder[0] != null) {
                            return;
                        }
                        // splashADHolder[0] is already set here because the constructor returned
                        // before fetchAdOnly started loading.
                        sessionHolder[0] = new TapGDTSplashSession(splashADHolder[0], expireTimestamp);
                        callback.onSuccess(Collections.singletonList(sessionHolder[0]));
                    }

                    @Override
                    public void onADPresent() {
                        // no-op
                    }

                    @Override
                    public void onADTick(long tick) {
                        // no-op
                    }
                },
                (int) Math.min(Integer.MAX_VALUE, request.getTimeoutMillis())
        );
        // preLoad runs only when the request asks for provider preloading, and it always runs
        // before fetchAdOnly.
        if (request.isProviderPreload()) {
            splashADHolder[0].preLoad();
        }
        // fetchAdOnly loads without displaying. Display happens later through
        // TapGDTSplashSession.show.
        splashADHolder[0].fetchAdOnly();
    }

    private void loadNative(
            Context context,
            AdapterSplashLoadRequest request,
            AdapterLoadCallback<AdapterSplashSession> callback
    ) {
        final NativeUnifiedAD unifiedAD = new NativeUnifiedAD(
                context,
                request.getCommon().getPlacementId(),
                new NativeADUnifiedListener() {
                    @Override
                    public void onADLoaded(List<NativeUnifiedADData> list) {
                        // A null list and null items are skipped, so success can be reported with
                        // zero sessions rather than as a failure.
                        List<AdapterSplashSession> sessions = new ArrayList<>();
                        if (list != null) {
                            for (NativeUnifiedADData splashItem : list) {
                                if (splashItem == null) {
                                    continue;
                                }
                                sessions.add(new TapGDTNativeSplashSession(splashItem, request, context));
                            }
                        }
                        callback.onSuccess(sessions);
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        callback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                    }
                });
        LoadAdParams loadAdParams = new LoadAdParams();
        // The request's query goes to GDT as the "query" dev-extra entry. getAdCount sets how many
        // items loadData asks for.
        Map<String, String> devExtra = new HashMap<>();
        devExtra.put("query", request.getCommon().getQuery());
        loadAdParams.setDevExtra(devExtra);
        unifiedAD.loadData(
                request.getCommon().getAdCount(),
                loadAdParams
        );
    }
}
