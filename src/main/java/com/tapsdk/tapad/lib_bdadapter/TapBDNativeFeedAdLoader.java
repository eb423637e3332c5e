/*
 * Loads native feed ads for one placement and wraps each returned response in a
 * TapBDNativeFeedSession. load() fails with code 9999 unless TapBDManagerHolder has recorded a
 * successful init. Otherwise it starts an asynchronous feed request, and the request's listener
 * reports to the host callback either a list of sessions or a failure carrying the SDK's code and
 * message.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.content.Context;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

public final class TapBDNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {


        if (!TapBDManagerHolder.initSuccess.get()) {
            //以业务侧实现onFailure接口回调为主，这里是避免未初始化尝试请求广告操作
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        String adPlaceId = request.getPlacementId();
        // The manager gets the application context, but each session below keeps the caller's
        // context, which it later uses to build its video view.
        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(context.getApplicationContext(), adPlaceId);
        baiduNativeManager.loadFeedAd(new RequestParameters.Builder().build(), new BaiduNativeManager.FeedAdListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> nativeResponseList) {
                // A null or empty list is reported as failure -1, so onSuccess is never called
                // with an empty list.
                if (nativeResponseList == null || nativeResponseList.isEmpty()) {
                    callback.onFailure(-1, "百度原生信息流广告加载失败：无广告返回");
                    return;
                }
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                for (NativeResponse ad : nativeResponseList) {
                    sessions.add(new TapBDNativeFeedSession(ad, context));
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onNoAd(int code, String msg, NativeResponse nativeResponse) {
                // A null message is replaced by fixed text, so the host always receives a message;
                // the SDK's code is passed through unchanged.
                callback.onFailure(code, msg == null ? "百度原生信息流广告无广告填充" : msg);
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }

            @Override
            public void onLpClosed() {

            }

            @Override
            public void onNativeFail(int code, String msg, NativeResponse nativeResponse) {
                callback.onFailure(code, msg == null ? "百度原生信息流广告加载失败" : msg);
            }
        });
    }
}
