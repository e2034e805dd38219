/*
 * Holds an email address and password for the email realm; the HTTP creators read them through the
 * getters to build request parameters.
 */
package com.lanrodex.bobsled.auth.email;

import com.lanrodex.bobsled.auth.AuthCredentials;

public class EmailAuthCredentials implements AuthCredentials {

    /**
     * Same string as the REALM constants of EmailAuthIdentity and EmailAuthUpdatableInfo.
     */
    public static final String REALM = "realm.email";

    private final String mEmail;

    private final String mPassword;

    public EmailAuthCredentials(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public String getRealm() {
        return REALM;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
