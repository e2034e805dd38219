/*
 * Holds one in-memory token; any non-null token counts as logged in.
 */
package com.lanrodex.bobsled.account;

public class LanrodexAccount {

	private String mToken;

	public boolean isLoggedIn() {
		return mToken != null;
	}

	public void setToken(String token) {
        this.mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
