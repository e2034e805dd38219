package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Answers (com.crashlytics.android.answers), which is not served here: the event
 * kit given to Fabric.with. Nothing is sent: events are only written to the debug log. Only the
 * members the app calls.
 */
public class Answers extends Kit {

    private static final String TAG = "Answers";

    public Answers() {
    }

    /** The Answers kit started by Fabric.with, or null when it was not started. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
        Log.d(TAG, "event (not sent): " + event);
    }
}
