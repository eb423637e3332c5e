package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.os.Build;

/**
 * The user agent the networks' requests carry: the system's http.agent, else one built from the
 * device.
 */
public final class AndroidUserAgent {
    private static volatile String userAgent;

    private AndroidUserAgent() {
    }

    public static void initialize(Context context) {
        if (userAgent != null) return;
        String agent = System.getProperty("http.agent");
        userAgent = agent != null && !agent.isEmpty() ? agent
                : "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
