/*
 * Carries a replacement Facebook access token for an account update, tagged with the Facebook
 * realm so a matching creator can handle it.
 */
package com.lanrodex.bobsled.auth.facebook;

import com.lanrodex.bobsled.auth.AuthUpdatableInfo;

public class FacebookAuthUpdatableInfo implements AuthUpdatableInfo {

    private final String mToken;
    public static final String REALM = "realm.facebook";

    public FacebookAuthUpdatableInfo(String token) {
        mToken = token;
    }

    @Override
    public String getRealm() {
        return REALM;
    }

    public String getToken() {
        return mToken;
    }
}
