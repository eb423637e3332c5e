/*
 * Loads one TapTap ADN interstitial ad and returns it as a single-element session list. The
 * placement id, mina id and query come from the common part of the interstitial request, the
 * per-context TapAdNative comes from TapTapADNManagerHolder, and SDK errors pass straight to the
 * callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.Collections;

public final class TapTapADNInterstitialAdLoader implements AdapterInterstitialLoader {
    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            // A null context gives no TapAdNative, which becomes failure code 9999.
            callback.onFailure(9999, "tapAdNative is null");
            return;
        }
        // The common request holds the shared fields. A non-numeric placement id makes
        // Long.parseLong throw before loading, and the callback is not called.
        final AdapterLoadRequest common = request.getCommon();
        tapAdNative.loadInterstitialAd(
                new AdRequest.Builder()
                        .withSpaceId(Long.parseLong(common.getPlacementId()))
                        .withMinaId(common.getMinaId())
                        .withQuery(common.getQuery())
                        .build(),
                new TapAdNative.InterstitialAdListener() {

                    @Override
                    public void onError(int code, String message) {
                        callback.onFailure(code, message);
                    }

                    @Override
                    public void onInterstitialAdLoad(TapInterstitialAd tapInterstitialAd) {
                        // The loaded ad is wrapped directly into a one-element list.
                        callback.onSuccess(Collections.<AdapterInterstitialSession>singletonList(new TapTapADNInterstitialSession(tapInterstitialAd)));
                    }
                });
    }
}
