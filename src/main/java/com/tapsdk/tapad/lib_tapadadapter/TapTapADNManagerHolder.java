/*
 * Initialises the TapTap ADN SDK and hands out one cached TapAdNative per Context.
 * getOrCreateAdNative registers an activity-lifecycle hook at most once, purges entries for
 * destroyed activities, and creates an instance when a context has none. When an activity is
 * destroyed, the hook removes and disposes its instance. initialize builds a TapAdConfig from the
 * adapter config and reports success or failure from the boolean returned by an initialization
 * attempt, which the four-argument overload lets a caller supply.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.AdnInitializationBridge;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class TapTapADNManagerHolder implements AdapterInitializer {

    /**
     * Keys are weak, so a context referenced nowhere else loses its entry. The methods here
     * synchronize on this map before reading or changing it.
     */
    public static WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();

    /**
     * Volatile, so the unlocked fast check in ensureActivityCleanupRegistered sees a true written
     * inside the class lock.
     */
    private static volatile boolean activityCleanupRegistered = false;

    public static TapAdNative getOrCreateAdNative(Context context) {
        if (context == null) {
            return null;
        }
        ensureActivityCleanupRegistered(context);
        synchronized (tapAdNativeMap) {
            // Purging on every call also catches destroyed activities whose onActivityDestroyed
            // was never seen, such as those destroyed before the hook was registered.
            releaseDestroyedActivitiesLocked();
            TapAdNative tapAdNative = tapAdNativeMap.get(context);
            if (tapAdNative == null) {
                tapAdNative = TapAdManager.get().createAdNative(context);
                tapAdNativeMap.put(context, tapAdNative);
            }
            return tapAdNative;
        }
    }

    /**
     * Must run while holding the tapAdNativeMap lock, because it walks and removes entries.
     * Non-Activity contexts, such as the application context, are never purged here.
     */
    private static void releaseDestroyedActivitiesLocked() {
        Iterator<Map.Entry<Context, TapAdNative>> iterator = tapAdNativeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Context, TapAdNative> entry = iterator.next();
            Context context = entry.getKey();
            if (!(context instanceof Activity)) {
                continue;
            }
            Activity activity = (Activity) context;
            if (!activity.isDestroyed()) {
                continue;
            }
            TapAdNative tapAdNative = entry.getValue();
            // The entry is removed through the iterator so the walk does not throw
            // ConcurrentModificationException.
            iterator.remove();
            disposeAdNative(tapAdNative);
        }
    }

    private static void releaseAdNative(Context context) {
        if (context == null) {
            return;
        }
        TapAdNative tapAdNative;
        // Only the removal is under the lock. dispose runs after the lock is released.
        synchronized (tapAdNativeMap) {
            tapAdNative = tapAdNativeMap.remove(context);
        }
        disposeAdNative(tapAdNative);
    }

    private static void disposeAdNative(TapAdNative tapAdNative) {
        if (tapAdNative == null) {
            return;
        }
        try {
            tapAdNative.dispose();
        } catch (Throwable ignored) {
            // clean up must not crash caller
        }
    }

    private static void ensureActivityCleanupRegistered(Context context) {
        // Unlocked fast path. The flag is checked again inside the class lock, so the hook is
        // registered at most once.
        if (activityCleanupRegistered || context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // When the application context is not an Application, nothing is registered and the flag
        // stays false, so later calls try again.
        if (!(applicationContext instanceof Application)) {
            return;
        }
        synchronized (TapTapADNManagerHolder.class) {
            if (activityCleanupRegistered) {
                return;
            }
            ((Application) applicationContext).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Removes and disposes the instance cached for the destroyed activity,
                            // if there is one.
                            releaseAdNative(activity);
                        }
                    });
            activityCleanupRegistered = true;
        }
    }

    public static void requestPermissionIfNecessary(Context context) {
        TapAdManager.get().requestPermissionIfNecessary(context, true);
    }

    public static String dirichletPinnedPartnerVersion() {
        return "5.3.0.4";
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }

    public static String dirichletActualPartnerVersion() {
        return "5.3.0.4";
    }


    public static int dirichletPartnerVersionRule() {
        return 1;
    }


    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        // The default path uses AdnInitializationBridge.initialize as the attempt.
        initialize(context, config, callback, AdnInitializationBridge::initialize);
    }

    public void initialize(
        Context context,
        AdapterInitConfig config,
        AdapterInitCallback callback,
        InitializationAttempt initializationAttempt
    ) {
        // Registering here as well lets activity cleanup start at initialisation, before any
        // loader has asked for a TapAdNative.
        ensureActivityCleanupRegistered(context);
        // The media id is parsed with Long.parseLong, so a non-numeric id throws before the
        // attempt runs and no callback fires. Media version is fixed to "1", game channel to an
        // empty string and aggregation channel to "dirichlet".
        boolean initialized = initializationAttempt.initialize(context,
                new TapAdConfig.Builder()
                        .withMediaId(Long.parseLong(config.getMediaId()))
                        .withMediaName(config.getMediaName())
                        .withMediaKey(config.getMediaKey())
                        .enableDebug(config.isDebug())
                        .withMediaVersion("1")
                        .withGameChannel("")
                        .withTapClientId(config.getTapClientId())
                        .withCustomController(config.getRawPrivacyController())
                        .withAggregationChannel("dirichlet")
                        .withData(config.getData())
                        .shakeEnabled(config.isEnableShake())
                        .build());
        if (initialized) {
            callback.onSuccess();
        } else {
            // An attempt that returns false becomes failure code 3001.
            callback.onFailure(3001, "ADN initialization was not accepted");
        }
    }

    /**
     * The single step that actually hands the built config to the SDK and reports whether it was
     * accepted.
     */
    public interface InitializationAttempt {
        boolean initialize(Context context, TapAdConfig config);
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // The config argument is not used. The key and value go straight to the SDK's media global
        // settings.
        TapAdSdk.putMediaGlobalSettings(key, value);
    }

}
