/*
 * Drives the plugin registered as GodotAndroid_toponAD on a Robolectric activity, keeping the
 * single argument of each signal; drain hands them over and clears them. Tests cover init, load,
 * readiness, a show with its preload of the next ad, failed loads, and an init without an
 * activity.
 */
package com.selvabex.NewtoponAD.android

import android.app.Activity
import android.os.Looper
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToponPluginTest {
    private val signals = mutableListOf<Any?>()
    private lateinit var plugin: GodotAndroidPlugin

    @Before
    fun setUp() {
        val godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
        // single() fails the test if a signal carries anything but exactly one argument.
        godot.setSignalListener { _, _, args -> signals.add(args.single()) }
        plugin = GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("GodotAndroid_toponAD") as GodotAndroidPlugin
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drain(): List<Any?> = signals.toList().also { signals.clear() }

    @Test
    fun initStartsSdkSoThatLoadsSucceed() {
        plugin.init("app-1", "key-1")
        plugin.loadRewardVideoAd("p-1")
        idle()
        // Init signals that the SDK is initializing, ahead of the load's result.
        assertEquals(listOf("sdk初始化中", "广告已加载"), drain())
    }

    @Test
    fun loadedAdIsReadyAndLoadingAgainReportsItAtOnce() {
        plugin.init("app-1", "key-1")
        assertFalse(plugin.isAdReady())
        plugin.loadRewardVideoAd("p-1")
        idle()
        assertTrue(plugin.isAdReady())
        drain()
        plugin.loadRewardVideoAd("p-1")
        // With an ad already ready, the second load reports it synchronously, with no idle.
        assertEquals(listOf("广告已加载"), drain())
    }

    @Test
    fun showPlaysRewardsClosesAndPreloadsNext() {
        plugin.init("app-1", "key-1")
        plugin.loadRewardVideoAd("p-1")
        idle()
        drain()
        plugin.showRewardVideoAd("p-1")
        idle()
        // One show runs the start, reward, end and close signals, then loads the next ad, so the
        // plugin is ready again.
        assertEquals(listOf("开始播放广告111", "广告播放开始", "奖励发放", "广告播放结束", "广告被关闭", "广告已加载"), drain())
        assertTrue(plugin.isAdReady())
    }

    @Test
    fun helloWorldToastsAndSignals() {
        // helloWorld is reached by reflection with access forced on.
        GodotAndroidPlugin::class.java.getDeclaredMethod("helloWorld").apply { isAccessible = true }.invoke(plugin)
        idle()
        assertEquals("Hello World", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("hhhhhhhhhhhhhhhhhhhhhhhhh"), drain())
    }

    @Test
    fun blankPlacementIdFailsToLoad() {
        plugin.init("app-1", "key-1")
        // An empty placement id fails the load after the init signal.
        plugin.loadRewardVideoAd("")
        idle()
        assertEquals(listOf("sdk初始化中", "广告加载失败"), drain())
        assertFalse(plugin.isAdReady())
    }

    @Test
    fun showBeforeLoadLoadsInsteadOfPlaying() {
        plugin.init("app-1", "key-1")
        drain()
        // Show with nothing loaded starts a load and signals its result instead of playing.
        plugin.showRewardVideoAd("p-1")
        idle()
        assertEquals(listOf("广告已加载"), drain())
        assertTrue(plugin.isAdReady())
    }

    @Test
    fun showOfAdThatFailedToLoadLoadsAgain() {
        // Init with an empty key makes the first load fail; a later init with a key lets the show
        // load again and succeed.
        plugin.init("app-1", "")
        plugin.loadRewardVideoAd("p-1")
        idle()
        plugin.init("app-1", "key-1")
        drain()
        plugin.showRewardVideoAd("p-1")
        idle()
        assertEquals(listOf("广告已加载"), drain())
    }

    @Test
    fun initWithoutActivityThrows() {
        // Godot without an activity: init throws IllegalArgumentException.
        val bare = GodotAndroidPlugin(Godot(null))
        assertThrows(IllegalArgumentException::class.java) { bare.init("app-1", "key-1") }
    }
}
