/*
 * Rebuilds PoppersAppDescriptor objects from a Parcel through the protected constructor, and
 * allocates typed arrays for Parcel array reads.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

final class PoppersAppDescriptorCreator implements Parcelable.Creator {
    PoppersAppDescriptorCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        return new PoppersAppDescriptor(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PoppersAppDescriptor[size];
    }
}
