package com.fiksu.asotracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fiksu tracking SDK's FiksuTrackingManager (com.fiksu.asotracking), which is
 * not served here. Nothing is sent: each event is only written to the debug log. Only the members
 * the app calls.
 */
public final class FiksuTrackingManager {

    private static final String TAG = "FiksuTrackingManager";

    private FiksuTrackingManager() {
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Log.d(TAG, "registration event (not sent): " + username);
    }

    public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
        Log.d(TAG, "purchase event (not sent): " + username + " " + price + " " + currency);
    }
}
