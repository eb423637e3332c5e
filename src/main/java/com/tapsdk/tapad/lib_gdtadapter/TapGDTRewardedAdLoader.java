/*
 * Loads reward ads from the provider SDK and returns one session per load through the host
 * callback. A load fails at once unless the SDK init flag is set. Self-rendered requests load
 * native unified ads and wrap the first result in a fullscreen session. Other requests load a
 * reward video ad whose listener forwards events to the session accepted on load. The listener is
 * created before the reward ad object, so it reaches that object through an AtomicReference filled
 * right after construction.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class TapGDTRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        // The flag is checked on every load, so a load issued before init succeeds fails instead
        // of waiting.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "gdt sdk not init");
            return;
        }

        if (request.isSelfRendered()) {
            loadSelfRendered(context, request, callback);
        } else {
            loadHosted(context, request, callback);
        }
    }

    private void loadSelfRendered(Context context,
                                  AdapterRewardLoadRequest request,
                                  AdapterLoadCallback<AdapterRewardSession> callback) {
        NativeUnifiedAD nativeUnifiedAD = new NativeUnifiedAD(context,
                request.getCommon().getPlacementId(),
                new NativeADUnifiedListener() {
                    @Override
                    public void onADLoaded(List<NativeUnifiedADData> list) {
                        // Only the first ad becomes a session, even if adCount asks for more. A
                        // null or empty list, or a null first entry, fails the load.
                        if (list == null || list.isEmpty() || list.get(0) == null) {
                            callback.onFailure(9999, "广告拉取为空");
                            return;
                        }
                        callback.onSuccess(Collections.<AdapterRewardSession>singletonList(
                                new TapGDTNativeFullscreenSession(list.get(0))));
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // A null error is reported as code -1 with an empty message.
                        callback.onFailure(adError == null ? -1 : adError.getErrorCode(),
                                adError == null ? "" : adError.getErrorMsg());
                    }
                });
        nativeUnifiedAD.loadData(request.getCommon().getAdCount());
    }

    private void loadHosted(Context context,
                            final AdapterRewardLoadRequest request,
                            final AdapterLoadCallback<AdapterRewardSession> callback) {
        // Filled right after the reward ad is constructed, so onADLoad can reach it. If it is
        // still empty there, the load fails.
        final AtomicReference<RewardVideoAD> provider = new AtomicReference<>();
        // Set by the first onADLoad. A later onADLoad builds a session but does not call onSuccess
        // again. This field also decides whether errors fail the load or go to the session's sink.
        final AtomicReference<TapGDTRewardSession> accepted = new AtomicReference<>();
        RewardVideoADListener listener = new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                RewardVideoAD loadedAd = provider.get();
                if (loadedAd == null) {
                    callback.onFailure(-1, "GDT 激励视频广告对象为空");
                    return;
                }
                TapGDTRewardSession session = new TapGDTRewardSession(loadedAd);
                if (accepted.compareAndSet(null, session)) {
                    callback.onSuccess(Collections.<AdapterRewardSession>singletonList(session));
                }
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            // The show event is reported on exposure, not on onADShow, with no view because the
            // provider renders the ad itself.
            @Override
            public void onADExpose() {
                acceptedSink().onShow(null);
            }

            @Override
            public void onReward(Map<String, Object> data) {
                // The reward is always reported as verified, with amount and name taken from the
                // request rather than from the provider's data map. The code is 0 and the message
                // is empty.
                acceptedSink().onRewardVerify(
                        true,
                        request.getRewardAmount(),
                        request.getRewardName(),
                        0,
                        "");
            }

            @Override
            public void onADClick() {
                acceptedSink().onClick(null);
            }

            @Override
            public void onVideoComplete() {
                acceptedSink().onVideoComplete(0L);
            }

            @Override
            public void onADClose() {
                acceptedSink().onClose();
            }

            @Override
            public void onError(AdError adError) {
                // Before a session is accepted, an error fails the load. Afterwards it becomes a
                // render failure on the session's sink, which is NONE if the session was
                // destroyed.
                TapGDTRewardSession session = accepted.get();
                int code = adError == null ? -1 : adError.getErrorCode();
                String message = adError == null ? "" : adError.getErrorMsg();
                if (session == null) {
                    callback.onFailure(code, message);
                } else {
                    session.eventSink().onRenderFailure(null, code, message);
                }
            }

            // Events that arrive before acceptance or after destroy go to NONE.
            private AdapterAdEventSink acceptedSink() {
                TapGDTRewardSession session = accepted.get();
                return session == null ? AdapterAdEventSink.NONE : session.eventSink();
            }
        };
        RewardVideoAD rewardVideoAD = new RewardVideoAD(context, request.getCommon().getPlacementId(), listener);
        provider.set(rewardVideoAD);
        // The request's custom data and user id are attached for server-side reward verification.
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setCustomData(request.getRewardExtra())
                .setUserId(request.getUserId())
                .build();
        rewardVideoAD.setServerSideVerificationOptions(options);
        // Called last, after the verification options are set and the provider reference is
        // filled.
        rewardVideoAD.loadAD();
    }
}
