package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
 * which is not served here. The fused provider hands on to the device's
 * android.location.LocationManager: the last location is the newest last known location of its
 * enabled providers. Only the members the app calls.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Returns the newest last known location of the enabled providers, or null when there is none.
     * The client must be connected. Without a location permission LocationManager throws
     * SecurityException, which is passed on, as the real provider does.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
