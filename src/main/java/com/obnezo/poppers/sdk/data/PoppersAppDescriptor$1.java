package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

final class PoppersAppDescriptor$1 implements Parcelable.Creator {
    PoppersAppDescriptor$1() {
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // Calls the protected Parcel constructor directly, because this creator is in the same
        // package.
        return new PoppersAppDescriptor(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PoppersAppDescriptor[size];
    }
}
