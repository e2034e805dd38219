/*
 * Rebuilds PoppersInstanceInfo objects from a Parcel through the protected constructor, and
 * allocates typed arrays for Parcel array reads.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

final class PoppersInstanceInfoCreator implements Parcelable.Creator {
    PoppersInstanceInfoCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return new PoppersInstanceInfo(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PoppersInstanceInfo[size];
    }
}
