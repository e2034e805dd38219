package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.android), which is not served here: the crash
 * reporting kit given to Fabric.with. Nothing is reported or sent.
 */
public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
