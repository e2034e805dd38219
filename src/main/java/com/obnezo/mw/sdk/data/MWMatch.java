package com.obnezo.mw.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A magic word found in a message: the matched text, its start and end offsets (in code points)
 * and the app descriptor (JSON of a Poppers app descriptor) it opens. Matches sort by start.
 */
public class MWMatch implements Parcelable, Comparable<MWMatch> {

    public static final Parcelable.Creator<MWMatch> CREATOR = new Parcelable.Creator<MWMatch>() {
        @Override
        public MWMatch createFromParcel(Parcel source) {
            return new MWMatch(source);
        }

        @Override
        public MWMatch[] newArray(int size) {
            return new MWMatch[size];
        }
    };

    public String messageId;
    public String match;
    public int start;
    public int end;
    public String appDescriptor;

    public MWMatch(String messageId, String match, int start, int end, String appDescriptor) {
        this.messageId = messageId;
        this.match = match;
        this.start = start;
        this.end = end;
        this.appDescriptor = appDescriptor;
    }

    @Override
    public int compareTo(MWMatch other) {
        return start < other.start ? -1 : (start == other.start ? 0 : 1);
    }

    @Override
    public String toString() {
        return "MWMatch[" + messageId + ", " + match + ", " + start + "-" + end + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor below.
        dest.writeString(messageId);
        dest.writeString(match);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeString(appDescriptor);
    }

    private MWMatch(Parcel source) {
        messageId = source.readString();
        match = source.readString();
        start = source.readInt();
        end = source.readInt();
        appDescriptor = source.readString();
    }
}
