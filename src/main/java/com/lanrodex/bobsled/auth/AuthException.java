package com.lanrodex.bobsled.auth;

/**
 * The account service answered a request with an error. getCode() is one of the AuthErrorCode
 * values (for example 3 when the user id already exists, 12 when the terms of service are not
 * accepted, 0x10001 for an answer that could not be read).
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mCode;

    public AuthException(int code, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (code " + mCode + ")";
    }
}
