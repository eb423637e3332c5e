// Stand-in for the Play Store's install referrer service (package com.android.vending): the bound
// service that the install referrer client library binds to. Its Binder implements the client's
// IGetInstallReferrerService and answers, for the package that asks, the referrer the store
// recorded when that package was installed. Records stay in memory; no network.
package com.google.android.finsky.externalreferrer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GetInstallReferrerService extends Service {
    public static final String PACKAGE = "com.android.vending";
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** A Play Store version new enough for the client (8.3.73 or later). */
    public static final int VERSION_CODE = 83_737_000;

    private static final Map<String, Bundle> INSTALLS = new ConcurrentHashMap<>();

    /** Records that the store installed {@code packageName} after a click on {@code referrer}. */
    public static void recordInstall(String packageName, String referrer, long clickSeconds) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000);
        details.putBoolean("google_play_instant", false);
        INSTALLS.put(packageName, details);
    }

    private final IBinder binder = new IGetInstallReferrerService.Stub() {
        @Override
        public Bundle c(Bundle request) {
            Bundle details = INSTALLS.get(request.getString("package_name"));
            return details == null ? new Bundle() : new Bundle(details);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return ACTION.equals(intent.getAction()) ? binder : null;
    }
}
