package com.tapsdk.tapad.internal;

import android.content.Context;

/**
 * Holds the application context of the process; init stores null when the context given has no
 * application context.
 */
public final class AppContextHolder {
    public static volatile Context appContext;

    private AppContextHolder() {
    }

    public static void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }
}
