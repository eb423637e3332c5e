/*
 * Keeps the SDK's private preferences file in a volatile static; initialize opens it on the first
 * call and does nothing once it is set.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences file, opened once at init.
 */
public final class SafeSP {
    private static volatile SharedPreferences preferences;

    private SafeSP() {
    }

    public static void initialize(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("tapad_dirichlet_sp", Context.MODE_PRIVATE);
        }
    }
}
