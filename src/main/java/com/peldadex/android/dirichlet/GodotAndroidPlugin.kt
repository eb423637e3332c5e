/*
 * Connects a Godot game to the Dirichlet aggregated reward-video ad SDK and reports every outcome
 * to Godot as a string on one signal. Godot initializes the SDK first and then calls
 * loadRewardAdWithSlot. A load made while initialization is still running is parked in
 * pendingSpaceId and started once onInitSuccess runs. Every SDK callback is re-posted to the UI
 * thread and checked against activeRequestId, a serial that invalidateCurrentRequest bumps, so
 * callbacks from cancelled or replaced requests are dropped and their ad objects destroyed. The
 * shown, play-started and reward-emitted id fields let each of those events happen only once per
 * request.
 */
package com.peldadex.android.dirichlet

import android.util.Log
import com.tapsdk.tapad.group.DirichletAdConfig
import com.tapsdk.tapad.group.DirichletAdCustomController
import com.tapsdk.tapad.group.DirichletAdManager
import com.tapsdk.tapad.group.DirichletAdNative
import com.tapsdk.tapad.group.DirichletAdRequest
import com.tapsdk.tapad.group.DirichletSdk
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

// UsedByGodot 注解用于标记要从 Godot 引擎调用的方法。
class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot){

    // 返回插件的名称。
    override fun getPluginName() = TAG

    // 返回一组要注册的信号。
    override fun getPluginSignals(): Set<SignalInfo> {
        // The only signal carries one String argument, which holds one of the event names from the
        // companion object.
        return setOf(adSignalInfo)
    }

    @UsedByGodot
    fun initDirichletAdSdk(mediaId: String, mediaName: String, mediaKey: String) {
        // Debug and shake default to off; personalized ads keep the value set before init (off).
        initDirichletAdSdkWithConfig(mediaId, mediaName, mediaKey, false, false, personalizedAdsEnabled)
    }

    /**
     * The arguments are checked on the calling thread and everything else runs on the UI thread. A
     * repeat call after success only re-applies the personalized setting and emits init success
     * again. A call made while initialization is in flight returns without any signal, though it
     * still updates the personalized flag.
     */
    @UsedByGodot
    fun initDirichletAdSdkWithConfig(
        mediaId: String,
        mediaName: String,
        mediaKey: String,
        enableDebug: Boolean,
        shakeEnabled: Boolean,
        enablePersonalizedAds: Boolean,
    ) {
        // For example, " 123 " parses to 123, while "0", "-5" or "abc" emit init-failed and never
        // reach the SDK.
        val parsedMediaId = mediaId.trim().toLongOrNull()
        if (parsedMediaId == null || parsedMediaId <= 0L) {
            Log.e(TAG, "Dirichlet 聚合 SDK 初始化失败：媒体 ID 无效")
            emitAdEvent(EVENT_INIT_FAILED)
            return
        }
        if (mediaName.isBlank() || mediaKey.isBlank()) {
            Log.e(TAG, "Dirichlet 聚合 SDK 初始化失败：媒体名称或媒体密钥为空")
            emitAdEvent(EVENT_INIT_FAILED)
            return
        }
        runOnHostThread {
            if (destroyed) return@runOnHostThread

            // This is stored before the activity and state checks, so even a call that is ignored
            // updates the preference.
            personalizedAdsEnabled = enablePersonalizedAds
            val hostActivity = activity ?: run {
                Log.e(TAG, "Dirichlet 聚合 SDK 初始化失败：Android Activity 不可用")
                emitAdEvent(EVENT_INIT_FAILED)
                return@runOnHostThread
            }
            if (sdkInitialized) {
                applyPersonalizedAdSetting()
                emitAdEvent(EVENT_INIT_SUCCESS)
                return@runOnHostThread
            }
            // A second call during initialization gets no signal of its own; the caller learns the
            // result from the first attempt.
            if (initializing) return@runOnHostThread

            initializing = true
            try {
                // The setting is pushed both before init and again in onInitSuccess.
                applyPersonalizedAdSetting()
                val config = DirichletAdConfig.Builder()
                    .withMediaId(parsedMediaId)
                    .withMediaName(mediaName)
                    .withMediaKey(mediaKey)
                    .enableDebug(enableDebug)
                    .shakeEnabled(shakeEnabled)
                    .withCustomController(minimalDataController)
                    .build()
                // The SDK receives the application context, not the activity.
                DirichletSdk.init(
                    hostActivity.applicationContext,
                    config,
                    object : DirichletSdk.InitListener {
                        override fun onInitSuccess() {
                            // Hopping back to the UI thread keeps every state field mutated on one
                            // thread.
                            runOnHostThread {
                                if (destroyed) return@runOnHostThread
                                initializing = false
                                sdkInitialized = true
                                applyPersonalizedAdSetting()
                                Log.i(TAG, "Dirichlet 聚合 SDK 初始化完成")
                                emitAdEvent(EVENT_INIT_SUCCESS)
                                // pendingSpaceId is cleared before use, so a parked load starts
                                // only once. canPlay is false if the request was cancelled while
                                // waiting.
                                pendingSpaceId?.let { spaceId ->
                                    pendingSpaceId = null
                                    if (canPlay) startRewardLoad(activeRequestId, spaceId)
                                }
                            }
                        }

                        override fun onInitFail(errorCode: Int, errorMessage: String?) {
                            runOnHostThread {
                                if (destroyed) return@runOnHostThread
                                Log.e(
                                    TAG,
                                    "Dirichlet 聚合 SDK 初始化失败：code=$errorCode, message=$errorMessage",
                                )
                                // This resets both flags, so a later init call can try again from
                                // scratch.
                                handleInitializationFailure()
                            }
                        }
                    },
                )
            } catch (error: Exception) {
                // This catches synchronous failures from the config builder or from
                // DirichletSdk.init itself.
                Log.e(TAG, "Dirichlet 聚合 SDK 初始化异常", error)
                handleInitializationFailure()
            }
        }
    }

    @UsedByGodot
    fun isDirichletAdSdkInitialized(): Boolean = sdkInitialized

    /**
     * If initialization has not started, the value is only stored and is pushed by the next init
     * call.
     */
    @UsedByGodot
    fun setPersonalizedAdEnabled(enabled: Boolean) {
        runOnHostThread {
            if (destroyed) return@runOnHostThread
            personalizedAdsEnabled = enabled
            if (sdkInitialized || initializing) applyPersonalizedAdSetting()
        }
    }

    /**
     * Each call cancels the previous request, destroying any held ad, and starts a new one under a
     * fresh id. For example, if activeRequestId goes from 3 to 4, the load is tagged 4 and any
     * late callbacks tagged 3 are ignored. The call fails immediately if init was never started.
     */
    @UsedByGodot
    fun loadRewardAdWithSlot(adSlotId: String){
        val parsedSpaceId = adSlotId.trim().toLongOrNull()
        if (parsedSpaceId == null || parsedSpaceId <= 0L) {
            Log.e(TAG, "广告加载失败：激励广告位 ID 无效")
            emitAdEvent(EVENT_LOAD_FAILED)
            return
        }
        runOnHostThread {
            if (destroyed) return@runOnHostThread
            if (!sdkInitialized && !initializing) {
                Log.e(TAG, "广告加载失败：请在隐私同意后先初始化 Dirichlet 聚合 SDK")
                emitAdEvent(EVENT_LOAD_FAILED)
                return@runOnHostThread
            }
            // Invalidation sets canPlay to false, so canPlay must be set to true after it, not
            // before.
            invalidateCurrentRequest()
            canPlay = true
            // These are cleared so the new request starts with no show, play or reward recorded.
            shownRequestId = 0L
            playStartedRequestId = 0L
            rewardEmittedRequestId = 0L
            if (sdkInitialized) {
                startRewardLoad(activeRequestId, parsedSpaceId)
            } else {
                // Only one slot is remembered, so a second load during init replaces the first.
                pendingSpaceId = parsedSpaceId
            }
        }
    }

    /**
     * This cancels the current request: later callbacks are ignored and the held ad is destroyed.
     * No signal is emitted.
     */
    @UsedByGodot
    fun set_not_bofang(){
        runOnHostThread { invalidateCurrentRequest() }
    }

    @UsedByGodot
    fun destroyAd(){
        // This does the same as set_not_bofang.
        runOnHostThread { invalidateCurrentRequest() }
    }

    /**
     * This runs directly rather than through runOnHostThread. The destroyed flag makes every block
     * still queued on the UI thread return early.
     */
    override fun onMainDestroy() {
        destroyed = true
        sdkInitialized = false
        initializing = false
        invalidateCurrentRequest()
        adNative = null
    }

    private fun handleInitializationFailure() {
        initializing = false
        sdkInitialized = false
        emitAdEvent(EVENT_INIT_FAILED)
        // A load parked during init is failed as well, then cleared by the invalidation.
        if (pendingSpaceId != null) emitAdEvent(EVENT_LOAD_FAILED)
        invalidateCurrentRequest()
    }

    private fun startRewardLoad(requestId: Long, spaceId: Long) {
        // The request may have been cancelled between being posted and running here.
        if (!isActiveRequest(requestId)) return

        val hostActivity = activity ?: run {
            Log.e(TAG, "广告加载失败：Android Activity 不可用")
            emitAdEvent(EVENT_LOAD_FAILED)
            invalidateCurrentRequest()
            return
        }
        try {
            val nativeAd = adNative
                ?: DirichletAdManager.get().createAdNative(hostActivity).also { adNative = it }
            nativeAd.loadRewardVideoAd(
                DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
                createRewardLoadListener(requestId),
            )
        } catch (error: Exception) {
            Log.e(TAG, "激励广告加载请求异常", error)
            emitAdEvent(EVENT_LOAD_FAILED)
            invalidateCurrentRequest()
        }
    }

    /**
     * Each listener captures the id of the request it belongs to, so its callbacks can be checked
     * for staleness.
     */
    private fun createRewardLoadListener(requestId: Long): DirichletAdNative.RewardVideoAdListener {
        return object : DirichletAdNative.RewardVideoAdListener {
            override fun onError(errorCode: Int, errorMessage: String?) {
                runOnHostThread {
                    if (!isActiveRequest(requestId)) return@runOnHostThread
                    Log.e(TAG, "聚合激励广告加载失败：code=$errorCode, message=$errorMessage")
                    emitAdEvent(EVENT_LOAD_FAILED)
                    invalidateCurrentRequest()
                }
            }

            override fun onRewardVideoAdLoad(loadedAd: DirichletRewardVideoAd) {
                runOnHostThread { handleRewardVideoLoaded(requestId, loadedAd) }
            }
        }
    }

    private fun handleRewardVideoLoaded(requestId: Long, loadedAd: DirichletRewardVideoAd) {
        // A stale load still hands over an ad object, and it must be destroyed here because
        // nothing else holds it.
        if (!isActiveRequest(requestId)) {
            disposeRewardAd(loadedAd)
            return
        }
        // This handles a repeated load callback for a request that is already showing. The ad
        // already shown is kept and any different object is destroyed.
        if (shownRequestId == requestId) {
            if (rewardAd !== loadedAd) disposeRewardAd(loadedAd)
            return
        }
        // The ad is stored before the validity check, so the invalidation below destroys it too.
        rewardAd = loadedAd
        if (!loadedAd.isValid()) {
            Log.e(TAG, "广告加载失败：聚合广告已经失效")
            emitAdEvent(EVENT_LOAD_FAILED)
            invalidateCurrentRequest()
            return
        }

        val hostActivity = activity ?: run {
            Log.e(TAG, "广告播放失败：Android Activity 不可用")
            emitAdEvent(EVENT_PLAY_FAILED)
            invalidateCurrentRequest()
            return
        }
        try {
            // This is set before showing, so a repeated load callback during playback hits the
            // check above. Load and show happen in one step, and cache-success fires just before
            // the show.
            shownRequestId = requestId
            loadedAd.setRewardAdInteractionListener(createRewardInteractionListener(requestId))
            emitAdEvent(EVENT_CACHE_SUCCESS)
            loadedAd.showRewardVideoAd(hostActivity)
        } catch (error: Exception) {
            Log.e(TAG, "聚合激励广告展示异常", error)
            emitAdEvent(EVENT_PLAY_FAILED)
            invalidateCurrentRequest()
        }
    }

    private fun createRewardInteractionListener(requestId: Long): DirichletRewardVideoAd.RewardAdInteractionListener {
        return object : DirichletRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                runOnHostThread {
                    // The play-started event fires at most once per request.
                    if (!isActiveRequest(requestId) || playStartedRequestId == requestId) return@runOnHostThread
                    playStartedRequestId = requestId
                    emitAdEvent(EVENT_PLAY_STARTED)
                }
            }

            /**
             * A click is only logged and sends no signal.
             */
            override fun onAdClick() {
                Log.d(TAG, "用户点击聚合激励广告")
            }

            override fun onAdClose() {
                runOnHostThread {
                    // Closing does not invalidate the request, so a reward verification that
                    // arrives after close is still accepted.
                    if (isActiveRequest(requestId)) emitAdEvent(EVENT_AD_CLOSED)
                }
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMessage: String?,
            ) {
                runOnHostThread {
                    if (!isActiveRequest(requestId)) return@runOnHostThread
                    // A reward is emitted once per request. A failed verification is only logged
                    // and sends Godot no signal.
                    if (rewardVerify && rewardEmittedRequestId != requestId) {
                        rewardEmittedRequestId = requestId
                        emitAdEvent(EVENT_REWARD_GRANTED)
                    } else if (!rewardVerify) {
                        Log.w(
                            TAG,
                            "聚合奖励校验未通过：code=$errorCode, message=$errorMessage, reward=$rewardName:$rewardAmount",
                        )
                    }
                }
            }
        }
    }

    private fun applyPersonalizedAdSetting() {
        // This is a global media setting: "1" when personalized ads are enabled, "0" otherwise.
        DirichletSdk.putMediaGlobalSettings(
            "personal_ads_type",
            if (personalizedAdsEnabled) "1" else "0",
        )
    }

    /**
     * All three conditions must hold; destroy, cancellation or a newer request each make an id
     * inactive.
     */
    private fun isActiveRequest(requestId: Long): Boolean =
        !destroyed && canPlay && requestId == activeRequestId

    /**
     * Bumping the serial is the cancellation mechanism, since every callback still holding the old
     * id fails isActiveRequest from then on.
     */
    private fun invalidateCurrentRequest() {
        canPlay = false
        pendingSpaceId = null
        requestSerial += 1L
        activeRequestId = requestSerial
        val currentAd = rewardAd
        // The field is cleared before destroy, so a failure inside disposeRewardAd cannot leave a
        // dead ad stored.
        rewardAd = null
        currentAd?.let(::disposeRewardAd)
    }

    private fun disposeRewardAd(ad: DirichletRewardVideoAd) {
        try {
            // Exceptions are logged and swallowed, so cancellation always finishes.
            ad.destroy()
        } catch (error: Exception) {
            Log.w(TAG, "释放聚合激励广告对象失败", error)
        }

    }

    /**
     * This controller goes into the config at init, and every override returns false.
     */
    private val minimalDataController = object : DirichletAdCustomController() {
        override fun alist(): Boolean = false
        override fun isCanUseLocation(): Boolean = false
        override fun isCanUsePhoneState(): Boolean = false
        override fun isCanUseWifiState(): Boolean = false
        override fun isCanUseWriteExternal(): Boolean = false
        override fun isCanUseSensor(): Boolean = false
        override fun isCanUseOaid(): Boolean = false
        override fun isCanUseAndroidId(): Boolean = false
        override fun isCanUseSsid(): Boolean = false
        override fun isCanUsePhoneMacAddress(): Boolean = false
        override fun isCanUseBssid(): Boolean = false
    }

    /**
     * All plugin state work runs through the plugin's runOnUiThread.
     */
    private fun runOnHostThread(action: () -> Unit) = runOnUiThread(action)

    private fun emitAdEvent(eventName: String) {
        emitSignal(adSignalInfo.name, eventName)
    }

    private val adSignalInfo = SignalInfo("as_to_gd", String::class.java)
    private var adNative: DirichletAdNative? = null
    private var rewardAd: DirichletRewardVideoAd? = null
    /**
     * isDirichletAdSdkInitialized reads this without hopping to the UI thread.
     */
    @Volatile
    private var sdkInitialized = false
    private var initializing = false
    private var destroyed = false
    private var canPlay = false
    private var personalizedAdsEnabled = false
    private var pendingSpaceId: Long? = null
    /**
     * requestSerial only grows, so every new activeRequestId differs from all earlier ones.
     */
    private var requestSerial = 0L
    private var activeRequestId = 0L
    private var shownRequestId = 0L
    private var playStartedRequestId = 0L
    private var rewardEmittedRequestId = 0L

    /**
     * These strings are the signal payloads that Godot code compares against.
     */
    private companion object {
        const val EVENT_INIT_SUCCESS = "初始化成功"
        const val EVENT_INIT_FAILED = "初始化失败"
        const val EVENT_LOAD_FAILED = "广告加载失败"
        const val EVENT_CACHE_SUCCESS = "广告缓存成功"
        const val EVENT_PLAY_FAILED = "广告播放失败"
        const val EVENT_PLAY_STARTED = "广告播放开始"
        const val EVENT_AD_CLOSED = "广告被关闭"
        const val EVENT_REWARD_GRANTED = "奖励发放"
        const val TAG = "GODOT_Dirichlet_Ad"
    }
}
