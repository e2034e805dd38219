package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps), which is not served
 * here. No tiles are drawn: the map records the markers added and where the camera was moved.
 * Only the members the app calls, plus getCameraPosition and getMarkers to read the record back.
 */
public class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    GoogleMap() {
    }

    /** Adds a marker at the options' position and returns it. */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Moves the camera at once (no animation). */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers added so far, oldest first (stand-in only: the record of addMarker). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
