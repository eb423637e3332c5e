/*
 * Drives the plugin registered as GodotAndroidGromore on a Robolectric activity, keeping each
 * signal's first argument. idle runs only main-looper tasks already due, so posted callbacks run
 * but delayed ones would not. Tests check the toasts, a load that shows and rewards by itself, and
 * a cancelled auto-show.
 */
package com.peldadex.android.gromore;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GromorePluginTest {
    private final List<Object> signals = new ArrayList<>();
    private final GodotAndroidPlugin plugin;

    public GromorePluginTest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        godot.setSignalListener((name, signal, args) -> signals.add(args[0]));
        plugin = (GodotAndroidPlugin) GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("GodotAndroidGromore");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAndHelloWorldToast() {
        plugin.initMediationAdSdk();
        idle();
        assertEquals("Gromore初始化成功", ShadowToast.getTextOfLatestToast());
        plugin.helloWorld();
        idle();
        assertEquals("Hello World", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedAdShowsByItselfAndRewards() {
        plugin.loadRewardAd();
        idle();
        // Without a cancel, loading alone leads from caching through to the reward.
        assertEquals(Arrays.asList("广告已加载", "广告缓存成功", "onRewardArrived"), signals);
    }

    @Test
    public void cancelledAutoShowKeepsTheAdUntilDestroyAd() {
        plugin.loadRewardAd();
        // Called before idle, so it takes effect before the load's posted callbacks run; the ad is
        // cached but not shown.
        plugin.set_not_bofang();
        idle();
        assertEquals(Arrays.asList("广告已加载", "广告缓存成功"), signals);
        // The loaded ad is read from the plugin's private field to check it stays ready.
        TTRewardVideoAd ad = ReflectionHelpers.getField(plugin, "mTTRewardVideoAd");
        assertTrue(ad.getMediationManager().isReady());

        plugin.destroyAd();
        // destroyAd both releases the ad and clears the field.
        assertFalse(ad.getMediationManager().isReady());
        assertNull(ReflectionHelpers.getField(plugin, "mTTRewardVideoAd"));
    }
}
