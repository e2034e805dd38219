package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Package-private and reached through User.CREATOR. newArray returns a typed User array.
 */
final class UserCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel input) {
        return new User(input);
    }

    @Override
    public final Object[] newArray(int size) {
        return new User[size];
    }
}
