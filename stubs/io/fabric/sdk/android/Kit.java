package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not served here: a library that
 * Fabric.with starts (Crashlytics, Answers).
 */
public abstract class Kit {
}
