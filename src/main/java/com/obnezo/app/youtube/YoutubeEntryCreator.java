/*
 * Rebuilds YoutubeEntry objects from a Parcel through their package-private constructor, and sizes
 * arrays of them as Parcelable requires.
 */
package com.obnezo.app.youtube;

import android.os.Parcel;
import android.os.Parcelable;

final class YoutubeEntryCreator implements Parcelable.Creator<YoutubeEntry> {
    @Override
    public final YoutubeEntry createFromParcel(Parcel source) {
        return new YoutubeEntry(source, (byte) 0);
    }

    @Override
    public final YoutubeEntry[] newArray(int size) {
        return new YoutubeEntry[size];
    }
}
