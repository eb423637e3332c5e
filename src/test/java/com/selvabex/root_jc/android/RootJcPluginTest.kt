/*
 * Drives the plugin registered as Godot_rootjc on a Robolectric activity prepared by HostParts,
 * recording each signal's argument list. Some jobs signal from the plugin's own threads, so
 * awaitSignals alternates idling the main looper with short sleeps. Tests cover the root flag
 * signal, clocks in seconds, memory use, the signature digest, clearing app data, the Play Store
 * referrer, ids kept through the keystore, the runtime info payload and a plugin without an
 * activity.
 */
package com.selvabex.root_jc.android

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import org.godotengine.godot.Godot
import org.godotengine.godot.HostParts
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RootJcPluginTest {
    /**
     * A concurrent list, since plugin threads add to it while the test thread reads.
     */
    private val signals = CopyOnWriteArrayList<List<Any?>>()
    private lateinit var activity: Activity
    private lateinit var plugin: GodotAndroidPlugin

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HostParts.installKeystore()
        HostParts.signApp(activity)
        plugin = pluginOf(activity)
    }

    private fun pluginOf(activity: Activity?): GodotAndroidPlugin {
        val godot = Godot(activity)
        godot.setSignalListener { _, _, args -> signals.add(args.toList()) }
        if (activity == null) return GodotAndroidPlugin(godot)
        return GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("Godot_rootjc") as GodotAndroidPlugin
    }

    /** Runs the main looper until [count] signals arrived from the plugin's threads. */
    private fun awaitSignals(count: Int): List<List<Any?>> {
        // At most 300 rounds of about 10 ms, so roughly 3 s; it returns the live list, not a copy,
        // even if fewer signals arrived.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (signals.size >= count) break
            Thread.sleep(10)
        }
        return signals
    }

    @Test
    fun helloWorldSendsRootFlagAndSdk() {
        plugin.helloWorld()
        assertEquals("root", signals.single()[0])
        // The second argument must be a single 0 or 1, a bar, then 35.
        assertTrue(signals.single()[1] as String, (signals.single()[1] as String).matches(Regex("^[01]\\|35$")))
    }

    @Test
    fun clocksAreInSeconds() {
        // Advancing the looper moves the Robolectric uptime clocks by 7 s, so uptime is at least 7
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        val before = System.currentTimeMillis() / 1000
        // The range before..before + 1 allows the wall clock to pass a second boundary between the
        // two reads.
        assertTrue(plugin.get_az_time() in before..before + 1)
        // Integer division: both clocks are compared in whole seconds, e.g. 7500 ms gives 7.
        assertEquals(SystemClock.elapsedRealtime() / 1000, plugin.get_elapsedReal_time())
        assertEquals(SystemClock.uptimeMillis() / 1000, plugin.get_uptimeMillis_time())
        assertTrue(plugin.get_uptimeMillis_time() >= 7)
    }

    @Test
    fun appMemoryUsageIsPositive() {
        assertTrue(plugin.getAppMemoryUsage() > 0)
    }

    @Test
    fun checkSignatureSendsMd5OfSigningCertificate() {
        plugin.checkSignature()
        // The signal is "bm" with the signing certificate's MD5 as 32 lowercase hex digits.
        assertEquals(listOf("bm", "71c57ca9101029cab29782b4b96b74c3"), signals.single())
    }

    @Test
    fun clearAppDataEmptiesCachesAndKeepsFilesAndPreferences() {
        val cleaned = listOf(activity.cacheDir, activity.codeCacheDir, activity.noBackupFilesDir,
            activity.getExternalFilesDir(null)!!, activity.externalCacheDir!!)
        // Each directory gets a subfolder holding a file, so clearing must remove nested content,
        // not just top-level files.
        for (dir in cleaned) File(dir, "sub").mkdirs().also { File(dir, "sub/f").writeText("x") }
        val save = File(activity.filesDir, "save.dat").apply { writeText("progress") }
        activity.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putInt("level", 3).commit()

        plugin.clearAppDataPreservingRes()
        shadowOf(Looper.getMainLooper()).idle()

        // Each cleaned directory remains and is empty, while the files directory and the
        // preferences survive.
        for (dir in cleaned) assertTrue(dir.path, dir.isDirectory && dir.list()!!.isEmpty())
        assertEquals("progress", save.readText())
        assertEquals(3, activity.getSharedPreferences("game", Context.MODE_PRIVATE).getInt("level", 0))
        // Two toasts appear, the latest being the completion text.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("清理完成!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapTrackIdComesFromPlayStoreReferrerAndIsNullWithoutPlayStore() {
        val answers = mutableListOf<Pair<String?, String?>>()
        plugin.getTapTrackId { track, project -> answers.add(track to project) }
        // Without a Play Store installed, the callback gets null for both values.
        shadowOf(Looper.getMainLooper()).idle()
        HostParts.installPlayStore(activity, "utm_source=tap&tap_track_id=T-1&tap_project_id=P-9&x")
        plugin.getTapTrackId { track, project -> answers.add(track to project) }
        shadowOf(Looper.getMainLooper()).idle()
        // Only tap_track_id and tap_project_id are taken from the referrer; other parameters and
        // the bare "x" are ignored.
        assertEquals(listOf(null to null, "T-1" to "P-9"), answers)
    }

    @Test
    fun keystoreIdWrittenIsReadBackAndNotStoredInPlainText() {
        plugin.request_write_keystore_id("player-42")
        awaitSignals(1)
        plugin.request_read_keystore_id()
        // Write and read each signal the same pair, giving two identical entries.
        assertEquals(List(2) { listOf("keystore_id", "player-42") }, awaitSignals(2))
        val stored = activity.getSharedPreferences("game_keystore_id", Context.MODE_PRIVATE).all.values
        // The preferences hold something, yet no stored value contains the id as plain text.
        assertTrue(stored.isNotEmpty() && stored.none { "player-42" in it.toString() })
    }

    @Test
    fun blankKeystoreIdReadsBackEmpty() {
        plugin.request_write_keystore_id(" ")
        plugin.request_read_keystore_id()
        // A blank id comes back as an empty string.
        assertEquals(List(2) { listOf("keystore_id", "") }, awaitSignals(2))
    }

    @Test
    fun checkVirtualEnvSendsKeyValuePayload() {
        plugin.checkVirtualEnv()
        assertEquals("runtime_info", signals.single()[0])
        // The payload is "key=value" pairs joined by "|"; each pair splits at its first "=".
        val info = (signals.single()[1] as String).split("|").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("com.selvabex.godotplugins", info["package"])
        assertEquals(activity.filesDir.absolutePath, info["filesDir"])
        assertTrue(info.keys.containsAll(listOf("sourceDir", "mapsFiles", "mapsPaths")))
    }

    @Test
    fun withoutActivityJobsFailAsTheCodeChecks() {
        val bare = pluginOf(null)
        // Without an activity, helloWorld and checkSignature throw, clearing and the env check
        // return quietly, getTapTrackId answers null synchronously, and reading the id signals an
        // empty string.
        assertThrows(IllegalArgumentException::class.java) { bare.helloWorld() }
        assertThrows(IllegalArgumentException::class.java) { bare.checkSignature() }
        bare.clearAppDataPreservingRes()
        bare.checkVirtualEnv()
        var answer: Pair<String?, String?>? = null
        bare.getTapTrackId { track, project -> answer = track to project }
        assertEquals(null to null, answer)
        bare.request_read_keystore_id()
        assertEquals(listOf(listOf("keystore_id", "")), awaitSignals(1))
    }
}
