/*
 * Records one instance: its ids, run state, and creation and modification times. It offers a
 * field-by-field copy, a JSON toString through the Gson from PoppersUtils, a lookup from a state
 * string to PoppersRunState, and Parcel support whose field order must match between writer and
 * reader.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.Iterator;

import unnamed.PoppersUtils;

public class PoppersInstanceInfo implements Parcelable {
    public static final Creator<PoppersInstanceInfo> CREATOR = new PoppersInstanceInfoCreator();
    public String id;
    public String creatorId;
    public String applicationId;
    public String conversationId;
    public PoppersRunState state;
    /**
     * -1 means the timestamp has not been set.
     */
    public long createdAt = -1L;
    public long modifiedAt = -1L;

    public PoppersInstanceInfo() {
    }

    /**
     * Strings and the enum are immutable, so copying references gives an independent object.
     */
    public PoppersInstanceInfo copy() {
        PoppersInstanceInfo newObj = new PoppersInstanceInfo();
        newObj.id = this.id;
        newObj.creatorId = this.creatorId;
        newObj.applicationId = this.applicationId;
        newObj.conversationId = this.conversationId;
        newObj.createdAt = this.createdAt;
        newObj.modifiedAt = this.modifiedAt;
        newObj.state = this.state;
        return newObj;
    }

    @Nullable
    public static PoppersRunState getRunState(String value) {
        Iterator iterator = EnumSet.allOf(PoppersRunState.class).iterator();

        PoppersRunState state;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            state = (PoppersRunState)iterator.next();
        } while(!state.getValue().equals(value));

        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.creatorId);
        dest.writeString(this.applicationId);
        dest.writeString(this.conversationId);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.modifiedAt);
        // The state is written last, after both timestamps, unlike its place among the fields; the
        // reader follows this same order.
        dest.writeSerializable(this.state);
    }

    @Override
    public String toString() {
        return PoppersUtils.getGson().toJson(this);
    }

    protected PoppersInstanceInfo(Parcel in) {
        this.id = in.readString();
        this.creatorId = in.readString();
        this.applicationId = in.readString();
        this.conversationId = in.readString();
        this.createdAt = in.readLong();
        this.modifiedAt = in.readLong();
        this.state = (PoppersRunState)in.readSerializable();
    }
}
