/*
 * Builds a FacebookAuthIdentity from a decoded HTTP response map by copying each known key into
 * its matching field with a cast. Keys missing from the map leave the field null. A value of a
 * different type throws ClassCastException.
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthIdentity;
import com.lanrodex.bobsled.auth.http.HttpAuthIdentityCreator;

import java.util.Map;

public class HttpAuthFacebookIdentityCreator implements HttpAuthIdentityCreator {

	/**
	 * Used as the namespace value by each Facebook credentials creator in this package.
	 */
	public static final String NAMESPACE = "FB";
	
	@Override
	@SuppressWarnings("boxing")
	public AuthIdentity authIdentityForHttpIdentityInfo(Map<String, Object> httpAuthInfo) {
		FacebookAuthIdentity facebookIdentity = new FacebookAuthIdentity();

		facebookIdentity.namespace = (String) httpAuthInfo.get("ns");
		// A "realm" key overrides "ns": for {"ns":"FB","realm":"X"} the namespace ends as "X". A
		// realm key that is present but maps to null also sets the namespace to null.
		if (httpAuthInfo.containsKey("realm")) {
			facebookIdentity.namespace = (String) httpAuthInfo.get("realm");
		}
		facebookIdentity.id = (String) httpAuthInfo.get("id");
		facebookIdentity.name = (String) httpAuthInfo.get("name");
		facebookIdentity.firstName = (String) httpAuthInfo.get("first_name");
		facebookIdentity.lastName = (String) httpAuthInfo.get("last_name");
		facebookIdentity.userName = (String) httpAuthInfo.get("username");
		facebookIdentity.gender = (String) httpAuthInfo.get("gender");
		facebookIdentity.email = (String) httpAuthInfo.get("email");
		// The timezone is read as any Number, so both integer and fractional values from the
		// parser are accepted.
		facebookIdentity.timeZone = (Number) httpAuthInfo.get("timezone");
		facebookIdentity.verified = (Boolean) httpAuthInfo.get("verified");
		facebookIdentity.updatedTime = (String) httpAuthInfo.get("updated_time");
		// Access(or Session) Token
		facebookIdentity.accessToken = (String) httpAuthInfo.get("access_token");
		facebookIdentity.accessExpires = (String) httpAuthInfo.get("expires");
		facebookIdentity.authenticated = (Boolean) httpAuthInfo.get("authenticated");
		facebookIdentity.sipUri = (String) httpAuthInfo.get("sip_uri");
		facebookIdentity.baseSipUri = (String) httpAuthInfo.get("base_sip_uri");
		facebookIdentity.aliasSipUri = (String) httpAuthInfo.get("alias_sip_uri");
		facebookIdentity.voiceToken = (String) httpAuthInfo.get("vx_token");
		facebookIdentity.status = (String) httpAuthInfo.get("status");
		facebookIdentity.homeCountryId = (String) httpAuthInfo.get("home_country");

		return facebookIdentity;
	}
}
