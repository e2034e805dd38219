/*
 * Converts one identity map from a service response into an EmailAuthIdentity by copying known
 * keys into its public fields. Namespace and email fall back between several keys, and a key
 * missing from the map leaves its field null.
 */
package com.lanrodex.bobsled.auth.http.email;

import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.email.EmailAuthIdentity;
import com.lanrodex.bobsled.auth.http.HttpAuthIdentityCreator;

import java.util.Map;

public class HttpAuthEmailIdentityCreator implements HttpAuthIdentityCreator {

    public static final String NAMESPACE = "Email";

    @Override
    public AuthIdentity authIdentityForHttpIdentityInfo(Map<String, Object> info) {
        EmailAuthIdentity ret = new EmailAuthIdentity();
        ret.namespace = (String) info.get("ns");
        // "realm" wins over "ns" whenever the key is present, even when its value is null.
        if (info.containsKey("realm")) {
            ret.namespace = (String) info.get("realm");
        }
        // Email resolves in three steps: "id", then "uid" if that key exists, then "id" again if
        // it is non-null. For {uid=a@x, id=b@x} the result is b@x; for {uid=a@x} it is a@x.
        ret.email = (String) info.get("id");
        if (info.containsKey("uid")) {
            ret.email = (String) info.get("uid");
        }
        if (info.get("id") != null) {
            ret.email = (String) info.get("id");
        }
        // The casts assume Boolean and String values; a value of any other type throws
        // ClassCastException.
        ret.authenticated = (Boolean) info.get("authenticated");
        ret.requestId = (String) info.get("request_id");
        ret.sipUri = (String) info.get("sip_uri");
        ret.baseSipUri = (String) info.get("base_sip_uri");
        ret.aliasSipUri = (String) info.get("alias_sip_uri");
        ret.voiceToken = (String) info.get("vx_token");
        ret.status = (String) info.get("status");
        ret.billable = (Boolean) info.get("isbillableid");
        ret.homeCountryId = (String)info.get("home_country");
        return ret;
    }
}
