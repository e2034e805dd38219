package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions (com.google.android.gms.maps.model), which is
 * not served here: what GoogleMap.addMarker places. Only the members the app calls.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
