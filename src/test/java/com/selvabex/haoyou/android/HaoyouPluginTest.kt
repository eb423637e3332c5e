/*
 * Drives the plugin registered as godot_haoyou and records each signal's full argument list;
 * plugin() builds a fresh registry after the listener is set. Tests check the signals of init_sdk
 * and ShiFang, and that a plugin without an activity emits none.
 */
package com.selvabex.haoyou.android

import android.app.Activity
import com.m3839.sdk.single.UnionFcmSDK
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HaoyouPluginTest {
    private val signals = mutableListOf<List<Any?>>()
    private lateinit var godot: Godot

    @Before
    fun setUp() {
        godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
        godot.setSignalListener { _, _, args -> signals.add(args.toList()) }
    }

    private fun plugin() = GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("godot_haoyou") as GodotAndroidPlugin

    @Test
    fun initSdkReportsSuccessOnlyForAGameId() {
        val plugin = plugin()
        // An empty game id emits nothing; a real one emits the pair "100", "0".
        plugin.init_sdk("")
        assertEquals(emptyList<Any>(), signals)
        plugin.init_sdk("game-1")
        assertEquals(listOf(listOf("100", "0")), signals)
    }

    @Test
    fun shiFangReleasesSdkAfterInit() {
        val plugin = plugin()
        // ShiFang before init emits nothing; after init it adds "10001", "0", and the SDK then
        // reports not initialized.
        plugin.ShiFang()
        assertEquals(emptyList<Any>(), signals)
        plugin.init_sdk("game-1")
        plugin.ShiFang()
        assertEquals(listOf(listOf("100", "0"), listOf("10001", "0")), signals)
        assertFalse(UnionFcmSDK.isInitialized())
    }

    @Test
    fun withoutActivityNothingInitsOrReleases() {
        val bare = GodotAndroidPlugin(Godot(null).apply { setSignalListener { _, _, args -> signals.add(args.toList()) } })
        // Without an activity neither call emits a signal, with or without a game id.
        bare.init_sdk("game-1")
        bare.ShiFang()
        assertEquals(emptyList<Any>(), signals)
    }
}
