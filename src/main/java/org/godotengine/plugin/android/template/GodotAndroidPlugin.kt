/*
 * Bridges a Godot game to the TapTap Android SDK: it starts the SDK, then forwards login,
 * compliance, review, update, achievement, leaderboard and analytics calls to it. Every outcome is
 * sent back to the game through one two-string signal. The first string is an event key and the
 * second is a payload, which is empty, plain text, an "operation|message" pair or a JSON object.
 * Two volatile flags, set in initializeTapSdk, gate most methods. Analytics settings must be
 * staged with configureTapAnalytics before initialization, because they are read only when the SDK
 * is initialized. SDK callbacks are registered during initialization and released in
 * onMainDestroy.
 */
package org.godotengine.plugin.android.template

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.widget.Toast

import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.review.TapTapReview
import com.taptap.sdk.update.TapTapUpdate

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONException
import org.json.JSONObject

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {

    /**
     * Set to true only on the UI thread after TapTapSdk.init and callback registration succeed. It
     * is volatile because Godot calls the gate checks from its own thread.
     */
    @Volatile
    private var tapSdkInitialized = false

    /**
     * True from the moment initializeTapSdk posts its work until that work succeeds or throws. It
     * blocks duplicate init calls and late configureTapAnalytics calls during that window.
     */
    @Volatile
    private var tapSdkInitializing = false

    /**
     * Starts with the builder defaults. configureTapAnalytics replaces it, and initializeTapSdk
     * passes it to TapTapSdk.init. Its enableTapTapEvent flag later decides whether any analytics
     * method runs.
     */
    private var analyticsOptions: TapTapEventOptions = TapTapEventOptions.builder().build()
    /**
     * When true and analytics is enabled, the TapTap account's openId is set as the analytics user
     * both right after initialization and after each successful login.
     */
    private var autoBindTapAccount = true
    /**
     * Both stay null unless configureTapAnalytics supplies them. They are copied onto the SDK
     * options only when non-null, so the SDK keeps its own defaults otherwise.
     */
    private var analyticsGameVersion: String? = null
    private var analyticsOaidCert: String? = null

    /**
     * These hold the registered callback objects so the same instances can be unregistered later
     * by a retried init, TapTap_unregisterAchievementCallback or onMainDestroy.
     */
    private var achievementCallback: TapAchievementCallback? = null
    private var leaderboardCallback: TapTapLeaderboardCallback? = null

    /**
     * Holds the application context, not the activity, so the SDK does not keep the activity
     * alive. It is assigned in initializeTapSdk before the UI-thread work that reads it with !!.
     */
    var pluginContext: Context? = null

    override fun getPluginName() = "GODOT_Tap"

    /**
     * 配置 TapTap 数据分析参数。
     *
     * 只接受 JSON 对象字符串，必须在SDK初始化前调用。
     * @see com.taptap.sdk.core.TapTapEventOptions
     */
    @UsedByGodot
    fun configureTapAnalytics(optionsJson: String): Boolean {
        // Settings are only read inside initializeTapSdk, so a change after init has started would
        // never reach the SDK. The call is reported and refused instead.
        if (tapSdkInitializing || tapSdkInitialized) {
            reportAnalyticsError("configureTapAnalytics", "请在SDK初始化前配置统计")
            return false
        }
        // Malformed or non-object JSON has already been reported by parseAnalyticsObject, so this
        // only needs to return false.
        val json = parseAnalyticsObject("configureTapAnalytics", optionsJson) ?: return false
        // The builder starts from the current options, so keys left out of this call keep the
        // values from earlier calls. For example, a second call with only {"channel":"a"} keeps an
        // earlier enableTapTapEvent setting.
        val builder = TapTapEventOptions.builder(analyticsOptions)
        // Plugin-side values are staged in locals and written only after every key validates. A
        // bad key therefore leaves all four fields unchanged.
        var nextAutoBindTapAccount = autoBindTapAccount
        var nextGameVersion = analyticsGameVersion
        var nextOaidCert = analyticsOaidCert

        // The safe cast rejects strings such as "true" and numbers such as 1, so only real JSON
        // booleans pass. A null result makes each caller return false at once.
        fun requireBoolean(key: String): Boolean? =
            json[key] as? Boolean ?: run {
                reportAnalyticsError("configureTapAnalytics", "$key 必须是布尔值")
                null
            }

        // Each key is checked in the order the JSON object iterates. For
        // {"channel":"x","autoBindTapAccount":"no"}, channel is applied to the builder, then
        // autoBindTapAccount fails the boolean check. The method returns false and
        // analyticsOptions is not rebuilt.
        for (key in json.keys()) {
            val value = json[key]
            when (key) {
                "enableTapTapEvent" -> builder.enableTapTapEvent(requireBoolean(key) ?: return false)
                "autoIAPEventEnabled" -> builder.autoIAPEventEnabled(requireBoolean(key) ?: return false)
                "disableAutoLogDeviceLogin" -> builder.disableAutoLogDeviceLogin(requireBoolean(key) ?: return false)
                "autoBindTapAccount" -> nextAutoBindTapAccount = requireBoolean(key) ?: return false
                "overrideBuiltInParameters" -> builder.overrideBuiltInParameters(requireBoolean(key) ?: return false)
                "channel" -> builder.channel(value as? String ?: run {
                    reportAnalyticsError("configureTapAnalytics", "channel 必须是字符串")
                    return false
                })
                "properties" -> builder.properties(value as? JSONObject ?: run {
                    reportAnalyticsError("configureTapAnalytics", "properties 必须是JSON对象")
                    return false
                })
                "gameVersion" -> nextGameVersion = value as? String ?: run {
                    reportAnalyticsError("configureTapAnalytics", "gameVersion 必须是字符串")
                    return false
                }
                "oaidCert" -> nextOaidCert = value as? String ?: run {
                    reportAnalyticsError("configureTapAnalytics", "oaidCert 必须是字符串")
                    return false
                }
                else -> {
                    // Unknown keys are rejected rather than skipped, so a misspelled key shows up
                    // as an error and is not silently ignored.
                    reportAnalyticsError("configureTapAnalytics", "未知配置项: $key")
                    return false
                }
            }
        }

        // This is reached only when every key passed, so the options and the three plugin-side
        // fields are replaced together.
        analyticsOptions = builder.build()
        autoBindTapAccount = nextAutoBindTapAccount
        analyticsGameVersion = nextGameVersion
        analyticsOaidCert = nextOaidCert
        return true
    }

    /**
     * 初始化 TapTap SDK
     * 
     * @param clientId 客户端ID
     * @param clientToken 客户端Token  
     * @param region 区域
     * @param enableLog 是否开启日志
     * @param disableReflectionOAID 是否禁用反射获取OAID（默认true）
     */
    @UsedByGodot
    fun initializeTapSdk(clientId: String, clientToken: String, region: Int = 0, enableLog: Boolean = false, 
                        disableReflectionOAID: Boolean = true) {
        // Repeating the success signal lets a caller that missed the first one, or calls again,
        // still get a reply without a second TapTapSdk.init.
        if (tapSdkInitialized) {
            as_to_godot_string("初始化成功", "0")
            return
        }
        // A call made while another init is still pending on the UI thread returns with no signal.
        // The pending attempt will emit its own success or failure.
        if (tapSdkInitializing) {
            return
        }
        
        // Both the application context and the UI-thread work need the activity, so a missing one
        // is reported before any flag changes.
        if (activity == null) {
            Log.e(pluginName, "Activity为空，无法初始化TapTap SDK")
            as_to_godot_string("初始化失败", "Activity为空")
            return
        }

        // This is set on the calling thread before posting, so a second call that arrives before
        // the UI work runs is already turned away.
        tapSdkInitializing = true
        
        pluginContext = requireNotNull(activity?.applicationContext) { "Activity cannot be null" }
        
        Log.v(pluginName, "TapTap SDK 开始初始化")
        // SDK init and callback registration run on the UI thread. The flags are updated at the
        // end of that block, not when this method returns.
        runOnUiThread {
            try {
                // region, enableLog and disableReflectionOAID come straight from the Godot call,
                // while gameVersion and oaidCert come from the fields staged by
                // configureTapAnalytics.
                val tapConfig = TapTapSdkOptions(
                    clientId,
                    clientToken,
                    region,
                    enableLog = enableLog,
                    disableReflectionOAID = disableReflectionOAID
                ).apply {
                    analyticsGameVersion?.let { this.gameVersion = it }
                    analyticsOaidCert?.let { this.oaidCert = it }
                }
                
                // Only the compliance and achievement modules receive options here. Leaderboard,
                // login, review and update are used later without module options in this call.
                val moduleOptions = arrayOf<TapTapSdkBaseOptions>(
                    TapTapComplianceOptions(true, false),
                    TapTapAchievementOptions(true),
                )
                // analyticsOptions is passed in here, which is why configureTapAnalytics refuses
                // changes once initialization has begun.
                TapTapSdk.init(pluginContext!!, tapConfig, analyticsOptions, *moduleOptions)
                // 注册成就回调
                val callback = object : TapAchievementCallback {
                    // The achievement id falls back to a placeholder when the result is null, so
                    // the signal payload is never null.
                    override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
                        val achievementId = result?.achievementId ?: "未知ID"
                        Log.i(pluginName, "成就更新成功: $achievementId, code=$code")
                        as_to_godot_string("成就成功", achievementId)
                    }

                    // The failure payload joins id, code and message with "|". For example, id
                    // "a1" with code 7 and message "x" gives "a1|7|x".
                    override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
                        Log.e(pluginName, "成就更新失败: $achievementId, 错误码=$errorCode, 错误信息=$errorMessage")
                        as_to_godot_string("成就失败", "$achievementId|$errorCode|$errorMessage")
                    }
                }
                // A retried init replaces the earlier callback instead of adding a second one.
                achievementCallback?.let(TapTapAchievement::unregisterCallback)
                achievementCallback = callback
                TapTapAchievement.registerCallback(callback)
                // The leaderboard callback is registered only once. A retried init keeps the first
                // one, and onMainDestroy sets the field back to null.
                if (leaderboardCallback == null) {
                    val boardCallback = object : TapTapLeaderboardCallback {
                        override fun onLeaderboardResult(code: Int, message: String) {
                            // The leaderboard event payload is a JSON object with "code" and
                            // "message", for example {"code":0,"message":"ok"}.
                            as_to_godot_string("排行榜事件", JSONObject().put("code", code).put("message", message).toString())
                        }
                    }
                    TapTapLeaderboard.registerLeaderboardCallback(boardCallback)
                    leaderboardCallback = boardCallback
                }
                // A new compliance listener is registered on every init attempt that gets this
                // far. Its object is not kept in a field.
                TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
                    override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                        // Only codes 500, 1000 and 1001 are forwarded, each sent as its number in
                        // text. Any other compliance code produces no signal.
                        when(code){
                            500-> as_to_godot_string("实名事件",500.toString())
                            1000-> as_to_godot_string("实名事件",1000.toString())
                            1001-> as_to_godot_string("实名事件",1001.toString())
                        }
                    }
                })
                
                // Initialized is set before initializing is cleared, so there is no moment when
                // both flags are false after a success.
                tapSdkInitialized = true
                tapSdkInitializing = false

                // If an account is already signed in from an earlier session, it becomes the
                // analytics user without a new login.
                if (analyticsOptions.enableTapTapEvent && autoBindTapAccount) {
                    TapTapLogin.getCurrentTapAccount()?.let { TapTapEvent.setUserId(it.openId) }
                }
                as_to_godot_string("初始化成功", "0")
                Log.i(pluginName, "TapTap SDK 初始化完成")
                
            } catch (e: Exception) {
                // Both flags are cleared on any exception, so a later initializeTapSdk call can
                // try again from the start.
                tapSdkInitialized = false
                tapSdkInitializing = false
                Log.e(pluginName, "TapTap SDK 初始化失败", e)
                as_to_godot_string("初始化失败", e.message ?: "未知错误")
            }
        }
    }
    
    /**
     * 检查TapTap SDK是否已初始化
     */
    @UsedByGodot
    fun isTapSdkInitialized(): Boolean {
        return tapSdkInitialized
    }

    /**
     * Unlike the leaderboard and analytics paths, this throws IllegalArgumentException back into
     * the calling method instead of emitting a signal.
     */
    private fun requireTapSdkInitialized() {
        require(tapSdkInitialized) { "TapTap SDK尚未初始化" }
    }
    
    /**
     * TapTap登录（仅请求public_profile，不请求邮箱）
     */
    @UsedByGodot
    fun loginWithTapTap() {
        requireTapSdkInitialized()
        val currentActivity = requireNotNull(activity) { "Activity cannot be null" }
        val scopes = setOf("public_profile")
        
        // Only the public_profile scope is requested. The success signal carries the account's
        // openId.
        TapTapLogin.loginWithScopes(currentActivity, scopes.toTypedArray(), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(account: TapTapAccount) {
                // 登录成功后绑定用户ID到数据分析
                if (analyticsOptions.enableTapTapEvent && autoBindTapAccount) {
                    TapTapEvent.setUserId(account.openId)
                }
                as_to_godot_string("登录成功", account.openId)
                Log.i(pluginName, "登录成功: ${account.openId}")
            }
            
            override fun onCancel() {
                as_to_godot_string("登录取消", "")
                Log.i(pluginName, "登录取消")
            }
            
            override fun onFail(error: TapTapException) {
                // The failure signal has an empty payload, and the exception message only goes to
                // the log.
                as_to_godot_string("登录失败", "")
                Log.e(pluginName, "登录失败: ${error.message}")
            }
        })
    }
    
    /**
     * 检查登录状态
     */
    @UsedByGodot
    fun checkLoginStatus() {
        requireTapSdkInitialized()
        val currentAccount = TapTapLogin.getCurrentTapAccount()
        // An empty payload means no account is signed in, and any other value is that account's
        // openId.
        val openId = currentAccount?.openId ?: ""
        as_to_godot_string("登录状态", openId)
    }
    
    /**
     * TapTap退出登录
     */
    @UsedByGodot
    fun TapTap_tuichu() {
        requireTapSdkInitialized()
        TapTapLogin.logout()
        // The analytics user is cleared only when analytics is enabled, matching the condition
        // under which it was bound. No signal is emitted for a logout.
        if (analyticsOptions.enableTapTapEvent) {
            TapTapEvent.clearUser()
        }
    }
    /**
     * 评价
     */
    @UsedByGodot
    fun PingJia() {
        requireTapSdkInitialized()
        // The review UI is opened on the activity's UI thread after the init check passes on the
        // calling thread.
        activity!!.runOnUiThread {
            TapTapReview.openReview()
        }
    }
    /**
     * TapTap退出实名认证
     */
    @UsedByGodot
    fun TapTap_tuichu_shiming() {
        requireTapSdkInitialized()
        // The signal is emitted right after TapTapCompliance.exit returns, whatever that call did.
        TapTapCompliance.exit()
        as_to_godot_string("退出实名", "")
    }
    
    /**
     * hello world 测试方法
     */
    @UsedByGodot
    fun helloWorld() {
        // Toast must be shown on the UI thread. The signal carries a fixed key and the payload
        // "1111" as a round-trip check.
        runOnUiThread {
            Toast.makeText(activity, "Hello World", Toast.LENGTH_LONG).show()
            Log.v(pluginName, "Hello World")
            as_to_godot_string("安卓回调了哈哈",  "1111")
        }
    }
    
    /**
     * 启动实名认证
     */
    @UsedByGodot
    fun startCompliance(userId: String) {
        requireTapSdkInitialized()
        // 检查activity的有效性
        val currentActivity = requireNotNull(activity) { "Activity cannot be null" }
        // The given userId is passed unchanged to the compliance startup. Results come back
        // through the listener registered in initializeTapSdk, not from this call.
        TapTapCompliance.startup(currentActivity,userId)
        Log.v(pluginName, "TAP SDK 实名认证启动")
    }
    

    
    /**
     * 检查应用更新
     */
    @UsedByGodot
    fun checkForUpdate() {
        requireTapSdkInitialized()
        Log.d("更新调用","111")
        // 触发强制更新流程
        TapTapUpdate.checkForceUpdate()
    }

    /**
     * 注销成就回调
     */
    @UsedByGodot
    fun TapTap_unregisterAchievementCallback() {
        requireTapSdkInitialized()
        // The field keeps its value after this, so onMainDestroy will still pass the same instance
        // to unregisterCallback.
        achievementCallback?.let {
            TapTapAchievement.unregisterCallback(it)
            Log.i(pluginName, "TapTap 成就回调已注销")
        }
    }

    /**
     * This is the only signal the plugin declares. Both parameters are strings, so structured
     * payloads are sent as JSON text.
     */
    private val tapTapSignalInfo = SignalInfo(
        "as_to_gd",  // 信号名称
        String::class.java,  // 第一个参数类型
        String::class.java   // 第二个参数类型
    )


    /**
     * Every result in this class goes through here. key picks the event and message is its
     * payload.
     */
    fun as_to_godot_string(key:String,message:String) {
        emitSignal(tapTapSignalInfo.name, key, message)
    }


    /**
     * Godot learns the signal's name and argument types from this set.
     */
    override fun getPluginSignals(): Set<SignalInfo> {
        Log.i(this.javaClass.toString(), "Registering " + tapTapSignalInfo)
        return setOf(tapTapSignalInfo)
    }

    /**
     * 解锁成就
     */
    @UsedByGodot
    fun JieSuo_cj(achievementId: String) {
        requireTapSdkInitialized()
        TapTapAchievement.unlock(achievementId)
    }

    /**
     * 增加成就进度，步数无法解析时按1处理
     */
    @UsedByGodot
    fun TianJiaJinDu_cj(achievementId: String,steps: String) {
        requireTapSdkInitialized()
        // Text that is not an integer becomes 1. For example, "3" gives 3, while "abc" or "" gives
        // 1. Negative text such as "-2" is passed through unchanged.
        val parsedSteps = steps.toIntOrNull() ?: 1
        TapTapAchievement.increment(achievementId, parsedSteps)
    }

    /**
     * 设置解锁成就弹窗是否显示
     */
    @UsedByGodot
    fun TanChuang_cj(enable: Boolean) {
        requireTapSdkInitialized()
        TapTapAchievement.setToastEnable(enable)
    }

    /**
     * Submits the current user's score for a leaderboard.
     * Callers must pass the already formatted score explicitly.
     */
    @UsedByGodot
    fun submitLeaderboardScore(leaderboardId: String, score: Long) {
        // Each leaderboard method does its checks inside the UI-thread block and reports every
        // failure as a signal instead of throwing. Fixed codes are -1 for not initialized, -2 for
        // a blank id, 500102 for no login and -5 when the SDK call throws.
        runOnUiThread {
            // The JSON result grows as checks pass and is always returned. For example, submitting
            // ("lb1", 100) with no login emits
            // {"leaderboard_id":"lb1","submitted_score":100,"code":500102,"message":...}.
            val result = JSONObject().put("leaderboard_id", leaderboardId).put("submitted_score", score)
            if (!tapSdkInitialized) {
                reportLeaderboardFailure("排行榜上报失败", result, -1, "TapTap SDK尚未初始化")
                return@runOnUiThread
            }
            if (leaderboardId.isBlank()) {
                reportLeaderboardFailure("排行榜上报失败", result, -2, "排行榜ID不能为空")
                return@runOnUiThread
            }
            val account = TapTapLogin.getCurrentTapAccount()
            if (account == null) {
                reportLeaderboardFailure("排行榜上报失败", result, 500102, "请先登录TapTap")
                return@runOnUiThread
            }
            result.put("open_id", account.openId)
            try {
                TapTapLeaderboard.submitScores(
                    listOf(SubmitScoresRequest.ScoreItem(leaderboardId, score)),
                    object : TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                        override fun onSuccess(data: SubmitScoresResponse) {
                            // The response may cover several items, so the one whose id matches
                            // this request is picked.
                            val item = data.items.firstOrNull { it.leaderboardId == leaderboardId }
                            val scoreResult = item?.score
                            // A success response with no matching item or no score is turned into
                            // failure code -4, so the caller never gets a success without a score.
                            if (scoreResult == null) {
                                reportLeaderboardFailure("排行榜上报失败", result, -4, "未取得该排行榜的成绩确认")
                                return
                            }
                            // On success the result adds the server's raw score, the new-best flag
                            // and the display text next to the submitted score.
                            result.put("score", scoreResult.rawScore)
                            result.put("new_best", scoreResult.newBest)
                            result.put("score_display", scoreResult.scoreDisplay)
                            as_to_godot_string("排行榜上报成功", result.toString())
                        }

                        // SDK failures pass their own code and message through unchanged, so the
                        // codes here can differ from the plugin's fixed negative codes.
                        override fun onFailure(code: Int, message: String) {
                            reportLeaderboardFailure("排行榜上报失败", result, code, message)
                        }
                    }
                )
            } catch (error: Exception) {
                Log.e(pluginName, "排行榜上报调用失败", error)
                reportLeaderboardFailure("排行榜上报失败", result, -5, error.message ?: "排行榜上报调用失败")
            }
        }
    }

    @UsedByGodot
    fun loadLeaderboardScores(leaderboardId: String, nextPage: String, requestId: String) {
        runOnUiThread {
            // request_id and requested_next_page are echoed in every reply, so a caller with
            // several queries in flight can match each reply to its request.
            val result = JSONObject().put("leaderboard_id", leaderboardId).put("request_id", requestId).put("requested_next_page", nextPage)
            if (!tapSdkInitialized) {
                reportLeaderboardFailure("排行榜查询失败", result, -1, "TapTap SDK尚未初始化")
                return@runOnUiThread
            }
            if (leaderboardId.isBlank()) {
                reportLeaderboardFailure("排行榜查询失败", result, -2, "排行榜ID不能为空")
                return@runOnUiThread
            }
            val account = TapTapLogin.getCurrentTapAccount()
            if (account == null) {
                reportLeaderboardFailure("排行榜查询失败", result, 500102, "请先登录TapTap")
                return@runOnUiThread
            }
            result.put("open_id", account.openId)
            try {
                // An empty nextPage becomes null, so the SDK gets null rather than an empty
                // cursor.
                val page = nextPage.takeIf(String::isNotEmpty)
                TapTapLeaderboard.loadLeaderboardScores(
                    leaderboardId,
                    LeaderboardCollection.PUBLIC,
                    page,
                    null,
                    object : TapTapLeaderboardResponseCallback<LeaderboardScoresResponse>() {
                        override fun onSuccess(data: LeaderboardScoresResponse) {
                            // The response is serialized with kotlinx and parsed back into a
                            // JSONObject, so "data" nests as a JSON object in the payload instead
                            // of as an escaped string.
                            val response = Json.encodeToString(LeaderboardScoresResponse.serializer(), data)
                            result.put("data", JSONObject(response))
                            as_to_godot_string("排行榜查询成功", result.toString())
                        }

                        override fun onFailure(code: Int, message: String) {
                            reportLeaderboardFailure("排行榜查询失败", result, code, message)
                        }
                    }
                )
            } catch (error: Exception) {
                Log.e(pluginName, "排行榜查询调用失败", error)
                reportLeaderboardFailure("排行榜查询失败", result, -5, error.message ?: "排行榜查询调用失败")
            }
        }
    }

    @UsedByGodot
    fun loadCurrentPlayerLeaderboardScore(leaderboardId: String, requestId: String) {
        runOnUiThread {
            // Same pattern as loadLeaderboardScores without paging. Only the current player's
            // score is queried from the public collection.
            val result = JSONObject().put("leaderboard_id", leaderboardId).put("request_id", requestId)
            if (!tapSdkInitialized) {
                reportLeaderboardFailure("排行榜个人成绩查询失败", result, -1, "TapTap SDK尚未初始化")
                return@runOnUiThread
            }
            if (leaderboardId.isBlank()) {
                reportLeaderboardFailure("排行榜个人成绩查询失败", result, -2, "排行榜ID不能为空")
                return@runOnUiThread
            }
            val account = TapTapLogin.getCurrentTapAccount()
            if (account == null) {
                reportLeaderboardFailure("排行榜个人成绩查询失败", result, 500102, "请先登录TapTap")
                return@runOnUiThread
            }
            result.put("open_id", account.openId)
            try {
                TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(
                    leaderboardId,
                    LeaderboardCollection.PUBLIC,
                    null,
                    object : TapTapLeaderboardResponseCallback<UserScoreResponse>() {
                        override fun onSuccess(data: UserScoreResponse) {
                            val response = Json.encodeToString(UserScoreResponse.serializer(), data)
                            result.put("data", JSONObject(response))
                            as_to_godot_string("排行榜个人成绩查询成功", result.toString())
                        }

                        override fun onFailure(code: Int, message: String) {
                            reportLeaderboardFailure("排行榜个人成绩查询失败", result, code, message)
                        }
                    }
                )
            } catch (error: Exception) {
                Log.e(pluginName, "排行榜个人成绩查询调用失败", error)
                reportLeaderboardFailure("排行榜个人成绩查询失败", result, -5, error.message ?: "排行榜个人成绩查询调用失败")
            }
        }
    }

    @UsedByGodot
    fun openLeaderboard(leaderboardId: String) {
        runOnUiThread {
            val result = JSONObject().put("leaderboard_id", leaderboardId)
            if (!tapSdkInitialized) {
                reportLeaderboardFailure("排行榜打开失败", result, -1, "TapTap SDK尚未初始化")
                return@runOnUiThread
            }
            if (leaderboardId.isBlank()) {
                reportLeaderboardFailure("排行榜打开失败", result, -2, "排行榜ID不能为空")
                return@runOnUiThread
            }
            if (TapTapLogin.getCurrentTapAccount() == null) {
                reportLeaderboardFailure("排行榜打开失败", result, 500102, "请先登录TapTap")
                return@runOnUiThread
            }
            val currentActivity = activity
            // The activity must exist and must not be finishing or destroyed. Otherwise code -3 is
            // reported, because the leaderboard UI is opened on top of it.
            if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
                reportLeaderboardFailure("排行榜打开失败", result, -3, "当前游戏界面不可用")
                return@runOnUiThread
            }
            try {
                // 竖屏为0，横屏为1
                val orientation = when (currentActivity.resources.configuration.orientation) {
                    // The configuration constant is mapped to the SDK's 0 for portrait and 1 for
                    // landscape.
                    Configuration.ORIENTATION_PORTRAIT -> 0
                    Configuration.ORIENTATION_LANDSCAPE -> 1
                    else -> {
                        // Any other orientation value, such as undefined, gives code -6 and the
                        // leaderboard is not opened.
                        reportLeaderboardFailure("排行榜打开失败", result, -6, "屏幕方向尚未就绪，请稍后再试")
                        return@runOnUiThread
                    }
                }
                // Both stored option objects are replaced with copies carrying the orientation
                // read just now, before openLeaderboard is called. A rotation between opens is
                // therefore picked up.
                TapTapKit.sdkOptions = TapTapKit.sdkOptions.copy(orientation = orientation)
                LeaderboardInitializeTask.sdkOptions = LeaderboardInitializeTask.sdkOptions.copy(orientation = orientation)
                TapTapLeaderboard.openLeaderboard(currentActivity, leaderboardId, "public")
            } catch (error: Exception) {
                Log.e(pluginName, "排行榜打开调用失败", error)
                reportLeaderboardFailure("排行榜打开失败", result, -5, error.message ?: "排行榜打开调用失败")
            }
        }
    }

    /**
     * The code and message are added to the same JSON result the caller built, so the failure
     * payload keeps the ids and any open_id already added.
     */
    private fun reportLeaderboardFailure(event: String, result: JSONObject, code: Int, message: String) {
        result.put("code", code).put("message", message)
        as_to_godot_string(event, result.toString())
    }

    override fun onMainDestroy() {
        // The callbacks are unregistered before super.onMainDestroy runs, and the fields are
        // cleared so they cannot be unregistered twice.
        leaderboardCallback?.let(TapTapLeaderboard::unregisterLeaderboardCallback)
        leaderboardCallback = null
        achievementCallback?.let(TapTapAchievement::unregisterCallback)
        achievementCallback = null
        super.onMainDestroy()
    }
    /**
     * 记录自定义事件。
     *
     * @param eventName 事件名称，例如 `level_start` 或 `item_purchase`，不能为空。
     * @param propertiesJson 事件属性的 JSON 对象字符串。
     * @return 事件参数合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或参数非法时返回 false。
     */
    @UsedByGodot
    fun logEvent(eventName: String, propertiesJson: String): Boolean =
        isAnalyticsReady("logEvent") && eventName.isNotBlank().also {
            // also reports a blank name but passes the Boolean through unchanged. A blank name
            // therefore stops the chain before the JSON is parsed, and only one error is emitted.
            if (!it) reportAnalyticsError("logEvent", "事件名不能为空")
        } && parseAnalyticsObject("logEvent", propertiesJson)?.let {
            // The ?: operator binds tighter than &&, so a null from the parse turns into false
            // only for this last operand. The method returns true only after the SDK call.
            TapTapEvent.logEvent(eventName, it)
            true
        } ?: false

    /**
     * 设置当前设备关联的业务账号ID。
     *
     * @param userId 游戏内部账号ID，不能为空。
     * @param propertiesJson 与本次用户关联的用户属性 JSON 对象，不需要可传 `{}`，
     *        例如 `{"age":18,"vip_level":2,"device_score":3.2}`。
     * @return 账号参数合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或参数非法时返回 false。
     */
    @UsedByGodot
    fun setUserId(userId: String, propertiesJson: String): Boolean =
        isAnalyticsReady("setUserId") && userId.isNotBlank().also {
            // Same chain as logEvent. A blank userId is reported and stops the call before
            // propertiesJson is parsed.
            if (!it) reportAnalyticsError("setUserId", "账号ID不能为空")
        } && parseAnalyticsObject("setUserId", propertiesJson)?.let {
            TapTapEvent.setUserId(userId, it)
            true
        } ?: false

    /**
     * 清除当前设备关联的业务账号ID。
     *
     * @return 统计功能可用并执行清除时返回 true；SDK 未初始化或未启用统计时返回 false。
     */
    @UsedByGodot
    fun clearUser(): Boolean =
        isAnalyticsReady("clearUser").also {
            // The Boolean returned is the readiness result itself. The SDK call runs only when it
            // is true.
            if (it) TapTapEvent.clearUser()
        }

    /**
     * 获取当前设备标识。
     *
     * @return SDK 返回的设备ID；SDK 未初始化、未启用统计或当前 SDK
     *         未提供设备ID时返回空字符串。
     */
    @UsedByGodot
    fun getDeviceId(): String {
        if (!isAnalyticsReady("getDeviceId")) return ""
        // A null device id from the SDK is reported and turned into "", so Godot always gets a
        // String.
        return TapTapEvent.getDeviceId() ?: run {
            reportAnalyticsError("getDeviceId", "SDK尚未提供设备ID")
            ""
        }
    }

    /**
     * 记录游戏内充值事件。
     *
     * @param orderId 订单ID，不能为空。
     * @param productName 商品名称，不能为空。
     * @param amount 充值金额，单位为分，必须是大于零的有限数值。
     * @param currencyType 货币编码，不能为空；示例：CNY、USD、JPY。
     * @param paymentMethod 支付方式标识，不能为空；示例：alipay、wechatpay。
     * @param propertiesJson 充值事件属性 JSON 对象字符串，不需要时可传入 `{}`。
     * @return 充值数据合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或参数非法时返回 false。
     */
    @UsedByGodot
    fun logPurchasedEvent(
        orderId: String,
        productName: String,
        amount: Double,
        currencyType: String,
        paymentMethod: String,
        propertiesJson: String,
    ): Boolean {
        if (!isAnalyticsReady("logPurchasedEvent")) return false
        // All four text fields are checked together, so one error message covers whichever of them
        // is blank.
        if (orderId.isBlank() || productName.isBlank() || currencyType.isBlank() || paymentMethod.isBlank()) {
            reportAnalyticsError("logPurchasedEvent", "订单、商品、币种和支付方式不能为空")
            return false
        }
        // isFinite rejects NaN and both infinities, and the second test rejects 0 and negative
        // amounts. For example, 600.0 passes, while 0.0 or -5.0 is rejected.
        if (!amount.isFinite() || amount <= 0) {
            reportAnalyticsError("logPurchasedEvent", "充值金额必须是大于零的有限数值，单位为分")
            return false
        }
        // The event is built and sent only after the properties parse. Invalid JSON returns false
        // without logging any purchase.
        return parseAnalyticsObject("logPurchasedEvent", propertiesJson)?.let {
            TapTapEvent.logPurchasedEvent(
                TapTapPurchasedEvent(orderId, productName, amount, currencyType, paymentMethod, it)
            )
            true
        } ?: false
    }

    /**
     * 上传设备固有属性。
     *
     * @param propertiesJson 包含设备固有属性的 JSON 对象字符串。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun deviceInitialize(propertiesJson: String): Boolean =
        isAnalyticsReady("deviceInitialize") && parseAnalyticsObject("deviceInitialize", propertiesJson)?.let {
            // The same gate-then-parse pattern is used by all the device, user and common property
            // uploads. Each returns true only after its SDK call was made.
            TapTapEvent.deviceInitialize(it); true
        } ?: false

    /**
     * 上传设备可变属性。
     *
     * @param propertiesJson 设备可变属性 JSON 对象字符串。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun deviceUpdate(propertiesJson: String): Boolean =
        isAnalyticsReady("deviceUpdate") && parseAnalyticsObject("deviceUpdate", propertiesJson)?.let {
            TapTapEvent.deviceUpdate(it); true
        } ?: false

    /**
     * 上传设备数值的增量。
     *
     * @param propertiesJson 设备增量属性 JSON 对象字符串，示例：`{"added_count":2,"total_duration":55}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun deviceAdd(propertiesJson: String): Boolean =
        isAnalyticsReady("deviceAdd") && parseAnalyticsObject("deviceAdd", propertiesJson)?.let {
            TapTapEvent.deviceAdd(it); true
        } ?: false

    /**
     * 上传用户固有属性。
     *
     * @param propertiesJson 用户固有属性 JSON 对象字符串，例如 `{"vip_level":2}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun userInitialize(propertiesJson: String): Boolean =
        isAnalyticsReady("userInitialize") && parseAnalyticsObject("userInitialize", propertiesJson)?.let {
            TapTapEvent.userInitialize(it); true
        } ?: false

    /**
     * 上传用户可变属性。
     *
     * @param propertiesJson 用户可变属性 JSON 对象字符串，例如 `{"app_version":"1.2.8"}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun userUpdate(propertiesJson: String): Boolean =
        isAnalyticsReady("userUpdate") && parseAnalyticsObject("userUpdate", propertiesJson)?.let {
            TapTapEvent.userUpdate(it); true
        } ?: false

    /**
     * 上传用户数值的增量。
     *
     * @param propertiesJson 用户增量属性 JSON 对象字符串，例如 `{"total_count":2,"friend_count":55}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun userAdd(propertiesJson: String): Boolean =
        isAnalyticsReady("userAdd") && parseAnalyticsObject("userAdd", propertiesJson)?.let {
            TapTapEvent.userAdd(it); true
        } ?: false

    /**
     * 添加公共属性。
     *
     * @param propertiesJson 公共属性 JSON 对象字符串，例如 `{"channel":"taptap"}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun addCommon(propertiesJson: String): Boolean =
        isAnalyticsReady("addCommon") && parseAnalyticsObject("addCommon", propertiesJson)?.let {
            TapTapEvent.addCommon(it); true
        } ?: false

    /**
     * 删除指定公共属性。
     *
     * @param keys 要删除的公共属性键名数组，例如 ["channel", "characterId"]。
     * @return 统计功能可用并执行删除时返回 true；SDK 未初始化或未启用统计时返回 false。
     */
    @UsedByGodot
    fun clearCommonProperties(keys: Array<String>): Boolean =
        isAnalyticsReady("clearCommonProperties").also {
            // An empty array still returns true and spreads zero keys into the SDK call.
            if (it) TapTapEvent.clearCommonProperties(*keys)
        }

    /**
     * 删除全部公共属性。
     *
     * @return 统计功能可用并执行删除时返回 true；SDK 未初始化或未启用统计时返回 false。
     */
    @UsedByGodot
    fun clearAllCommonProperties(): Boolean =
        isAnalyticsReady("clearAllCommonProperties").also {
            if (it) TapTapEvent.clearAllCommonProperties()
        }

    /**
     * 注册动态属性，每次都返回本次传入的属性。
     *
     * @param propertiesJson 包含动态属性的 JSON 对象字符串，
     *        例如 `{"log_attr_random":"random"}`。
     * @return 属性合法并提交到 SDK 时返回 true；SDK 未初始化、未启用统计
     *         或 JSON 参数非法时返回 false。
     */
    @UsedByGodot
    fun setDynamicProperties(propertiesJson: String): Boolean =
        isAnalyticsReady("setDynamicProperties") && parseAnalyticsObject("setDynamicProperties", propertiesJson)?.let {
            // The provider returns the same JSONObject parsed here each time it is asked, so the
            // dynamic values are fixed until this is called again or clearDynamicProperties
            // registers null.
            TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
                override fun getDynamicProperties(): JSONObject = it
            })
            true
        } ?: false

    /**
     * 清除已注册的动态属性。
     *
     * @return 统计功能可用并执行清除时返回 true；SDK 未初始化或未启用统计时返回 false。
     */
    @UsedByGodot
    fun clearDynamicProperties(): Boolean =
        isAnalyticsReady("clearDynamicProperties").also {
            if (it) TapTapEvent.registerDynamicProperties(null)
        }

    /**
     * 设置第三方OAID。
     *
     * @param oaid 设备第三方OAID原始字符串，不能为空。
     */
    @UsedByGodot
    fun setOAID(oaid: String): Boolean =
        isAnalyticsReady("setOAID") && oaid.isNotBlank().also {
            // A non-blank OAID is passed to the SDK. A blank one is reported, and the method
            // returns false.
            if (it) TapTapEvent.setOAID(oaid) else reportAnalyticsError("setOAID", "OAID不能为空")
        }

    /**
     * 手动记录设备登录事件。
     */
    @UsedByGodot
    fun logDeviceLoginEvent(): Boolean =
        isAnalyticsReady("logDeviceLoginEvent").also {
            if (it) TapTapEvent.logDeviceLoginEvent()
        }

    /**
     * This is the shared gate for all analytics methods: the SDK must be initialized and event
     * tracking enabled, in that order. Each failure is reported with the caller's operation name.
     */
    private fun isAnalyticsReady(operation: String): Boolean {
        if (!tapSdkInitialized) {
            reportAnalyticsError(operation, "TapTap SDK尚未初始化")
            return false
        }
        if (!analyticsOptions.enableTapTapEvent) {
            reportAnalyticsError(operation, "数据分析未启用")
            return false
        }
        return true
    }

    /**
     * The text is parsed with kotlinx first so that arrays and primitives can be told apart from
     * objects, then rebuilt as an org.json object for the SDK. For example, "{}" gives an empty
     * object, "[1]" gives the not-an-object error and "{" gives the format error.
     */
    private fun parseAnalyticsObject(operation: String, json: String): JSONObject? = try {
            (Json.parseToJsonElement(json) as? JsonObject)?.let { JSONObject(it.toString()) }
                ?: run {
                    reportAnalyticsError(operation, "参数必须是JSON对象")
                    null
                }
        } catch (_: SerializationException) {
            reportAnalyticsError(operation, "JSON格式错误")
            null
        } catch (_: JSONException) {
            reportAnalyticsError(operation, "JSON对象解析失败")
            null
        }

    /**
     * Analytics errors are both logged and emitted, with the payload shaped as
     * "operation|message", for example "setOAID|" followed by the message.
     */
    private fun reportAnalyticsError(operation: String, message: String) {
        Log.e(pluginName, "$operation: $message")
        as_to_godot_string("统计错误", "$operation|$message")
    }

    @UsedByGodot
    fun DaKai_cj() {
        requireTapSdkInitialized()
        // The achievement list UI is opened directly from the calling thread after the init check.
        TapTapAchievement.showAchievements()
    }
    @UsedByGodot
    fun get_az_time(): Long {
        // Integer division truncates the milliseconds, for example 12_345_678 ms becomes 12_345 s.
        return System.currentTimeMillis() / 1000
    }
}
