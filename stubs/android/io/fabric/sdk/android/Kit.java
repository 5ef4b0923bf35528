package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served): a component that
 * Fabric.with() starts.
 */
public abstract class Kit {

    /** Called by Fabric.with() when the kit is started. */
    protected void onStart() {
    }
}
