package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker (com.google.android.gms.maps.model), which is not
 * served here: a marker that GoogleMap.addMarker placed.
 */
public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
