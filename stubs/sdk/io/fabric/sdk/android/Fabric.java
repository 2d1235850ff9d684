/*
 * Stand-in for the crash-report SDK's entry point (io.fabric.sdk.android.Fabric), which no registry
 * serves. Only the member the app calls: with(Context, Kit...) keeps the kits it was started with;
 * nothing is recorded or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context.getApplicationContext(), kits);
                }
            }
        }
        return singleton;
    }
}
