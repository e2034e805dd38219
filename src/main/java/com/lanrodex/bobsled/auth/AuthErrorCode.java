package com.lanrodex.bobsled.auth;

/**
 * Plain int constants. Codes 1 to 12 describe errors reported by the service. The 0x10000 range
 * (0x10001 is 65537, 0x10002 is 65538) covers an unexpected response or a failed exchange with the
 * service, kept clear of the service codes. NO_ERROR is 0, so a zero code always means success.
 */
public class AuthErrorCode {

    /** No error occurred */
    public static final int NO_ERROR = 0;


    /** Request ID used during confirmation is invalid */
    public static final int ERROR_REQUEST_ID_INVALID = 1;

    /** User ID used during creation/confirmation/... is malformed */
    public static final int ERROR_USER_ID_INVALID = 2;

    /** Account with the same email already exist */
    public static final int ERROR_USER_ID_ALREADY_EXIST = 3;

    /** User ID does not exist */
    public static final int ERROR_USER_ID_NOT_EXIST = 4;

    /** User login as been lost or is no longer valid */
    public static final int ERROR_USER_NOT_LOGGED_IN = 5;

    /**
     * Confirmation failed because provided confirmation code does not match the
     * one associated with this user
     */
    public static final int ERROR_CONFIRMATION_CODE_MISMATCHED = 6;

    /**
     * Confirmation failed because a valid confirmation code has already been
     * provided
     */
    public static final int ERROR_CONFIRMATION_CODE_ALREADY_CONFIRMED = 7;

    /**
     * Login failed because provided password does not match any of the
     * passwords associated with this user ID
     */
    public static final int ERROR_USER_ID_OR_PASSWORD_MISMATCHED = 8;

    /**
     * Too many invalid attempts on this user ID (password repeatedly failing on
     * login
     */
    public static final int ERROR_TOO_MANY_ATTEMPTS = 9;

    /**
     * Operation not allowed on this user ID (e.g. trying to confirm an account
     * that has already been confirmed)
     */
    public static final int  ERROR_OPERATION_NOT_ALLOWED = 10;

    /** Operation not supported */
    public static final int  ERROR_OPERATION_NOT_SUPPORTED = 11;

    /**
     * Operation could not be performed since the TOS has not been accepted yet.
     */
    public static final int ERROR_TOS_NOT_ACCEPTED = 12;

    /** Bobsled service returned an unexpected response */
    public static final int ERROR_SERVICE_UNEXPECTED_RESPONSE = 0x10001;

    /** An error occurred while communicating with the Bobsled service */
    public static final int ERROR_SERVICE_COMMUNICATION_FAILED = 0x10002;

}
