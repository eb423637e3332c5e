/*
 * Loads one TapTap ADN banner and returns it as a single-element session list. It takes the
 * per-context TapAdNative from TapTapADNManagerHolder, builds an AdRequest from the placement id,
 * mina id and query, and maps the listener's load and error events onto the callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.Collections;

public final class TapTapADNBannerLoader implements AdapterBannerLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback) {
        // A null context yields null here, which becomes failure code 9999.
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            callback.onFailure(9999, "tapAdNative is null");
            return;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric placement id before any
        // request is sent. In that case the callback is never called.
        tapAdNative.loadBannerAd(
                new AdRequest.Builder()
                        .withSpaceId(Long.parseLong(request.getPlacementId()))
                        .withMinaId(request.getMinaId())
                        .withQuery(request.getQuery())
                        .build(),
                new TapAdNative.BannerAdListener() {

                    @Override
                    public void onBannerAdLoad(TapBannerAd ad) {
                        // A null banner is reported as failure code -1 instead of an empty
                        // success.
                        if (ad == null) {
                            callback.onFailure(-1, "bannerAd is null");
                            return;
                        }
                        callback.onSuccess(Collections.<AdapterBannerSession>singletonList(new TapTapADNBannerSession(ad)));
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });

    }
}
