/*
 * Gives the process one device id: the synchronized init reads a stored UUID string from a private
 * preferences file, or makes and stores a random one, and caches it so later calls return at once.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's SDK id: made once and kept in the app's preferences.
 */
public final class GUIDHelper {
    public static final GUIDHelper INSTANCE = new GUIDHelper();
    private static final String PREFS = "tapad_dirichlet_guid";
    private static final String KEY = "guid";
    private volatile String guid;

    private GUIDHelper() {
    }

    public synchronized void init(Context context) {
        if (guid != null) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY, null);
        // Reached on a device's first run, or after the app's data was cleared; otherwise the
        // stored id is reused.
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, stored).apply();
        }
        guid = stored;
    }
}
