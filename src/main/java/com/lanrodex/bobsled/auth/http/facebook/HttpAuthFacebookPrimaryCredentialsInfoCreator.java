/*
 * Builds the same namespace, user id and token triple as the other Facebook creators, but under
 * the keys "pns", "puid" and "ptok". These names differ from the "ns", "uid" and "tok" pairs built
 * by the sibling creators.
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthFacebookPrimaryCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {

	@Override
	public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creadentials) {
		// Any other AuthCredentials type fails here with ClassCastException. A null passes the
		// cast and then fails at getUID().
		FacebookAuthCredentials facebookCreadentials = (FacebookAuthCredentials) creadentials;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("pns", HttpAuthFacebookIdentityCreator.NAMESPACE));
		nameValuePairs.add(new BasicNameValuePair("puid", facebookCreadentials.getUID()));
		nameValuePairs.add(new BasicNameValuePair("ptok", facebookCreadentials.getToken()));

		return nameValuePairs;
	}
}
