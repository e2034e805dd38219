/*
 * Mutable record of one email-realm account identity, filled field by field by
 * HttpAuthEmailIdentityCreator from a response map. Any key missing from that map leaves its field
 * null, and the boxed Booleans allow that too.
 */
package com.lanrodex.bobsled.auth.email;

import com.lanrodex.bobsled.auth.AuthIdentity;

public class EmailAuthIdentity implements AuthIdentity {
    public String email;

    public Boolean authenticated;

    public String namespace;

    public String requestId;

    public String sipUri;

    public String baseSipUri;

    public String aliasSipUri;

    public String voiceToken;

    public String status;

    public Boolean billable;

    public String homeCountryId;

    public static final String REALM = "realm.email";

    @Override
    public String getRealm() {
        return REALM;
    }
}
