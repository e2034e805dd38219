/*
 * Rebuilds PoppersMessagePlaceholderRequest objects from a Parcel through the package-visible
 * constructor, and allocates typed arrays for Parcel array reads.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

final class PoppersMessagePlaceholderRequestCreator implements Parcelable.Creator {
    PoppersMessagePlaceholderRequestCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new PoppersMessagePlaceholderRequest(parcel, (byte)0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PoppersMessagePlaceholderRequest[size];
    }
}
