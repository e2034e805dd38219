/*
 * Plain holder for one logged-in user's id, name, access token and token expiry.
 */
package com.facebook.android.fbutil;

public class FacebookAccountInfo {
    public String userName;
    public String id;
    public String accessToken;
    public long accessExpires;
}
