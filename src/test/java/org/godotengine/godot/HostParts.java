/*
 * Sets up three device features in a Robolectric test app: a keystore provider, a signing
 * certificate for the app's own package, and an installed store package whose referrer service
 * binds in-process. signApp and installPlayStore both write through the shadow of the context's
 * package manager, so they change only the current test's Robolectric environment.
 * installPlayStore registers the package, the service and the bind mapping first, and only then
 * records the referrer under the app's package name.
 */
package org.godotengine.godot;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of a device that Robolectric lacks and the plugins use: the device keystore, the app's
 * signing certificate and the Play Store's install referrer service.
 */
public final class HostParts {
    private HostParts() {
    }

    public static void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    /** Gives the app's package the certificate in app-signing-cert.pem, as the installer does. */
    public static void signApp(Context context) throws IOException {
        String pem;
        // getResourceAsStream resolves the name against this class's package, so the PEM must sit
        // under org/godotengine/godot in the test resources; if it is absent the stream is null
        // and readAllBytes throws NullPointerException.
        try (InputStream in = HostParts.class.getResourceAsStream("app-signing-cert.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // The regex drops armour lines such as -----BEGIN CERTIFICATE-----, and the MIME decoder
        // skips the line breaks left in the body, which the basic decoder would reject.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(der)};
    }

    /** Installs the Play Store, whose referrer service recorded {@code referrer} for this app. */
    public static void installPlayStore(Context context, String referrer) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = GetInstallReferrerService.PACKAGE;
        // The store's version code comes from the service class, so any version check on the
        // installed store sees the value that class declares.
        store.versionCode = GetInstallReferrerService.VERSION_CODE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        packageManager.installPackage(store);
        ComponentName service = new ComponentName(store.packageName, GetInstallReferrerService.class.getName());
        packageManager.addServiceIfNotPresent(service);
        // Without the service entry and its intent filter, a service query for the referrer action
        // would find no component.
        packageManager.addIntentFilterForService(service, new IntentFilter(GetInstallReferrerService.ACTION));
        Intent bind = new Intent(GetInstallReferrerService.ACTION).setComponent(service);
        // Robolectric starts no real service on bindService, so this hands a bind with this intent
        // the binder returned by onBind of a service that Robolectric builds.
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, service, Robolectric.setupService(GetInstallReferrerService.class).onBind(bind));
        // The install time is given in whole seconds, so 1700000000999 ms becomes 1700000000.
        GetInstallReferrerService.recordInstall(context.getPackageName(), referrer, System.currentTimeMillis() / 1000);
    }
}
