package com.obnezo.sdk.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.sdk.data.ServiceError;

/**
 * Messaging SDK response.
 */
public class AppResponse implements Parcelable {
    public static final Creator<AppResponse> CREATOR = new AppResponseCreator();

    public ServiceError error;
    public final int code;
    public Bundle extras;

    /**
     * Read order must match writeToParcel: error, code, extras.
     */
    AppResponse(Parcel input) {
        error = (ServiceError) input.readValue(ServiceError.class.getClassLoader());
        code = input.readInt();
        extras = input.readBundle(AppResponse.class.getClassLoader());
    }

    public AppResponse(int code) {
        this.code = code;
        this.extras = new Bundle();
    }

    public AppResponse(int code, ServiceError error) {
        this(code);
        this.error = error;
    }

    public final boolean hasCode(int code) {
        return this.code == code;
    }

    /**
     * isOk and hasError always disagree, since both rest only on whether error is null.
     */
    public final boolean isOk() {
        return error == null;
    }

    public final boolean hasError() {
        return error != null;
    }

    /**
     * Only an error carrying code -16 counts as retryable. With no error this is false.
     */
    public final boolean isRetryableError() {
        return error != null && error.hasCode(-16);
    }

    /**
     * Only the error state appears here; code and extras are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("AppResponse[");
        if (error == null) {
            builder.append("OK");
        } else {
            builder.append("ERROR: ").append(error);
        }
        builder.append("]");

        return builder.toString();
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(error);
        dest.writeInt(code);
        dest.writeBundle(extras);
    }
}
