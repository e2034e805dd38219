package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' OnMapReadyCallback (com.google.android.gms.maps), which is not
 * served here: told on the main thread when a map fragment's GoogleMap can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
