/*
 * Parcelable creator for MWRequest that reads instances through the package-private Parcel
 * constructor and allocates typed arrays.
 */
package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

final class MWRequestCreator implements Parcelable.Creator<MWRequest> {
    @Override
    public final MWRequest createFromParcel(Parcel source) {
        return new MWRequest(source, (byte) 0);
    }

    @Override
    public final MWRequest[] newArray(int size) {
        return new MWRequest[size];
    }
}
