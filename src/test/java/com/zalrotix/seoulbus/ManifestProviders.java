/*
 * Reads the app's declared content providers from the package manager and has Robolectric create
 * each one with its manifest ProviderInfo, so the test application gets the providers that
 * androidx.startup looks for. It returns early when the package declares none.
 */
package com.zalrotix.seoulbus;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Robolectric does not create the manifest's content providers (androidx.startup needs them). */
final class ManifestProviders {
    private ManifestProviders() {}

    static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        if (info.providers == null) return;
        for (ProviderInfo provider : info.providers) {
            // Class.forName needs each provider class on the test classpath; a missing class
            // throws and ends install for the rest.
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }
}
