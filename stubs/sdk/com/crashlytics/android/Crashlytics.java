/*
 * Stand-in for the crash-report SDK's crash kit (com.crashlytics.android.Crashlytics), which no
 * registry serves. The app only creates it and hands it to Fabric.with; it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
