package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/**
 * A network's ManagerHolder: built by class name with its public no-arg constructor, then
 * initialised once with the network's config. The outcome arrives through the callback.
 */
public interface AdapterInitializer {
    void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback);

    /**
     * Pushes a changed publisher setting (key, value) to the network. Networks that keep no such
     * setting leave it as a no-op.
     */
    default void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
    }
}
