package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator. newArray returns a typed AppResponse array so callers can cast it.
 */
final class AppResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel input) {
        return new AppResponse(input);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppResponse[size];
    }
}
