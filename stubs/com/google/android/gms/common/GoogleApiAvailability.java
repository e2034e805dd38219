package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which
 * is not served here. The stand-ins of this package are always present, so every check answers
 * ConnectionResult.SUCCESS. Only the members the app calls.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Returns ConnectionResult.SUCCESS: the services the app uses are the stand-ins beside this. */
    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return ConnectionResult.SUCCESS;
    }
}
