/*
 * Carries a request type, id, priority and result receiver between components as a Parcelable. Its
 * ids come from one counter shared by the whole class.
 */
package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class MWRequest implements Parcelable {

    /**
     * Shared by all instances and only read and advanced inside the synchronized nextId(), so
     * concurrent constructors get distinct ids starting at 0.
     */
    private static int nextId;

    public static final Parcelable.Creator<MWRequest> CREATOR = new MWRequestCreator();
    public int requestType;
    public ResultReceiver resultReceiver;
    public int requestId;
    public int priority;

    MWRequest(Parcel source, byte ignored) {
        this(source);
    }

    public MWRequest() {}

    /**
     * Creates a type 1 request with a fresh id; the no-argument constructor leaves every field at
     * its default.
     */
    public MWRequest(byte ignored) {
        this.requestType = 1;
        this.requestId = nextId();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MWRequest[");
        builder.append(requestId);
        builder.append(", " + requestType);
        builder.append(", " + priority);
        builder.append("]");
        return builder.toString();
    }

    private static synchronized int nextId() {
        return nextId++;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultReceiver);
        dest.writeInt(requestType);
        dest.writeInt(requestId);
    }

    private MWRequest(Parcel source) {
        // The receiver was written with writeValue, so reading it back needs a class loader that
        // can resolve its class.
        resultReceiver = (ResultReceiver) source.readValue(MWResultReceiver.class.getClassLoader());
        requestType = source.readInt();
        requestId = source.readInt();
    }
}
