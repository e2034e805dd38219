/*
 * Rebuilds PoppersRequest objects from a Parcel through the package-visible constructor, and
 * allocates typed arrays for Parcel array reads.
 */
package com.obnezo.poppers.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

final class PoppersRequestCreator implements Parcelable.Creator {
    PoppersRequestCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return new PoppersRequest(source, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PoppersRequest[size];
    }
}
