package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Package-private and reached through Contact.CREATOR. newArray returns a typed Contact array.
 */
final class ContactCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel input) {
        return new Contact(input);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Contact[size];
    }
}
