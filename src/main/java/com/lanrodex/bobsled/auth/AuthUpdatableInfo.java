package com.lanrodex.bobsled.auth;

/**
 * Adapter for updatable information.
 */
public interface AuthUpdatableInfo {
    /**
     * Returns the same realm string as the credentials class of its mechanism, for example
     * realm.facebook.
     */
    public String getRealm();
}
