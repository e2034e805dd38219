package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), which is not served
 * here: names one service API that a GoogleApiClient is built with (for example
 * LocationServices.API).
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
