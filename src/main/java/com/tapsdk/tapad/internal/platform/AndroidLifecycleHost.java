/*
 * Process-wide singleton that keeps the first Application reached through a context passed to
 * init. Because init is synchronized, its check and its store run together.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Application;
import android.content.Context;

/**
 * The app's lifecycle host, bound once at init to the application.
 */
public final class AndroidLifecycleHost {
    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();
    private volatile Application application;

    private AndroidLifecycleHost() {
    }

    public static AndroidLifecycleHost getInstance() {
        return INSTANCE;
    }

    /**
     * Later calls, or a context whose application context is not an Application, leave the field
     * as it is. A null context throws.
     */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (application == null && app instanceof Application) {
            application = (Application) app;
        }
    }
}
