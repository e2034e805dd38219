package com.obnezo.mw.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message sent to the magic-words server to be searched for matches. A createdOn of -1
 * means the message has no timestamp.
 */
public class MWMessage implements Parcelable {

    public static final Parcelable.Creator<MWMessage> CREATOR = new Parcelable.Creator<MWMessage>() {
        @Override
        public MWMessage createFromParcel(Parcel source) {
            return new MWMessage(source);
        }

        @Override
        public MWMessage[] newArray(int size) {
            return new MWMessage[size];
        }
    };

    public String id;
    public String conversationId;
    public String userId;
    public String body;
    public long createdOn;

    public MWMessage(String id, String conversationId, String userId, String body, long createdOn) {
        this.id = id;
        this.conversationId = conversationId;
        this.userId = userId;
        this.body = body;
        this.createdOn = createdOn;
    }

    @Override
    public String toString() {
        return "MWMessage[" + id + ", " + conversationId + ", " + userId + ", " + createdOn + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor below.
        dest.writeString(id);
        dest.writeString(conversationId);
        dest.writeString(userId);
        dest.writeString(body);
        dest.writeLong(createdOn);
    }

    private MWMessage(Parcel source) {
        id = source.readString();
        conversationId = source.readString();
        userId = source.readString();
        body = source.readString();
        createdOn = source.readLong();
    }
}
