/*
 * Drives the plugin that the Godot registry builds as GODOT_Dirichlet_Ad on a Robolectric
 * activity, recording the first argument of each signal. The SDK's background threads run in real
 * time, so pump sleeps while it advances the main looper, and await repeats this until enough
 * signals arrive; take hands them over and clears them, so each assertion sees only new signals.
 * Tests cover init input checks, a missing settings asset, the personalized-ads setting, reward
 * loads and cancelled loads.
 */
package com.peldadex.android.dirichlet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.qq.e.comm.managers.setting.GlobalSetting;
import com.tapsdk.tapad.TapAdSdk;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of GODOT_Dirichlet_Ad, through the plugin the Godot registry builds. */
@RunWith(RobolectricTestRunner.class)
public class DirichletPluginTest {
    /**
     * Texts of the init and load signals, compared exactly with each signal's first argument.
     */
    private static final String INIT_OK = "初始化成功";
    private static final String INIT_FAILED = "初始化失败";
    private static final String LOAD_FAILED = "广告加载失败";
    private final List<String> signals = new ArrayList<>();
    private GodotAndroidPlugin plugin;

    @Before
    public void setUp() {
        plugin = start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private GodotAndroidPlugin start(Activity activity) {
        Godot godot = new Godot(activity);
        // The cast means a signal whose first argument is not a String fails the test with a
        // ClassCastException.
        godot.setSignalListener((name, signal, args) -> signals.add((String) args[0]));
        return (GodotAndroidPlugin) GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("GODOT_Dirichlet_Ad");
    }

    /** Lets the SDK's own threads run while the main looper runs what is due. */
    static void pump(long millis) throws InterruptedException {
        // Steps of 10 ms: pump(300) sleeps 30 times and moves the looper's clock 300 ms, so posted
        // delays up to that long come due.
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs until count signals arrived (at most 5 s), then takes them. */
    private List<String> await(int count) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms and returns whatever did arrive, so a short list
        // shows up in the assertion.
        for (int waited = 0; signals.size() < count && waited < 5000; waited += 10) pump(10);
        return take();
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(signals);
        signals.clear();
        return taken;
    }

    /** Init, then the first load that starts the third-party networks. */
    private void initAndStartNetworks() throws InterruptedException {
        plugin.initDirichletAdSdk("1001", "Demo", "media-key");
        assertEquals(Arrays.asList(INIT_OK), await(1));
        plugin.loadRewardAdWithSlot("2001");
        // This failure is expected because the networks are not up yet; the 1000 ms pump after it
        // gives them time to start.
        assertEquals(Arrays.asList(LOAD_FAILED), await(1));
        pump(1000);
    }

    @Test
    public void initSucceedsOnceTheDirectNetworkIsUpAndFailsOnBadInput() throws InterruptedException {
        // Bad inputs in turn: space id zero, a non-numeric id, a blank name and an empty key; each
        // fails synchronously, so take needs no pumping.
        plugin.initDirichletAdSdk("0", "Demo", "media-key");
        plugin.initDirichletAdSdk("abc", "Demo", "media-key");
        plugin.initDirichletAdSdkWithConfig("1001", " ", "media-key", false, false, false);
        plugin.initDirichletAdSdkWithConfig("1001", "Demo", "", false, false, false);
        assertEquals(Arrays.asList(INIT_FAILED, INIT_FAILED, INIT_FAILED, INIT_FAILED), take());
        assertFalse(plugin.isDirichletAdSdkInitialized());

        plugin.initDirichletAdSdkWithConfig("1001", "Demo", "media-key", true, false, true);
        assertEquals(Arrays.asList(INIT_OK), await(1));
        assertTrue(plugin.isDirichletAdSdkInitialized());
        // A second init with valid input signals INIT_OK again rather than being ignored.
        plugin.initDirichletAdSdk("1001", "Demo", "media-key");
        assertEquals(Arrays.asList(INIT_OK), await(1));
    }

    /** An app whose assets lack the mediation settings file. */
    public static class NoSettingsActivity extends Activity {
        @Override
        public Context getApplicationContext() {
            // The wrapper serves the system assets, which lack the settings file, and returns
            // itself as application context so lookups through it keep those assets.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return Resources.getSystem().getAssets();
                }

                @Override
                public Context getApplicationContext() {
                    return this;
                }
            };
        }
    }

    @Test
    public void initFailsWithoutTheSettingsFile() throws InterruptedException {
        GodotAndroidPlugin noSettings = start(Robolectric.buildActivity(NoSettingsActivity.class).setup().get());
        noSettings.initDirichletAdSdk("1001", "Demo", "media-key");
        assertEquals(Arrays.asList(INIT_FAILED), await(1));
        assertFalse(noSettings.isDirichletAdSdkInitialized());
    }

    @Test
    public void personalizedSettingReachesTheStartedNetworks() throws InterruptedException {
        // Private static maps of the direct SDK and of the other network, read by reflection to
        // see what the plugin wrote into each.
        Map<String, String> direct = ReflectionHelpers.getStaticField(TapAdSdk.class, "MEDIA_GLOBAL_SETTINGS");
        Map<String, Object> gdt = ReflectionHelpers.getStaticField(GlobalSetting.class, "SETTINGS");
        plugin.setPersonalizedAdEnabled(true);
        initAndStartNetworks();
        assertEquals("1", direct.get("personal_ads_type"));
        // GDT's state is inverted: 0 = personalized; its init config was built with the setting.
        assertEquals(0, gdt.get("personalized_state"));

        plugin.setPersonalizedAdEnabled(false);
        // 300 ms lets a change made after the networks started reach both of them.
        pump(300);
        assertEquals("0", direct.get("personal_ads_type"));
        assertEquals(1, gdt.get("personalized_state"));
    }

    @Test
    public void rewardLoadFailsUntilNetworksAreReadyThenShowsTheAd() throws InterruptedException {
        plugin.loadRewardAdWithSlot("2001");
        // Before init the load fails synchronously.
        assertEquals(Arrays.asList(LOAD_FAILED), take());
        initAndStartNetworks();
        // "abc" is not a space id and 9999 is a number the test expects to have no route, so both
        // fail while 2001 succeeds below.
        plugin.loadRewardAdWithSlot("abc");
        plugin.loadRewardAdWithSlot("9999");
        assertEquals(Arrays.asList(LOAD_FAILED, LOAD_FAILED), await(2));

        plugin.loadRewardAdWithSlot("2001");
        // The valid slot runs to the end: the cache, play-start, reward and close signals, in that
        // order.
        assertEquals(Arrays.asList("广告缓存成功", "广告播放开始", "奖励发放", "广告被关闭"), await(4));
    }

    @Test
    public void cancelledLoadsAndDestroyDropTheirCallbacks() throws InterruptedException {
        initAndStartNetworks();
        plugin.loadRewardAdWithSlot("2001");
        // Each load is cut off before its callbacks run, by set_not_bofang, destroyAd and
        // onMainDestroy in turn; the empty list after 300 ms shows none reached Godot.
        plugin.set_not_bofang();
        plugin.loadRewardAdWithSlot("2002");
        plugin.destroyAd();
        plugin.loadRewardAdWithSlot("2001");
        plugin.onMainDestroy();
        pump(300);
        assertEquals(new ArrayList<String>(), take());
    }
}
