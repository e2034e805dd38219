/*
 * Carries one picked or captured media item: where it came from, where its local copy lives, its
 * MIME type and an error code with optional detail. Being Parcelable lets it sit in a saved-state
 * Bundle; writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, and withError marks a failure while letting the caller chain on.
 */
package com.obnezo.app.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class AttachmentItem implements Parcelable {
    public Uri originalUri;
    public Uri localUri;
    public String mimeType;
    /** Zero, or an error code. */
    public int errorCode;
    /** Detail for the error message; only set along with an error code. */
    String detail;

    private String displayName;
    private String path;

    /**
     * For saving and restoring state.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Order is displayName, mimeType, errorCode, detail, originalUri, localUri, path; the
        // Parcel constructor reads in exactly this order, so adding a field means changing both.
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeInt(errorCode);
        dest.writeString(detail);
        dest.writeParcelable(originalUri, flags);
        dest.writeParcelable(localUri, flags);
        dest.writeString(path);
    }

    public static final Creator<AttachmentItem> CREATOR =
            new Creator<AttachmentItem>() {
                @Override
                public final AttachmentItem createFromParcel(Parcel in) {
                    return new AttachmentItem(in);
                }

                @Override
                public final AttachmentItem[] newArray(int size) {
                    return new AttachmentItem[size];
                }
            };

    private AttachmentItem(Parcel in) {
        displayName = in.readString();
        mimeType = in.readString();
        errorCode = in.readInt();
        detail = in.readString();
        // Uri's class loader lets readParcelable rebuild the Uri; a null Uri written earlier comes
        // back as null.
        originalUri = in.readParcelable(Uri.class.getClassLoader());
        localUri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
    }

    /**
     * New 'blank' item.
     */
    public AttachmentItem(Uri originalUri, Uri localUri) {
        this.originalUri = originalUri;
        this.localUri = localUri;
        this.displayName = null;
        this.mimeType = null;
        this.errorCode = 0;
        this.path = null;
    }

    /**
     * If we have an error in this item, store it along with the error message.
     */
    public final AttachmentItem withError(int errorCode, String detail) {
        // Mutates this item and returns it, so calls chain, e.g. new AttachmentItem(uri,
        // null).withError(2, null).hasError() is true.
        this.errorCode = errorCode;
        this.detail = detail;
        return this;
    }

    public final boolean hasError() {
        // Any nonzero code, a negative one included, counts as an error.
        return errorCode != 0;
    }
}
