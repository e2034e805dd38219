/*
 * Holds a status code, an optional error message and an optional JSON payload for a reply, and
 * carries them across a Parcel in a fixed order. Success means exactly status 200. jsonData is the
 * only field left mutable, so it is filled in after construction.
 */
package com.obnezo.poppers.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public final class PoppersResponse implements Parcelable {
    public static final Creator<PoppersResponse> CREATOR;
    public final int statusCode;
    public final String errorMsg;
    public String jsonData;

    static {
        new StringBuilder("pop_").append(PoppersResponse.class.getSimpleName());
        CREATOR = new PoppersResponseCreator();
    }

    /**
     * The byte is ignored. This overload lets PoppersResponseCreator reach the private Parcel
     * constructor.
     */
    PoppersResponse(Parcel in, byte b) {
        this(in);
    }

    public PoppersResponse(int statusCode) {
        this.statusCode = statusCode;
        this.errorMsg = null;
    }

    public PoppersResponse(int statusCode, @Nullable String errorMsg) {
        this.statusCode = statusCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Any other code counts as failure, including other 2xx values such as 201.
     */
    public final boolean isSuccess() {
        return this.statusCode == 200;
    }

    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();
        str.append("PoppersResponse[statusCode=").append(this.statusCode);
        if (this.errorMsg != null) {
            str.append(", errorMsg=").append(this.errorMsg);
        }

        if (this.jsonData != null) {
            str.append(", jsonData=").append(this.jsonData);
        }

        str.append("]");
        return str.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.statusCode);
        dest.writeString(this.errorMsg);
        dest.writeString(this.jsonData);
    }

    /**
     * Reads statusCode, errorMsg and jsonData in the same order writeToParcel writes them.
     */
    private PoppersResponse(Parcel in) {
        this.statusCode = in.readInt();
        this.errorMsg = in.readString();
        this.jsonData = in.readString();
    }
}
