package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which is
 * not served here: the API to build a GoogleApiClient with, and the fused location provider, which
 * here reads the device's own android.location.LocationManager. Only the members the app calls.
 */
public final class LocationServices {

    /** Add to GoogleApiClient.Builder to use FusedLocationApi. */
    public static final Api API = new Api("LocationServices.API");

    /** The location provider, reading android.location.LocationManager. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
