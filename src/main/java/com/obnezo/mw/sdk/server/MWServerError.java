/*
 * Wraps an integer server error code that parcels as a single int and prints as
 * "ServerError[code]", for example "ServerError[500]".
 */
package com.obnezo.mw.sdk.server;

import android.os.Parcel;
import android.os.Parcelable;

public final class MWServerError implements Parcelable {
    public static final Parcelable.Creator<MWServerError> CREATOR = new MWServerErrorCreator();
    private int code;

    /**
     * Lets MWServerErrorCreator reach the private Parcel constructor; the byte only picks this
     * overload.
     */
    MWServerError(Parcel source, byte ignored) {
        this(source);
    }

    public MWServerError(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("ServerError[");
        builder.append(code);
        builder.append("]");
        return builder.toString();

    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

    private MWServerError(Parcel source) {
        code = source.readInt();
    }
}
