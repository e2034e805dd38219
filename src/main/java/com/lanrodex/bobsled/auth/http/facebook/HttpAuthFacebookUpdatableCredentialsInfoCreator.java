/*
 * Sends the namespace and user id under the same keys as the plain Facebook credentials creator
 * ("ns", "uid"), but puts the token under "atok" instead of "tok". The namespace constant is
 * shared with HttpAuthFacebookIdentityCreator.
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthFacebookUpdatableCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {

	@Override
	public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creadentials) {
		// Any other AuthCredentials type fails here with ClassCastException. A null passes the
		// cast and then fails at getUID().
		FacebookAuthCredentials facebookCreadentials = (FacebookAuthCredentials) creadentials;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("ns", HttpAuthFacebookIdentityCreator.NAMESPACE));
		nameValuePairs.add(new BasicNameValuePair("uid", facebookCreadentials.getUID()));
		nameValuePairs.add(new BasicNameValuePair("atok", facebookCreadentials.getToken()));

		return nameValuePairs;
	}
}
