/*
 * Converts Facebook updatable info into form parameters for an update request. Only the token is
 * sent, under the key "tok".
 */
package com.lanrodex.bobsled.auth.http.facebook;

import com.lanrodex.bobsled.auth.AuthUpdatableInfo;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthUpdatableInfo;
import com.lanrodex.bobsled.auth.http.HttpAuthUpdatableInfoCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpAuthFacebookUpdatableInfoCreator implements HttpAuthUpdatableInfoCreator {

	@Override
	public List<NameValuePair> httpAuthInfoForUpdatableInfo(AuthUpdatableInfo updatableInfo) {
		FacebookAuthUpdatableInfo facebookUpdatableInfo = (FacebookAuthUpdatableInfo) updatableInfo;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// If the token is null, the list comes back empty rather than null, so callers can always
		// iterate it. Capacity 1 fits the single optional pair.
		if (facebookUpdatableInfo.getToken() != null) {
			nameValuePairs.add(new BasicNameValuePair("tok", facebookUpdatableInfo.getToken()));
		}

		return nameValuePairs;
	}
}
