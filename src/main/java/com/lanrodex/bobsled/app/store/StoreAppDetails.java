/*
 * Answers the version query from a map of property names to values; the map passed in is kept
 * itself, not copied.
 */
package com.lanrodex.bobsled.app.store;

import com.lanrodex.bobsled.app.AppDetails;

import java.util.Map;

public class StoreAppDetails implements AppDetails {

    private static final String KEY_VERSION = "softwareVersion";

    private final Map<String, String> mMap;

    public StoreAppDetails(Map<String, String> map) {
        mMap = map;
    }

    @Override
    public String getVersion() {
        // Returns null when the map has no "softwareVersion" entry.
        return mMap.get(KEY_VERSION);
    }

}
