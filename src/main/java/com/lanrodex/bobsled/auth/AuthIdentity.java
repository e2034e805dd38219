package com.lanrodex.bobsled.auth;

/**
 * Adapter for different authentication identities (e.g. email,
 * Facebook, etc.)
 */
public interface AuthIdentity {
    /**
     * Returns the same realm string as the credentials class of the same mechanism, for example
     * realm.email.
     */
    public String getRealm();
}
