package com.lanrodex.bobsled.auth;

/**
 * Adapter for different authentication mechanisms (e.g. email, Facebook, etc.)
 */
public interface AuthCredentials {
    /**
     * Implementations return a fixed constant such as realm.email.
     */
    public String getRealm(); 
}
