/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError: a Facebook dialog that
 * could not be shown or answered.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
