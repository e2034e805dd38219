/*
 * Parcelable creator for MWServerError that reads each instance through the package-private Parcel
 * constructor and allocates typed arrays.
 */
package com.obnezo.mw.sdk.server;

import android.os.Parcel;
import android.os.Parcelable;

final class MWServerErrorCreator implements Parcelable.Creator<MWServerError> {
    @Override
    public final MWServerError createFromParcel(Parcel source) {
        return new MWServerError(source, (byte) 0);
    }

    @Override
    public final MWServerError[] newArray(int size) {
        return new MWServerError[size];
    }
}
