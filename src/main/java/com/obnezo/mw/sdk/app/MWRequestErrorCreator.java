/*
 * Parcelable creator for MWRequestError that builds each instance through the package-private
 * Parcel constructor and allocates typed arrays.
 */
package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

final class MWRequestErrorCreator implements Parcelable.Creator<MWRequestError> {
    @Override
    public final MWRequestError createFromParcel(Parcel source) {
        return new MWRequestError(source, (byte) 0);
    }

    @Override
    public final MWRequestError[] newArray(int size) {
        return new MWRequestError[size];
    }
}
