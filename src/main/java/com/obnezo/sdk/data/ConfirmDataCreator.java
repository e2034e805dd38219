package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Package-private and reached through ConfirmData.CREATOR. newArray returns a typed ConfirmData
 * array.
 */
final class ConfirmDataCreator implements Parcelable.Creator {
    ConfirmDataCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel input) {
        return new ConfirmData(input);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfirmData[size];
    }
}
