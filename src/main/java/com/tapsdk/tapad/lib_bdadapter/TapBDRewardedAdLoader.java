/*
 * Loads one rewarded video and hands it to the host as a TapBDRewardSession. load() first checks
 * that TapBDManagerHolder has initialized and that the context is an Activity, failing with code
 * 9999 if either check fails. It then creates the ad with a listener and starts loading. The
 * listener is built before the ad exists, so it finds the ad through the provider reference and
 * the session through the accepted reference. Playback events go to that session's sink, or to
 * NONE if no session has been accepted yet.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class TapBDRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {


        if (!TapBDManagerHolder.initSuccess.get()) {
            //以业务侧实现onFailure接口回调为主，这里是避免未初始化尝试请求广告操作
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            //以业务侧实现onFailure接口回调为主，这里是避免context类型不正确情况
            callback.onFailure(9999, "context必须是Activity");
            return;
        }
        AtomicReference<RewardVideoAd> provider = new AtomicReference<>();
        // Holds the single session given to the host. The compareAndSet in onAdLoaded() ensures
        // that a repeated load callback does not report a second success.
        AtomicReference<TapBDRewardSession> accepted = new AtomicReference<>();
        RewardVideoAd.RewardVideoAdListener listener = new RewardVideoAd.RewardVideoAdListener() {

            private AdapterAdEventSink sink() {
                TapBDRewardSession session = accepted.get();
                return session == null ? AdapterAdEventSink.NONE : session.eventSink();
            }

            @Override
            public void onAdFailed(String msg) {
                callback.onFailure(-1, msg == null ? "百度激励视频广告加载失败" : msg);
            }

            @Override
            public void onAdLoaded() {
                RewardVideoAd ad = provider.get();
                // The ad is stored in provider only after its constructor returns, so a load
                // callback that arrives earlier finds null and is reported as failure -1.
                if (ad == null) {
                    callback.onFailure(-1, "百度激励视频广告对象为空");
                    return;
                }
                TapBDRewardSession session = new TapBDRewardSession(ad);
                if (accepted.compareAndSet(null, session)) {
                    callback.onSuccess(Collections.singletonList(session));
                }
            }

            @Override
            public void onAdShow() {
                sink().onShow(null);
            }

            @Override
            public void onAdClick() {
                sink().onClick(null);
            }

            @Override
            public void onAdSkip(float playScale) {
                sink().onSkip();
            }

            @Override
            public void onAdClose(float playScale) {
                sink().onClose();
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }

            @Override
            public void playCompletion() {
                // Completion is reported with a length of 0, because no duration is read from the
                // ad here.
                sink().onVideoComplete(0);
            }

            @Override
            public void onRewardVerify(boolean verified, Map<String, Object> rewardInfo) {
                // The amount and name come from the request, not the provider. The provider's map
                // is ignored, and verified is passed through as the verify result.
                sink().onRewardVerify(verified, request.getRewardAmount(), request.getRewardName(), 0, "");
            }
        };
        RewardVideoAd ad = new RewardVideoAd(context, request.getCommon().getPlacementId(), listener);
        // The ad is stored before load() is called, so onAdLoaded() can find it for any callback
        // caused by that load.
        provider.set(ad);
        ad.setShowDialogOnSkip(false);//跳过的时候是否弹出Dialog
        // An empty user id or reward extra is left unset instead of being passed to the ad. Both
        // values must be non-null, because isEmpty() is called on them.
        if (!request.getUserId().isEmpty()) {//服务器回调参数--用户标识
            ad.setUserId(request.getUserId());
        }
        if (!request.getRewardExtra().isEmpty()) {//服务器回调参数
            ad.setExtraInfo(request.getRewardExtra());
        }
        ad.load();
    }

}
