/*
 * Describes a push notification event by an integer type, an info text, a priority flag and a
 * Bundle of extra data, plus a private error text and code, and can be passed as a Parcelable. The
 * public constructor starts with an empty bundle, error code -1, a null error and priority false.
 * writeToParcel and the private Parcel constructor use the same field order, and toString shows
 * the error only when it is set and never the error code.
 */
package com.obnezo.sdk.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class PushEvent implements Parcelable {

    public int type;

    public String info;

    public boolean priority;

    // --- composite result object ---
    public Bundle data;
    private String error;
    private int errorCode;

    /**
     * Create an instance of event with specified type and info,
     * with an empty data bundle and error code -1.
     *
     * @param type Notification event type
     * @param info Event information
     */
    public PushEvent(int type, String info) {
        this.type = type;
        this.errorCode = -1;
        this.info = info;
        this.data = new Bundle();
    }

    /**
     * Delegates to Bundle.getString, so an absent key returns null; the public data field must be
     * non-null here, or this call throws.
     */
    public final String getDataString(String name) {
        return data.getString(name);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PushEvent")
        .append("[type=").append(type)
        .append(", info=").append(info)
        .append(", priority=").append(priority);

        if (error != null) {
            sb.append(", error=").append(error);
        }
        if (data != null) {
            sb.append(", data=").append(data.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The order type, error, errorCode, info, priority, data is mirrored by the private
        // constructor below; changing one side alone misreads every later field.
        dest.writeInt(this.type);
        dest.writeString(this.error);
        dest.writeInt(this.errorCode);
        dest.writeString(this.info);
        // The boolean is stored as an int, 1 for true and 0 for false, and read back as true only
        // when it equals 1.
        dest.writeInt(this.priority ? 1 : 0);
        dest.writeBundle(this.data);
    }

    public static final Parcelable.Creator<PushEvent> CREATOR 
        = new Creator<PushEvent>()
    {
        @Override
        public final PushEvent createFromParcel(final Parcel source) {
            return new PushEvent(source);
        }

        @Override
        public final PushEvent[] newArray(final int length) {
            return new PushEvent[length];
        }
    };

    private PushEvent(final Parcel in) {
        this.type = in.readInt();
        this.error = in.readString();
        this.errorCode = in.readInt();
        this.info = in.readString();
        this.priority = in.readInt() == 1;
        this.data = in.readBundle();
    }
}
