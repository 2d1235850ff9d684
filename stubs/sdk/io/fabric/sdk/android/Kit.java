/*
 * Stand-in for the crash-report SDK's kit type (io.fabric.sdk.android.Kit), the parameter type of
 * Fabric.with. No members: the app only passes kits to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
