/*
 * Loads TapTap ADN express feed ads and wraps each one in a TapTapADNExpressFeedSession sized to
 * the request's accepted width and height in pixels. It takes the per-context TapAdNative from
 * TapTapADNManagerHolder and builds the request from the placement id, query and mina id. Listener
 * errors pass straight through to the callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.List;

public final class TapTapADNExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        // A null context gives no TapAdNative, which becomes failure code 9999.
        if (tapAdNative == null) {
            callback.onFailure(9999, "tapAdNative is null");
            return;
        }
        // A non-numeric placement id makes Long.parseLong throw before loading, and the callback
        // is not called.
        tapAdNative.loadExpressFeedAd(
                new AdRequest.Builder()
                        .withSpaceId(Long.parseLong(request.getPlacementId()))
                        .withQuery(request.getQuery())
                        .withMinaId(request.getMinaId())
                        .build(),
                new TapAdNative.FeedAdListener() {
                    @Override
                    public void onFeedAdLoad(List<TapFeedAd> list) {
                        // A null list or null entries are skipped, so success may carry an empty
                        // list.
                        List<AdapterExpressFeedSession> successSlots = new ArrayList<>();
                        if (list != null) {
                            for (TapFeedAd feedAd : list) {
                                if (feedAd == null) {
                                    continue;
                                }
                                // Every session receives the same accepted width and height taken
                                // from the request.
                                successSlots.add(new TapTapADNExpressFeedSession(feedAd, request.getAcceptedWidthPx(), request.getAcceptedHeightPx()));
                            }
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
