/*
 * Reads the Facebook app key and app secret from string resources once, when the class first
 * loads.
 */
package com.facebook.android.fbutil;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;

public class FacebookConst {
    public static final String FACEBOOK_APP_KEY = BobsledApp.getStringRes(R.string.facebook_app_key);
    public static final String FACEBOOK_APP_SECRET = BobsledApp.getStringRes(R.string.facebook_app_secret);
}
