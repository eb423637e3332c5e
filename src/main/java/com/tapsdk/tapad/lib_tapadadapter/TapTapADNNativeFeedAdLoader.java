/*
 * Loads TapTap ADN native feed ads and wraps each returned item in a TapTapADNNativeFeedSession.
 * It takes the per-context TapAdNative from TapTapADNManagerHolder, builds the request from the
 * placement id, mina id and query, and passes listener errors straight to the callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

public final class TapTapADNNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        // A null context gives no TapAdNative, which becomes failure code 9999.
        if (tapAdNative == null) {
            callback.onFailure(9999, "tapAdNative is null");
            return;
        }
        // A non-numeric placement id makes Long.parseLong throw before loading, and the callback
        // is not called.
        tapAdNative.loadNativeFeedAd(
                new AdRequest.Builder()
                        .withSpaceId(Long.parseLong(request.getPlacementId()))
                        .withMinaId(request.getMinaId())
                        .withQuery(request.getQuery())
                        .build(),
                new TapAdNative.NativeFeedAdListener() {
                    @Override
                    public void onNativeFeedAdLoad(List<TapFeedAd> list) {
                        List<AdapterNativeFeedSession> successSlots = new ArrayList<>();
                        // Each returned item becomes one session, in the SDK's order, and each
                        // session also receives the context that was passed to load.
                        for (TapFeedAd feedAd : list) {
                            successSlots.add(new TapTapADNNativeFeedSession(context, feedAd));
                        }
                        callback.onSuccess(successSlots);
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });

    }
}
