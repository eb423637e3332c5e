/*
 * Wraps a rewarded video ad SDK as a Godot Android plugin that Godot scripts drive through init,
 * load, show and readiness-check calls. init must run first, because it stores the application
 * context that loadRewardVideoAd uses to build one shared ad object. That object and its listener
 * are created on the first load call, and later load and show calls reuse it. Status changes are
 * sent to Godot as text through the single as_to_gd signal. retryCount counts show calls made
 * while no ad exists, and the loaded, play-end and close callbacks reset it.
 */
package com.selvabex.NewtoponAD.android

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {
    var context: Context? = null
    /**
     * Counts show calls that found no ad object; it is cleared to zero when an ad loads, finishes
     * playing or is closed.
     */
    private var retryCount = 0
    private val MAX_RETRY_COUNT = 999


    var rewardAd: ATRewardVideoAd? = null

    /**
     * 初始化，开启网络日志
     */
    @UsedByGodot
    fun init(appid: String, appkey: String) {
        // The application context outlives the activity; the Elvis throw makes init fail outright
        // when the plugin has no activity.
        this.context = activity?.applicationContext ?: throw IllegalArgumentException("Activity cannot be null")
        // The SDK is initialized with the app id and key before start and before any ad object is
        // created.
        ATSDK.init(context, appid, appkey)
        ATSDK.setNetworkLogDebug(true)
        ATSDK.start()
        as_to_godot_string("sdk初始化中")
        Log.d("ToponGodot", "sdk初始化中")
    }


    /**
     * 加载激励视频广告，首次调用时创建广告并设置回调，已就绪则直接通知，否则开始加载
     */
    @UsedByGodot
    fun loadRewardVideoAd(placementid: String) {
        val tag = javaClass.toString()
        // The ad and its listener are built only once, so later calls go straight to the readiness
        // check and a different placementid is not used.
        if (rewardAd == null) {
            rewardAd = ATRewardVideoAd(context, placementid)
            val rewardVideoListener = object : ATRewardVideoListener {
                override fun onRewardedVideoAdLoaded() {
                    retryCount = 0
                    as_to_godot_string("广告已加载")
                    Log.d(tag, "广告已加载")

                }

                override fun onRewardedVideoAdFailed(error: AdError) {
                    as_to_godot_string("广告加载失败")
                    Log.e(tag, "广告加载失败: ${error.fullErrorInfo}")
                }

                override fun onRewardedVideoAdPlayStart(entity: ATAdInfo) {
                    // Loading of the next ad starts as soon as the current one begins playing, so
                    // a later show can find it ready.
                    rewardAd!!.load()
                    as_to_godot_string("广告播放开始")
                    Log.d(tag, "广告播放开始111")
                }

                override fun onRewardedVideoAdPlayEnd(entity: ATAdInfo) {
                    retryCount = 0
                    as_to_godot_string("广告播放结束")
                    Log.d(tag, "广告播放结束")
                }

                override fun onRewardedVideoAdPlayFailed(error: AdError, entity: ATAdInfo) {
                    as_to_godot_string("广告播放失败")
                    Log.e(tag, "广告播放失败")
                    Log.e(tag, error.code)
                    Log.d(tag, error.fullErrorInfo)

                }

                override fun onRewardedVideoAdClosed(entity: ATAdInfo) {
                    retryCount = 0
                    as_to_godot_string("广告被关闭")
                    Log.d(tag, "广告被关闭")
                }

                override fun onRewardedVideoAdPlayClicked(entity: ATAdInfo) {
                    as_to_godot_string("广告被点击")

                    Log.d(tag, "广告被点击")

                }

                override fun onReward(entity: ATAdInfo) {
                    as_to_godot_string("奖励发放")
                    Log.d(tag, "奖励发放")

                }

            }
            rewardAd!!.setAdListener(rewardVideoListener)
        }
        // An ad that is already ready is reported at once with the same message as the loaded
        // callback, and no new load is made.
        if (rewardAd!!.isAdReady) {
            as_to_godot_string("广告已加载")
            Log.d(tag, "广告已经准备好")
        } else {
            rewardAd!!.load()
            Log.d(tag, "正在加载广告")
        }

    }

    // 展示激励视频广告，广告为空时自动加载并计数，超过最大重试次数后通知失败。
    @UsedByGodot
    fun showRewardVideoAd(placementid: String) {
        val tag = javaClass.toString()
        //如果广告为空，重新加载
        if (rewardAd == null) {
            Log.d(tag, "广告为空,重新加载")
            // This call creates the ad object, so the next show takes the else branch. For
            // example, a first call with no ad leaves retryCount at 1.
            loadRewardVideoAd(placementid)
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++
                Log.d(tag, "第 $retryCount 次尝试加载广告")
            } else {
                Log.e(tag, "广告加载失败超过最大重试次数")
                as_to_godot_string("广告加载失败，已达到最大重试次数")
            }
        } else {


            if (rewardAd!!.isAdReady) {
                as_to_godot_string("开始播放广告111")
                // The ad is presented over the current activity.
                rewardAd!!.show(activity)
            } else {
                Log.d(tag, "广告未准备好，重新加载广告")
                // When the ad is not ready, only a load is requested and nothing is shown, so
                // Godot must call show again later.
                rewardAd!!.load()
            }
        }


    }

    @UsedByGodot
    fun isAdReady(): Boolean {
        // Returns false while no ad object has been created yet.
        if (rewardAd != null) {
            if (rewardAd!!.isAdReady) {
                return true
            }
        }
        return false
    }

    @UsedByGodot
    private fun helloWorld() {
        // Toasts must be shown on the UI thread, so the work is posted there.
        runOnUiThread {
            Toast.makeText(activity, "Hello World", Toast.LENGTH_LONG).show()
            as_to_godot_string("hhhhhhhhhhhhhhhhhhhhhhhhh")
            Log.v(pluginName, "Hello World")
        }
    }

    fun as_to_godot_string(msg: String) {
        // Emits by signal name; Godot only receives it because the same SignalInfo is returned
        // from getPluginSignals.
        emitSignal(tikTokSignalInfo.name, msg)
    }

    private val tikTokSignalInfo = SignalInfo("as_to_gd", String::class.java)

    override fun getPluginSignals(): Set<SignalInfo> {
        val tag = javaClass.toString()
        Log.i(tag, "Registering $tikTokSignalInfo")

        // Godot registers only the signals returned here; as_to_gd carries one String argument.
        return setOf(tikTokSignalInfo)
    }


    /**
     * Godot scripts find the plugin singleton by this name.
     */
    override fun getPluginName() = "GodotAndroid_toponAD"
}
