/*
 * Describes one outgoing request, stamped with a process-wide sequential id, and carries it across
 * a Parcel along with the ResultReceiver for its reply. Equality rests only on that id, so a copy
 * rebuilt from a Parcel still equals the request it came from.
 */
package com.obnezo.poppers.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

public class PoppersRequest implements Parcelable {
    /**
     * The next id to hand out. It starts at 0 and is advanced only by nextId, never by the Parcel
     * constructor.
     */
    private static int idCounter = 0;
    public static final Creator<PoppersRequest> CREATOR = new PoppersRequestCreator();
    public ResultReceiver resultReceiver;
    public final int reqType;
    public String requestId;
    public final int id;
    public final String listenerId;
    private int flags;

    /**
     * The byte is ignored. This package-visible overload lets PoppersRequestCreator reach the
     * private Parcel constructor.
     */
    PoppersRequest(Parcel in, byte b) {
        this(in);
    }

    public PoppersRequest(int reqType, @Nullable String listenerId) {
        this.reqType = reqType;
        this.id = nextId();
        this.listenerId = listenerId;
    }

    @Override
    public boolean equals(Object o) {
        return (o == null || !(o instanceof PoppersRequest)) ? false : ((PoppersRequest) o).id == this.id;
    }

    @Override
    public String toString() {
        return "PoppersRequest[id=" + this.id + ", reqType=" + this.reqType + ", requestId=" + this.requestId + ", listenerId=" + this.listenerId + "]";
    }

    /**
     * Synchronized so two threads building requests at once never get the same id. Ids run 0, 1, 2
     * and wrap to negative after Integer.MAX_VALUE.
     */
    private static synchronized int nextId() {
        int i = idCounter;
        idCounter = i + 1;
        return i;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.resultReceiver);
        dest.writeInt(this.reqType);
        dest.writeString(this.requestId);
        dest.writeInt(this.id);
        dest.writeString(this.listenerId);
        dest.writeInt(this.flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * misaligns every later field.
     */
    private PoppersRequest(Parcel in) {
        this.resultReceiver = (ResultReceiver) in.readValue(PoppersResultReceiver.class.getClassLoader());
        this.reqType = in.readInt();
        this.requestId = in.readString();
        this.id = in.readInt();
        this.listenerId = in.readString();
        this.flags = in.readInt();
    }
}
