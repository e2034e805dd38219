/*
 * Describes one app: its identity, owner and conversation ids, its URL, its target, source and
 * size, two timestamps and a user id. It can be duplicated with copy, carried across a Parcel, and
 * rendered as JSON by toString. equals compares those JSON strings rather than individual fields.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.PoppersUtils;

public class PoppersAppDescriptor implements Parcelable {
    public static final Creator<PoppersAppDescriptor> CREATOR = new PoppersAppDescriptorCreator();
    public String id;
    public String name;
    public String creatorId;
    public String applicationId;
    public String conversationId;
    public String url;
    public PoppersTarget target;
    public PoppersTarget source;
    public PoppersSize size;
    /**
     * -1 marks a timestamp that has not been set; both timestamps start there.
     */
    public long createdAt = -1L;
    public long modifiedAt = -1L;
    public String userId;

    public PoppersAppDescriptor() {
    }

    /**
     * Copies all twelve fields by reference. Strings and enum constants are immutable, so the copy
     * can be changed without touching the original.
     */
    public PoppersAppDescriptor copy() {
        PoppersAppDescriptor newObj = new PoppersAppDescriptor();
        newObj.id = this.id;
        newObj.name = this.name;
        newObj.creatorId = this.creatorId;
        newObj.applicationId = this.applicationId;
        newObj.conversationId = this.conversationId;
        newObj.url = this.url;
        newObj.target = this.target;
        newObj.source = this.source;
        newObj.size = this.size;
        newObj.createdAt = this.createdAt;
        newObj.modifiedAt = this.modifiedAt;
        newObj.userId = this.userId;
        return newObj;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null && obj instanceof PoppersAppDescriptor) {
            PoppersAppDescriptor desc = (PoppersAppDescriptor)obj;
            // Two descriptors are equal when the Gson from PoppersUtils produces the same JSON
            // text for both, so equality follows whatever fields that Gson instance writes.
            ret = this.toString().equals(desc.toString());
        }

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.creatorId);
        dest.writeString(this.applicationId);
        dest.writeString(this.conversationId);
        dest.writeString(this.url);
        // The three enum fields go through Java serialization, which enums support by default. The
        // reader casts them back in this same order.
        dest.writeSerializable(this.target);
        dest.writeSerializable(this.source);
        dest.writeSerializable(this.size);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.modifiedAt);
        dest.writeString(this.userId);
    }

    @Override
    public String toString() {
        return PoppersUtils.getGson().toJson(this);
    }

    /**
     * Field order here must match writeToParcel exactly: six strings, three serialized enums, two
     * longs, then userId.
     */
    protected PoppersAppDescriptor(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.creatorId = in.readString();
        this.applicationId = in.readString();
        this.conversationId = in.readString();
        this.url = in.readString();
        this.target = (PoppersTarget)in.readSerializable();
        this.source = (PoppersTarget)in.readSerializable();
        this.size = (PoppersSize)in.readSerializable();
        this.createdAt = in.readLong();
        this.modifiedAt = in.readLong();
        this.userId = in.readString();
    }
}
