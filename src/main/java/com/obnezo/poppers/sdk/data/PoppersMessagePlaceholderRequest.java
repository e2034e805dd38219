/*
 * Bundles the request and listener ids, an app descriptor, a content type, an optional body and
 * URL, and a send-after flag. It travels across a Parcel, nesting the descriptor as its own
 * Parcelable, and equals compares every field.
 */
package com.obnezo.poppers.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PoppersMessagePlaceholderRequest implements Parcelable {
    public static final Creator<PoppersMessagePlaceholderRequest> CREATOR;
    /**
     * requestId, listenerId, appDescriptor and contentType must be non-null, because equals and
     * toString dereference them without checks.
     */
    @NonNull
    public final String requestId;
    @NonNull
    public final String listenerId;
    @NonNull
    public final PoppersAppDescriptor appDescriptor;
    @NonNull
    public final String contentType;
    @Nullable
    public String messageBody;
    @Nullable
    public String url;
    public final boolean sendAfterPlaceholderCreation;

    static {
        new StringBuilder("pop_").append(PoppersMessagePlaceholderRequest.class.getSimpleName());
        CREATOR = new PoppersMessagePlaceholderRequestCreator();
    }

    /**
     * The byte is ignored. This overload lets PoppersMessagePlaceholderRequestCreator reach the
     * private Parcel constructor.
     */
    PoppersMessagePlaceholderRequest(Parcel in, byte b) {
        this(in);
    }

    public PoppersMessagePlaceholderRequest(@NonNull String requestId, @NonNull String listenerId, @NonNull PoppersAppDescriptor appDescriptor, @NonNull String contentType, @Nullable String messageBody, @Nullable String url, boolean sendAfterPlaceholderCreation) {
        this.requestId = requestId;
        this.listenerId = listenerId;
        this.appDescriptor = appDescriptor;
        this.contentType = contentType;
        this.messageBody = messageBody;
        this.url = url;
        this.sendAfterPlaceholderCreation = sendAfterPlaceholderCreation;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null && o instanceof PoppersMessagePlaceholderRequest) {
            PoppersMessagePlaceholderRequest request = (PoppersMessagePlaceholderRequest)o;
            // The non-null fields must match with equals. messageBody and url match only when both
            // are null or both are equal, so null never equals a non-null value. The descriptors
            // are compared by their JSON-based equals.
            if (this.requestId.equals(request.requestId) && this.listenerId.equals(request.listenerId) && this.appDescriptor.equals(request.appDescriptor) && this.contentType.equals(request.contentType) && (this.messageBody != null || request.messageBody == null) && (this.messageBody == null || this.messageBody.equals(request.messageBody)) && (this.url != null || request.url == null) && (this.url == null || this.url.equals(request.url)) && this.sendAfterPlaceholderCreation == request.sendAfterPlaceholderCreation) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[requestId=" + this.requestId + ", listenerId=" + this.listenerId + ", appDescr=" + this.appDescriptor.toString() + ", contentType=" + this.contentType + ", messageBody=" + this.messageBody + ", url=" + this.url + ", sendAfterPlaceholderCreation=" + this.sendAfterPlaceholderCreation + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.requestId);
        dest.writeString(this.listenerId);
        // The descriptor is nested through its own writeToParcel and read back with the class
        // loader of PoppersAppDescriptor.
        dest.writeParcelable(this.appDescriptor, flags);
        dest.writeString(this.contentType);
        dest.writeString(this.messageBody);
        dest.writeString(this.url);
        // The boolean is written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.sendAfterPlaceholderCreation ? 1 : 0);
    }

    /**
     * Reads in the exact order writeToParcel writes: two strings, the descriptor, three more
     * strings, then the flag.
     */
    private PoppersMessagePlaceholderRequest(Parcel in) {
        this.requestId = in.readString();
        this.listenerId = in.readString();
        this.appDescriptor = (PoppersAppDescriptor)in.readParcelable(PoppersAppDescriptor.class.getClassLoader());
        this.contentType = in.readString();
        this.messageBody = in.readString();
        this.url = in.readString();
        this.sendAfterPlaceholderCreation = in.readInt() == 1;
    }
}
