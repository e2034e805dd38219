/*
 * Copies an Android Location's latitude, longitude, fix time and accuracy once, in the
 * constructor.
 */
package com.obnezo.poppers.sdk.data;

import android.location.Location;
import android.support.annotation.NonNull;

public class PoppersLocation {
    public double lat;
    public double lng;
    public int accuracy;
    public long timestamp;

    public PoppersLocation(@NonNull Location location) {
        this.lat = location.getLatitude();
        this.lng = location.getLongitude();
        this.timestamp = location.getTime();
        // The float accuracy is truncated, not rounded, so 12.9 becomes 12.
        this.accuracy = (int)location.getAccuracy();
    }
}
