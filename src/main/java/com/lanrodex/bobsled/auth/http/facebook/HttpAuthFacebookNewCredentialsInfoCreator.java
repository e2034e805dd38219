/*
 * Sends the same triple as the plain Facebook credentials creator, except that the user id goes
 * under "id" instead of "uid". The namespace still comes from
 * HttpAuthFacebookIdentityCreator.NAMESPACE.
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthCredentialsInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthFacebookNewCredentialsInfoCreator implements HttpAuthCredentialsInfoCreator {

	@Override
	public List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creadentials) {
		FacebookAuthCredentials facebookCreadentials = (FacebookAuthCredentials) creadentials;

		// Credentials that are not FacebookAuthCredentials have already failed the cast above.
		// Capacity 3 fits the three pairs added below, in the order ns, id, tok.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("ns", HttpAuthFacebookIdentityCreator.NAMESPACE));
		nameValuePairs.add(new BasicNameValuePair("id", facebookCreadentials.getUID()));
		nameValuePairs.add(new BasicNameValuePair("tok", facebookCreadentials.getToken()));

		return nameValuePairs;
	}
}
