/*
 * Tests of the rules the mediation init path rests on. supportsDeferredInitialization accepts just
 * one shape of control output. AdapterRegistryCoordinator starts every binding of an epoch through
 * ManualHolder, whose callbacks the test answers by hand, and reports one completion per epoch.
 * ReadyAdapters.merge combines ready networks of the same epoch. Publisher settings put through
 * PublisherSettingsBridge reach the AdapterInitConfig values built from core projections, and
 * deferred adapters can be claimed once per argument value.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.Looper;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the init path: the control output, the registry's epochs, the settings. */
@RunWith(RobolectricTestRunner.class)
public class MediationRegistryRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyTheDeferredStartProtocolIsSupported() throws Exception {
        // The accepted shape is version 1, initialize_direct true and an empty adapter_commands
        // array; each bad string changes one thing: version 2, no initialize_direct, no commands,
        // or a command object with no fields.
        JSONObject good = new JSONObject("{\"deferred_adapter_start_version\":1,\"initialize_direct\":true,\"adapter_commands\":[]}");
        assertTrue(MediationCompositionRoot.supportsDeferredInitialization(good));
        assertFalse(MediationCompositionRoot.supportsDeferredInitialization(null));
        for (String bad : new String[]{
                "{\"deferred_adapter_start_version\":2,\"initialize_direct\":true,\"adapter_commands\":[]}",
                "{\"deferred_adapter_start_version\":1,\"adapter_commands\":[]}",
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":true}",
                "{\"deferred_adapter_start_version\":1,\"initialize_direct\":true,\"adapter_commands\":[{}]}"}) {
            assertFalse(bad, MediationCompositionRoot.supportsDeferredInitialization(new JSONObject(bad)));
        }
    }

    /** A manager holder whose init the test answers by hand. */
    public static class ManualHolder implements AdapterInitializer {
        /**
         * The binding gives the registry only the class name, so the test reaches the callbacks
         * through this static list, not through an instance; it must be cleared before use.
         */
        static final List<AdapterInitCallback> CALLBACKS = new ArrayList<>();

        @Override
        public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
            CALLBACKS.add(callback);
        }
    }

    private static AdapterRegistryCoordinator.Binding binding(AdNetworkType type, boolean eligible) throws Exception {
        return new AdapterRegistryCoordinator.Binding(type, new AdapterInitConfig.Builder().build(),
                ManualHolder.class.getName(), new JSONObject().put("eligible", eligible), false);
    }

    @Test
    public void registryCompletesOncePerEpochAfterEveryBindingSettled() throws Exception {
        List<String> completions = new ArrayList<>();
        AdapterRegistryCoordinator registry = new AdapterRegistryCoordinator(app,
                (epoch, success, code, message) -> completions.add(epoch + " " + success + " " + code));
        List<AdapterInitCallback> callbacks = ManualHolder.CALLBACKS;
        callbacks.clear();
        registry.replace(1, Arrays.asList(binding(AdNetworkType.AD_CSJ, true), binding(AdNetworkType.AD_GDT, true)));
        // Idling lets the registry's init calls reach the holder.
        shadowOf(Looper.getMainLooper()).idle();
        // One settled binding of two completes nothing yet.
        callbacks.get(0).onSuccess();
        assertTrue(completions.isEmpty());
        callbacks.get(1).onFailure(7, "no");
        // The failure settles the epoch and its code 7 is reported; the success that follows on
        // the same callback changes nothing, and only CSJ ends up ready.
        callbacks.get(1).onSuccess();
        assertEquals(Arrays.asList("1 false 7"), completions);
        assertEquals(1, registry.readyAdapters().registryEpoch);
        assertArrayEquals(new int[]{AdNetworkType.AD_CSJ.getValue()}, registry.readyAdapters().networkIds);

        // A new epoch drops the old one's networks and ignores its late answers.
        registry.replace(2, Arrays.asList(binding(AdNetworkType.AD_BD, true), binding(AdNetworkType.AD_GDT, false)));
        shadowOf(Looper.getMainLooper()).idle();
        // A late failure from epoch 1 is ignored.
        callbacks.get(0).onFailure(8, "late");
        // Only BD's holder was started, making three callbacks, because the ineligible GDT binding
        // is never initialized.
        assertEquals(3, callbacks.size());
        callbacks.get(2).onSuccess();
        // Epoch 2 completes as failed with NOT_ELIGIBLE because of GDT, even though BD succeeded,
        // and BD alone is ready.
        assertEquals(Arrays.asList("1 false 7", "2 false " + AdapterRegistryCoordinator.NOT_ELIGIBLE), completions);
        assertArrayEquals(new int[]{AdNetworkType.AD_BD.getValue()}, registry.readyAdapters().networkIds);

        registry.cancel();
        // cancel resets the ready set to the shared EMPTY instance.
        assertSame(AdapterRegistryCoordinator.ReadyAdapters.EMPTY, registry.readyAdapters());
        registry.replace(3, new ArrayList<>());
        // An empty binding list completes at once, as success with code 0.
        assertEquals("3 true 0", completions.get(2));
    }

    @Test
    public void mergeKeepsTheCoreEpochAndAddsDeferredNetworksOfThatEpochOnly() {
        // Same epoch: ids are appended in order, {1} and {2,3} giving {1,2,3}; a different epoch,
        // or EMPTY, returns core itself.
        AdapterRegistryCoordinator.ReadyAdapters core = new AdapterRegistryCoordinator.ReadyAdapters(5, new int[]{1});
        AdapterRegistryCoordinator.ReadyAdapters same = new AdapterRegistryCoordinator.ReadyAdapters(5, new int[]{2, 3});
        AdapterRegistryCoordinator.ReadyAdapters stale = new AdapterRegistryCoordinator.ReadyAdapters(4, new int[]{4});
        AdapterRegistryCoordinator.ReadyAdapters merged = AdapterRegistryCoordinator.ReadyAdapters.merge(core, same);
        assertEquals(5, merged.registryEpoch);
        assertArrayEquals(new int[]{1, 2, 3}, merged.networkIds);
        assertSame(core, AdapterRegistryCoordinator.ReadyAdapters.merge(core, stale));
        assertSame(core, AdapterRegistryCoordinator.ReadyAdapters.merge(core, AdapterRegistryCoordinator.ReadyAdapters.EMPTY));
    }

    @Test
    public void settingsPutBeforeInitReachTheProjectionAndTheConfigsBuiltFromIt() throws Exception {
        // Empty and null keys are rejected.
        assertFalse(PublisherSettingsBridge.put("", "1"));
        assertFalse(PublisherSettingsBridge.put(null, "1"));
        assertTrue(PublisherSettingsBridge.put("personal_ads_type", "0"));
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1001).withMediaName("Demo").withMediaKey("k").build();
        // "personal_ads_type" set to "0" turns personalized ads off in the direct config, and the
        // numeric media id 1001 becomes the string "1001".
        JSONObject projection = MediationRuntimeCoreBridge.projectPublisherSettings("media-data").output;
        AdapterInitConfig direct = AdapterInitConfigFactory.direct(config, projection);
        assertFalse(direct.isPersonalizedAdEnabled());
        assertEquals("media-data", direct.getData());
        assertEquals("1001", direct.getMediaId());

        PublisherSettingsBridge.put("personal_ads_type", "1");
        JSONObject command = new JSONObject().put("network_type", 3).put("app_id", "gdt-app");
        // Here the media id comes from the command's app_id, personalization follows the new value
        // "1", and the data "media-data" given to the first projection is still carried by the
        // current one.
        AdapterInitConfig gdt = AdapterInitConfigFactory.fromCoreProjection(command, config,
                MediationRuntimeCoreBridge.projectCurrentPublisherSettings().output);
        assertTrue(gdt.isPersonalizedAdEnabled());
        assertEquals("gdt-app", gdt.getMediaId());
        assertEquals("media-data", gdt.getData());
    }

    @Test
    public void deferredNetworksAreClaimedOncePerEpochFromTheSettingsFile() {
        List<JSONObject> origin = new ArrayList<>();
        MediationControlBridge.initializeOrigin(app, 1, null, new MediationControlBridge.Callback() {
            @Override
            public void onReady(JSONObject output) {
                origin.add(output);
            }

            @Override
            public void onError(int code, String message, Throwable error) {
            }
        });
        // origin.get(0) relies on onReady being called before initializeOrigin returns.
        assertTrue(MediationCompositionRoot.supportsDeferredInitialization(origin.get(0)));
        JSONObject claim = MediationRuntimeCoreBridge.claimDeferredAdapters(41).output;
        assertTrue(claim.optBoolean("claimed"));
        // The default true means a missing key would fail this check too; the claim must say
        // false.
        assertFalse(claim.optBoolean("initialize_direct", true));
        JSONArray commands = claim.optJSONArray("adapter_commands");
        assertEquals(3, commands.length());
        // Claiming again with 41 is refused, while the new value 42 is claimed.
        assertFalse(MediationRuntimeCoreBridge.claimDeferredAdapters(41).output.optBoolean("claimed"));
        assertTrue(MediationRuntimeCoreBridge.claimDeferredAdapters(42).output.optBoolean("claimed"));
    }
}
