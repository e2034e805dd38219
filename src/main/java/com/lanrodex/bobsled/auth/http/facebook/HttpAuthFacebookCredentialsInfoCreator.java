/*
 * Turns Facebook credentials into the three form parameters "ns", "uid" and "tok" for an HTTP auth
 * request. The namespace value comes from HttpAuthFacebookIdentityCreator.NAMESPACE, so requests
 * and parsed identities share one constant.
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthFacebookCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {

	@Override
	public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creadentials) {
		// Any other AuthCredentials type fails here with ClassCastException. A null passes the
		// cast and then fails at getUID().
		FacebookAuthCredentials facebookCreadentials = (FacebookAuthCredentials) creadentials;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("ns", HttpAuthFacebookIdentityCreator.NAMESPACE));
		nameValuePairs.add(new BasicNameValuePair("uid", facebookCreadentials.getUID()));
		nameValuePairs.add(new BasicNameValuePair("tok", facebookCreadentials.getToken()));

		return nameValuePairs;
	}
}
