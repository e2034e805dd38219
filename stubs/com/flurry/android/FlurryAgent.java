package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android), which is not served
 * here. Nothing is sent: it only counts the open sessions and writes them to the debug log. Only
 * the members the app calls.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        openSessions++;
        Log.d(TAG, "session started (not sent), open: " + openSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(TAG, "session ended (not sent), open: " + openSessions);
    }
}
