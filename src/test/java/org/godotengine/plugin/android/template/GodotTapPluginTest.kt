/*
 * Drives the plugin registered as GODOT_Tap through a Godot instance on a Robolectric activity and
 * checks both its return values and the signals it emits. Every emitted signal is appended to one
 * list as a pair of its first two arguments, with the first serving as the key. The helpers read
 * that list: last and lastJson find the newest value for a key, and takeSignals hands over
 * everything seen so far and empties the list. Most tests call init first, and several drop its
 * success signal before comparing the rest.
 */
package org.godotengine.plugin.android.template

import android.app.Activity
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** GODOT_Tap as Godot builds it from the manifest; the stand-in SDK keeps its state between tests. */
@RunWith(RobolectricTestRunner::class)
class GodotTapPluginTest {
    /**
     * Each entry holds a signal's first two arguments; the rest are ignored.
     */
    private val signals = mutableListOf<Pair<String, String>>()
    private lateinit var tap: GodotAndroidPlugin

    @Before
    fun setUp() {
        val godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Both arguments are cast to String, so a signal whose first two arguments are not strings
        // throws inside the listener.
        godot.setSignalListener { _, _, args -> signals += args[0] as String to args[1] as String }
        tap = GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("GODOT_Tap") as GodotAndroidPlugin
    }

    private fun init() = tap.initializeTapSdk("client", "token", 0, false, true)
    /**
     * last throws NoSuchElementException when no signal has that key, so an expected signal that
     * never fired also fails the test.
     */
    private fun last(key: String) = signals.last { it.first == key }.second
    private fun lastJson(key: String) = JSONObject(last(key))
    /**
     * The copy is taken before clearing, so later assertions see only signals emitted after this
     * call.
     */
    private fun takeSignals() = signals.toList().also { signals.clear() }

    @Test
    fun configureThenInitialize() {
        assertTrue(tap.configureTapAnalytics("""{"channel":"c1"}"""))
        assertFalse(tap.isTapSdkInitialized())
        init()
        init()
        // A second init reports success again rather than being refused.
        assertEquals(listOf("初始化成功" to "0", "初始化成功" to "0"), takeSignals())
        assertTrue(tap.isTapSdkInitialized())
        assertFalse(tap.configureTapAnalytics("{}"))
        // Errors are reported under the same key as the method name and the message, joined by a
        // bar.
        assertEquals("configureTapAnalytics|请在SDK初始化前配置统计", last("统计错误"))
    }

    @Test
    fun blankClientIdFailsInit() {
        tap.initializeTapSdk(" ", "token", 0, false, true)
        // single() also fails if the bad init emitted more than one signal.
        assertEquals("初始化失败", signals.single().first)
        assertFalse(tap.isTapSdkInitialized())
    }

    @Test
    fun loginStatusAndLogout() {
        init()
        tap.loginWithTapTap()
        val openId = last("登录成功")
        assertTrue(openId.isNotEmpty())
        tap.checkLoginStatus()
        assertEquals(openId, last("登录状态"))
        tap.TapTap_tuichu()
        tap.checkLoginStatus()
        assertEquals("", last("登录状态"))
    }

    @Test
    fun complianceStartAndExit() {
        init()
        tap.startCompliance("player-1")
        tap.TapTap_tuichu_shiming()
        // drop(1) skips the init success signal.
        assertEquals(listOf("实名事件" to "500", "退出实名" to ""), takeSignals().drop(1))
    }

    @Test
    fun reviewAndUpdateThrowBeforeInitAndRunAfter() {
        // The class is compared exactly, so a subclass of IllegalArgumentException would not pass.
        assertEquals(IllegalArgumentException::class.java, runCatching { tap.PingJia() }.exceptionOrNull()?.javaClass)
        init()
        tap.PingJia()
        tap.checkForUpdate()
        // After init, review and the update check emit no signal.
        assertEquals(listOf("初始化成功" to "0"), signals)
    }

    @Test
    fun achievementsAnswerUntilUnregistered() {
        init()
        tap.JieSuo_cj("first_win")
        tap.JieSuo_cj("")
        tap.TianJiaJinDu_cj("collector", "abc")
        tap.TanChuang_cj(false)
        tap.DaKai_cj()
        tap.TapTap_unregisterAchievementCallback()
        tap.JieSuo_cj("silent")
        val answers = takeSignals().drop(1)
        // The blank id fails, the non-numeric progress still succeeds, the window and open calls
        // emit nothing, and after unregistering, "silent" is not answered.
        assertEquals(listOf("成就成功" to "first_win", "成就失败" to "|400|achievement id is blank", "成就成功" to "collector"), answers)
    }

    @Test
    fun leaderboardSubmitListAndOpen() {
        init()
        tap.loginWithTapTap()
        val openId = last("登录成功")
        tap.submitLeaderboardScore("lb_jobs", 50)
        assertEquals(true, lastJson("排行榜上报成功").getBoolean("new_best"))
        tap.submitLeaderboardScore("lb_jobs", 40)
        // 40 is below the 50 already submitted, so it is not a new best.
        assertEquals(false, lastJson("排行榜上报成功").getBoolean("new_best"))
        tap.loadLeaderboardScores("lb_jobs", "", "r1")
        val entry = lastJson("排行榜查询成功").getJSONObject("data").getJSONArray("scores").getJSONObject(0)
        // The logged-in player is the first entry, with the best score of 50 rather than the later
        // 40.
        assertEquals(openId to 50L, entry.getString("openId") to entry.getLong("score"))
        tap.loadCurrentPlayerLeaderboardScore("lb_jobs", "r2")
        assertEquals(50L, lastJson("排行榜个人成绩查询成功").getJSONObject("data").getJSONObject("currentUserScore").getLong("score"))
        tap.openLeaderboard("lb_jobs")
        assertEquals(0, lastJson("排行榜事件").getInt("code"))
    }

    @Test
    fun analyticsCallsAccepted() {
        init()
        val p = """{"n":1}"""
        val results = listOf(
            tap.logEvent("e", p), tap.setUserId("u", p), tap.logPurchasedEvent("o", "gems", 600.0, "CNY", "alipay", p),
            tap.deviceInitialize(p), tap.deviceUpdate(p), tap.deviceAdd(p), tap.userInitialize(p), tap.userUpdate(p),
            tap.userAdd(p), tap.addCommon(p), tap.clearCommonProperties(arrayOf("n")), tap.clearAllCommonProperties(),
            tap.setDynamicProperties(p), tap.clearDynamicProperties(), tap.setOAID("oaid"), tap.logDeviceLoginEvent(),
            tap.clearUser(),
        )
        // Every call in the list must return true, matching its size.
        assertEquals(List(results.size) { true }, results)
        assertTrue(tap.getDeviceId().isNotEmpty())
        assertEquals(tap.getDeviceId(), tap.getDeviceId())
        assertEquals(listOf("初始化成功" to "0"), signals)
    }

    @Test
    fun helloWorldAndTime() {
        tap.helloWorld()
        assertEquals(listOf("安卓回调了哈哈" to "1111"), signals)
        assertEquals("Hello World", ShadowToast.getTextOfLatestToast())
        // One second of slack covers a second boundary between the two readings.
        assertTrue(Math.abs(tap.get_az_time() - System.currentTimeMillis() / 1000) <= 1)
    }

    @Test
    fun configureTapAnalyticsValidatesAndMerges() {
        assertTrue(tap.configureTapAnalytics("""{"enableTapTapEvent":false}"""))
        assertTrue(tap.configureTapAnalytics("""{"channel":"c2"}"""))
        val refused = listOf(
            """{"enableTapTapEvent":"true"}""" to "enableTapTapEvent 必须是布尔值",
            """{"enableTapTapEvent":true,"colour":1}""" to "未知配置项: colour",
            """{"channel":5}""" to "channel 必须是字符串",
            """{"properties":[]}""" to "properties 必须是JSON对象",
        )
        for ((json, message) in refused) {
            // The JSON serves as the failure message, so the refused case is named.
            assertFalse(json, tap.configureTapAnalytics(json))
            assertEquals("configureTapAnalytics|$message", last("统计错误"))
        }
        init()
        // the first call's false survives the merge and the refused calls
        assertFalse(tap.logEvent("e", "{}"))
        assertEquals("logEvent|数据分析未启用", last("统计错误"))
    }

    @Test
    fun leaderboardFailureCodes() {
        // Each call runs, then the code is read from the newest failure signal of its kind;
        // lastJson throws if that failure never fires.
        fun codes(id: String) = listOf(
            { tap.submitLeaderboardScore(id, 1) } to "排行榜上报失败",
            { tap.loadLeaderboardScores(id, "", "r") } to "排行榜查询失败",
            { tap.loadCurrentPlayerLeaderboardScore(id, "r") } to "排行榜个人成绩查询失败",
            { tap.openLeaderboard(id) } to "排行榜打开失败",
        ).map { (call, key) -> call(); lastJson(key).getInt("code") }
        assertEquals(listOf(-1, -1, -1, -1), codes("lb"))
        init()
        tap.TapTap_tuichu()
        // Logged out with a blank id gives -2, not 500102, so the blank id is checked before
        // login.
        assertEquals(listOf(-2, -2, -2, -2), codes(" "))
        assertEquals(listOf(500102, 500102, 500102, 500102), codes("lb"))
    }

    @Test
    fun purchaseAmountChecks() {
        init()
        for (amount in listOf(0.0, -1.0, Double.NaN, Double.POSITIVE_INFINITY)) {
            assertFalse(tap.logPurchasedEvent("o", "gems", amount, "CNY", "alipay", "{}"))
            // The message gives the amount in fen, and only values that are finite and above zero
            // pass.
            assertEquals("logPurchasedEvent|充值金额必须是大于零的有限数值，单位为分", last("统计错误"))
        }
        assertFalse(tap.logPurchasedEvent(" ", "gems", 1.0, "CNY", "alipay", "{}"))
        assertEquals("logPurchasedEvent|订单、商品、币种和支付方式不能为空", last("统计错误"))
        // 0.5 passes, so the amount need not be a whole unit.
        assertTrue(tap.logPurchasedEvent("o", "gems", 0.5, "CNY", "alipay", "{}"))
    }

    @Test
    fun analyticsJsonErrorsAndNotInitialized() {
        assertFalse(tap.deviceUpdate("{}"))
        assertEquals("deviceUpdate|TapTap SDK尚未初始化", last("统计错误"))
        init()
        // "[]" and "null" parse as JSON but are not objects, while "{" does not parse at all.
        for ((json, message) in listOf("[]" to "参数必须是JSON对象", "null" to "参数必须是JSON对象", "{" to "JSON格式错误")) {
            assertFalse(json, tap.userAdd(json))
            assertEquals("userAdd|$message", last("统计错误"))
        }
    }
}
