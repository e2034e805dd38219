/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError: an error answered
 * by the (stand-in) Facebook service, such as an invalid access token.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public FacebookError(String message) {
        this(message, null, 0);
    }

    public FacebookError(String message, String type, int code) {
        super(message);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
