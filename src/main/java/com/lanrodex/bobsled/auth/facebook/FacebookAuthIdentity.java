/*
 * Mutable record of one Facebook-realm identity: profile fields plus the account's SIP addresses,
 * voice token, status and home country. All fields are public and unvalidated, and any field left
 * unset is null.
 */
package com.lanrodex.bobsled.auth.facebook;

import com.lanrodex.bobsled.auth.AuthIdentity;

public class FacebookAuthIdentity implements AuthIdentity {

    public static final String REALM = "realm.facebook";

    public String namespace;

    public String id;

    public String name;

    public String firstName;

    public String lastName;

    public String link;

    public String gender;

    public String email;

    public Number timeZone;

    public String locale;

    public Boolean verified;

    public String updatedTime;

    public String accessToken;

    /**
     * Kept as a string here, unlike the long expiration time held by FacebookAuthCredentials.
     */
    public String accessExpires;
    
    public String userName;
    
    public String sipUri;

    public String baseSipUri;

    public String aliasSipUri;

    public String voiceToken;

    public Boolean authenticated;

    public String status;

    public String homeCountryId;

    @Override
    public String getRealm() {
        return REALM;
    }
}
