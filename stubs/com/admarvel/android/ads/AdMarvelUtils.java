package com.admarvel.android.ads;

/**
 * Stand-in for the AdMarvel ads SDK's AdMarvelUtils (com.admarvel.android.ads), which is not
 * served here. No ads are served: only the types the app names.
 */
public final class AdMarvelUtils {

    private AdMarvelUtils() {
    }

    /** Mediated ad networks, keys of the publisher id maps given to AdMarvelView.initialize (none here). */
    public enum SDKAdNetwork {
    }

    /** Why no ad was received. */
    public enum ErrorReason {
        NO_AD_FOUND
    }
}
