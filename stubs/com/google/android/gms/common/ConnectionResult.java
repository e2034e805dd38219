package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is
 * not served here: the outcome of connecting a GoogleApiClient or of checking for Play services.
 * Only the members the app calls.
 */
public final class ConnectionResult {

    /** The connection or check succeeded. */
    public static final int SUCCESS = 0;

    /** An internal error occurred. */
    public static final int INTERNAL_ERROR = 8;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Returns true when the error code is SUCCESS. */
    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
