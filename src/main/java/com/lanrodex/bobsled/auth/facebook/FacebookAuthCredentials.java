/*
 * Holds a Facebook user ID, access token and token expiration time for the Facebook realm, exposed
 * read-only through getters.
 */
package com.lanrodex.bobsled.auth.facebook;

import com.lanrodex.bobsled.auth.AuthCredentials;

public class FacebookAuthCredentials implements AuthCredentials {

    public static final String REALM = "realm.facebook";

    private final String mUID;

    private final String mToken;

    /**
     * Stored and returned as given; this class never compares it with the current time or checks
     * it in any way.
     */
    private final long mTokenExpirationTime;

    public FacebookAuthCredentials(String uid, String token, long tokenExpirationTime) {
        mUID = uid;
        mToken = token;
        mTokenExpirationTime = tokenExpirationTime;
    }

    @Override
    public String getRealm() {
        return REALM;
    }

    public String getUID() {
        return mUID;
    }

    public String getToken() {
        return mToken;
    }

    public long getTokenExpirationTime() {
        return mTokenExpirationTime;
    }
}
