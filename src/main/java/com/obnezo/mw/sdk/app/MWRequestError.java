/*
 * Describes a failed request by an integer code plus an optional message, exception and server
 * error, and passes all four through a Parcel. toString lists only the parts that are set, so a
 * code 7 error that has just the message "x" renders as "MWRequestError[7, message: x]".
 */
package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.mw.sdk.server.MWServerError;

public class MWRequestError implements Parcelable {
    public static final Parcelable.Creator<MWRequestError> CREATOR = new MWRequestErrorCreator();
    private int code;
    private String message;
    private Exception exception;
    private MWServerError serverError;

    MWRequestError(Parcel source, byte ignored) {
        this(source);
    }

    public MWRequestError(int code, String message, Exception exception, MWServerError serverError) {
        this.code = code;
        this.message = message;
        this.exception = exception;
        this.serverError = serverError;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MWRequestError[");
        builder.append(code);
        if (message != null) {
            builder.append(", message: ");
            builder.append(message);
        }

        if (exception != null) {
            builder.append(", exception: ");
            builder.append(exception.toString());
        }

        if (serverError != null) {
            builder.append(", serverError: ");
            builder.append(serverError.toString());
        }

        builder.append("]");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        // The exception travels by Java serialization, while the server error goes through
        // writeValue, which stores it as a Parcelable along with its class name.
        dest.writeSerializable(exception);
        dest.writeValue(serverError);
    }

    private MWRequestError(Parcel source) {
        code = source.readInt();
        message = source.readString();
        exception = (Exception) source.readSerializable();
        // Reads must follow the write order: code, message, exception, then server error.
        serverError = (MWServerError) source.readValue(MWServerError.class.getClassLoader());
    }
}
