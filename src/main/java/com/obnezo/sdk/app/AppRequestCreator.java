package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator. newArray returns a typed AppRequest array so callers can cast it.
 */
final class AppRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel input) {
        return new AppRequest(input);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppRequest[size];
    }
}
