/*
 * Exposes a reward-video ad flow to Godot scripts as a plugin. initMediationAdSdk must run first,
 * to set up and start the ad SDK with the config from buildConfig. After that, loadRewardAd
 * requests an ad described by buildRewardAdslot. When the SDK reports the ad cached, showRewardAD
 * plays it at once, unless set_not_bofang has cleared can_bofang since that load began. Load,
 * cache and reward events reach the script as strings on the single signal as_to_gd, through
 * as_to_godot_string, and the current ad is held in mTTRewardVideoAd until its close callback or
 * destroyAd releases it.
 */
package com.peldadex.android.gromore

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {

    //上下文
    var pluginContext: Context? = null
    var isInitSuccess = false

    //功能函数名称
    var loadMethodName: String? = null

    //穿山甲激励广告
    private var mTTRewardVideoAd: TTRewardVideoAd? = null
    /**
     * Gate read by showRewardAD: each loadRewardAd sets it to true and set_not_bofang clears it,
     * so a script can cancel auto-play of an ad that is still loading.
     */
    var can_bofang: Boolean = true

    /**
     * 返回插件名称
     */
    override fun getPluginName(): String {
        return "GodotAndroidGromore"
    }

    /**
     * 初始化穿山甲SDK
     */
    @UsedByGodot
    fun initMediationAdSdk() {
        // With no attached activity this throws, so the SDK is never started without a context;
        // the application context, not the activity itself, is what gets stored.
        pluginContext = activity?.applicationContext ?: throw IllegalArgumentException("Activity cannot be null")

        // 初始化穿山甲SDK
        TTAdSdk.init(pluginContext, buildConfig(pluginContext!!))
        // The outcome is shown to the user only as a short toast; no signal is sent to the script
        // either way.
        TTAdSdk.start(object : TTAdSdk.Callback{
            override fun success() {
                Toast.makeText(pluginContext, "Gromore初始化成功", Toast.LENGTH_SHORT).show()
            }
            override fun fail(code: Int, msg: String?) {
                Toast.makeText(pluginContext,"Gromore初始化失败",Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Mediation is on, debug logging is off and multi-process support is off.
     */
    private fun buildConfig(ctx: Context): TTAdConfig {
        return TTAdConfig.Builder()
            .appId("YOUR_APP_ID")
            .appName("契约与冒险：英雄传说")
            .useMediation(true).debug(false)
            .themeStatus(0)
            .supportMultiProcess(false)
            .customController(getTTCustomController())
            .build()
    }

    /**
     * An anonymous subclass with no overrides, so every hook keeps the base class behaviour.
     */
    private fun getTTCustomController(): TTCustomController {
        return object : TTCustomController() {}
    }

    /**
     * 建立广告请求配置
     */
    fun buildRewardAdslot(): AdSlot{
        // Names the reward code id and, through MediationAdSlot, asks for sound on; a fresh slot
        // is built on every load.
        return AdSlot.Builder()
            .setCodeId("YOUR_REWARD_CODE_ID")
            .setOrientation(2)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(false) // 可选，是否静音
                    .build()
            )
            .build()
    }

    /**
     * 加载广告，缓存完成后自动播放
     */
    @UsedByGodot
    fun loadRewardAd(){
        // Without an attached activity the load is skipped silently and no signal is emitted.
        val act = activity ?: return
        val adNative = TTAdSdk.getAdManager().createAdNative(act)
        // Resetting the gate here means a set_not_bofang call only affects the load already in
        // progress.
        can_bofang = true

        adNative.loadRewardVideoAd(
            buildRewardAdslot(),
            object : TTAdNative.RewardVideoAdListener{
                override fun onError(errorCode: Int, errorMsg: String?) {
                    Log.d("CSJUnitTest", "广告加载失败")
                    as_to_godot_string("广告加载失败")
                }

                // The no-argument overload does nothing; playback is driven by the overload that
                // receives the ad.
                override fun onRewardVideoCached() {

                }
                override fun onRewardVideoAdLoad(ttRewardVideoAd: TTRewardVideoAd?) {
                    mTTRewardVideoAd = ttRewardVideoAd
                    Log.d("CSJUnitTest", "广告加载成功")
                    as_to_godot_string("广告已加载")
                }
                override fun onRewardVideoCached(ttRewardVideoAd: TTRewardVideoAd?) {
                    Log.d("CSJUnitTest", "广告缓存成功")
                    as_to_godot_string("广告缓存成功")
                    // The ad passed in here is shown, not mTTRewardVideoAd, so playback begins as
                    // soon as caching finishes.
                    showRewardAD(act, ttRewardVideoAd)
                }
            })
    }

    @UsedByGodot
    fun set_not_bofang() {
        can_bofang = false
    }

    fun showRewardAD(act: Activity, ttRewardVideoAd: TTRewardVideoAd?) {
        if (!can_bofang) {
            return;
        }
        // If the ad is missing or its mediation manager is not ready, nothing is shown and no
        // signal is sent.
        if (ttRewardVideoAd != null && ttRewardVideoAd.mediationManager.isReady) {
            val plugin = this
            ttRewardVideoAd.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() {
                    Log.d("CSJUnitTest", "onAdShow")
                }

                override fun onAdVideoBarClick() {
                    Log.d("CSJUnitTest", "onAdVideoBarClick")
                }

                override fun onAdClose() {
                    Log.d("CSJUnitTest", "onAdClose")
                    // Closing releases the ad's mediation resources and clears the stored
                    // reference, so a later destroyAd finds nothing to release.
                    ttRewardVideoAd.mediationManager?.destroy()
                    plugin.mTTRewardVideoAd = null
                }

                override fun onVideoComplete() {
                    Log.d("CSJUnitTest", "onVideoComplete")
                }

                override fun onVideoError() {
                    Log.d("CSJUnitTest", "onVideoError")
                }

                override fun onRewardVerify(
                    rewardVerify: Boolean,
                    rewardAmount: Int,
                    rewardName: String?,
                    errorCode: Int,
                    errorMsg: String?
                ) {
                }

                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                    Log.d("CSJUnitTest", "onRewardArrived")
                    // Only a valid reward reaches the script, as the text "onRewardArrived".
                    if (isRewardValid) {
                        plugin.as_to_godot_string("onRewardArrived")
                    }
                }

                override fun onSkippedVideo() {
                    Log.d("CSJUnitTest", "onSkippedVideo")
                }
            })
            ttRewardVideoAd.showRewardVideoAd(act)
        }
    }

    fun as_to_godot_string(message: String) {
        // Every message shares this one signal, so the script tells events apart by the string's
        // text.
        emitSignal(tikTokSignalInfo.name, message)
    }

    /**
     * One String argument; Godot only exposes signals that getPluginSignals returns.
     */
    private val tikTokSignalInfo =  SignalInfo("as_to_gd", String::class.java)
    override fun getPluginSignals(): Set<SignalInfo> {
        Log.i(javaClass.toString(), "Registering ${tikTokSignalInfo}")
        return setOf(tikTokSignalInfo)
    }

    @UsedByGodot
    fun destroyAd() {
        // If the ad exists but has no mediation manager, nothing is released and the reference is
        // kept.
        if (mTTRewardVideoAd != null) {
            if (mTTRewardVideoAd!!.mediationManager != null) {
                mTTRewardVideoAd!!.mediationManager.destroy()
                mTTRewardVideoAd = null
            }
        }
    }

    @UsedByGodot
    fun helloWorld() {
        // Toasts need the UI thread, so the work is posted there because Godot may call plugin
        // methods from another thread.
        runOnUiThread {
            Toast.makeText(activity, "Hello World", Toast.LENGTH_LONG).show()
            Log.v(pluginName, "Hello World")
        }
    }

}
