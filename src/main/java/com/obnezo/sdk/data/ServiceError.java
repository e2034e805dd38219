/*
 * Describes a failed service call by a negative status code, an integer subcode, and an optional
 * message and Throwable cause, and can be passed as a Parcelable. The static factories pair a code
 * constant with subcode 0 and a reason text, while createFromThrowable keeps the cause and leaves
 * the message null. Callers test the private code through hasCode, isUnauthorized and isForbidden.
 * The no-argument constructor defaults to ERROR_SDK_INTERNAL.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a service call failure by status code and secondary status,
 * with an optional message and cause.
 */
public final class ServiceError implements Parcelable {

    /**
     * All codes are negative; ERROR_NET_JSON_PARSE is also the code that createUnprocessable uses.
     */
    public static final int ERROR_NET_UNAUTHORIZED =    -12;
    public static final int ERROR_THROWABLE =           -13;
    public static final int ERROR_NET_CONFLICT =        -14;
    public static final int ERROR_NET_JSON_PARSE =      -15;
    public static final int ERROR_NET_NO_ACCESS =       -16;
    public static final int ERROR_SDK_INTERNAL =        -20;

    private int code;
    public int subcode;
    private String message;
    private Throwable cause;

    public ServiceError(int code, int subcode, String message) {
        this.code = code;
        this.subcode = subcode;
        this.message = message;
    }

    /**
     * The subcode keeps the int default of 0 and the cause stays null.
     */
    public ServiceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The message stays null and the subcode 0, so toString prints "null" in the message position.
     */
    public ServiceError(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    public ServiceError() {
        this.code = ERROR_SDK_INTERNAL;
    }

    public final boolean hasCode(int value) {
        return (code == value);
    }

    public final boolean isUnauthorized() {
        return (code == ERROR_NET_UNAUTHORIZED);
    }

    public final boolean isForbidden() {
        return (code == ERROR_NET_NO_ACCESS);
    }

    public static final ServiceError createUnauthorized(String reason) {
        return new ServiceError(ERROR_NET_UNAUTHORIZED, 0, reason);
    }

    public static final ServiceError createForbidden(String reason) {
        return new ServiceError(ERROR_NET_NO_ACCESS, 0, reason);
    }

    public static final ServiceError createConflict(String reason){
        return new ServiceError(ERROR_NET_CONFLICT, 0, reason);
    }

    /**
     * Unprocessable input is reported under ERROR_NET_JSON_PARSE, so hasCode(ERROR_NET_JSON_PARSE)
     * is true for these errors.
     */
    public static final ServiceError createUnprocessable(String reason) {
        return new ServiceError(ERROR_NET_JSON_PARSE, 0, reason);
    }

    public static final ServiceError createFromThrowable(Throwable cause) {
        return new ServiceError(ERROR_THROWABLE, cause);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // For example, createConflict("busy") prints "ServiceError[-14, 0, busy, null]".
        return "ServiceError[" + code + ", " + subcode + ", " + message + ", " + cause + "]";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeInt(this.subcode);
        dest.writeString(this.message);
        // writeSerializable needs the cause and every object it references to be serializable, or
        // the write throws; a null cause is written as null and read back as null.
        dest.writeSerializable(this.cause);
    }

    public static final Parcelable.Creator<ServiceError> CREATOR 
        = new Parcelable.Creator<ServiceError>()
    {
        public final ServiceError createFromParcel(Parcel in) {
            return new ServiceError(in);
        }

        public final ServiceError[] newArray(int size) {
            return new ServiceError[size];
        }
    };

    private ServiceError(Parcel in) {
        this.code = in.readInt();
        this.subcode = in.readInt();
        this.message = in.readString();
        this.cause = (Throwable) in.readSerializable();
    }
}
