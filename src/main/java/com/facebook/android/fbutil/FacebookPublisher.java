/*
 * Opens the Facebook feed dialog with a prefilled wall post, using a new Facebook client bound to
 * the given access token. The listener receives the dialog's outcome.
 */
package com.facebook.android.fbutil;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

public class FacebookPublisher {

	public static void publish(Context context, String access_token,
			String to, String message, String caption, String desc, String name,
			String source, String link, String actions,
			Facebook.DialogListener listener) {
		Facebook fb = new Facebook(FacebookConst.FACEBOOK_APP_KEY);
		fb.setAccessToken(access_token);

		Bundle params = new Bundle();

		// Caption, description and name are put every time, even when they are null.
		params.putString("caption", caption);
		params.putString("description", desc);
		params.putString("name", name);
		// A fixed default picture is added unless both source and link are given.
		if (source == null || link == null) {
			params.putString("picture",
					"http://media.example/start/img/wallpost.png");
		}
		if (to != null) {
			params.putString("to", to);
		}
		if (link != null) {
			params.putString("link", link);
		}
		if (source != null) {
			params.putString("source", source);
		}
		if(actions != null){
			params.putString("actions", actions);
		}
		fb.dialog(context, "feed", params, listener);
	}
}
