/*
 * Describes one media file by type, path, MIME type and modification time, and carries mutable
 * fields for selection, sent status, content-resolver id, duration and thumbnail. equals and
 * hashCode use only type, dateModified, path and mimeType, so two items for the same file compare
 * equal whatever their selection or sent state. Parceling writes and reads every field except the
 * thumbnail, so a copy rebuilt from a Parcel has a null thumbnail and an equal identity.
 */
package com.obnezo.app.camera;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class MediaItem implements Parcelable {
    public final int type;
    public final String path;
    public final String mimeType;
    public long dateModified = 0L;
    public Bitmap thumbnail;
    /**
     * -1 until a content-resolver id is assigned; the parcel round trip keeps whatever value is
     * set.
     */
    public int contentResolverId = -1;
    public boolean selected = false;
    public boolean sent = false;
    public long duration;
    /**
     * Used by Android to rebuild items from a Parcel, for example when a list is passed in an
     * Intent to the post-processing service.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public final MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);

        }

        @Override
        public final MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public MediaItem(int type, String path, String mimeType, long dateModified) {
        this.type = type;
        this.path = path;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
    }

    public MediaItem(int type, String path, String mimeType, long dateModified, boolean selected, boolean sent) {
        this.type = type;
        this.path = path;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.selected = selected;
        this.sent = sent;
    }

    /**
     * The read order must match writeToParcel exactly: type, path, mimeType, dateModified,
     * selected, sent, contentResolverId, duration. Booleans travel as ints, and only 1 reads as true.
     */
    private MediaItem(Parcel in) {
        this.type = in.readInt();
        this.path = in.readString();
        this.mimeType = in.readString();
        this.dateModified = in.readLong();
        this.selected = in.readInt() == 1;
        this.sent = in.readInt() == 1;
        this.contentResolverId = in.readInt();
        this.duration = in.readLong();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MediaItem[");
        sb.append("type=").append(this.type).append(", mimetype=").append(this.mimeType).append(", contentResolverId=").append(this.contentResolverId).append(", path=").append(this.path).append(", dateModified=").append(this.dateModified).append(", isSelected=").append(this.selected).append(", isSent=").append(this.sent).append(", has thumbnail=").append(this.thumbnail != null);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && o instanceof MediaItem) {
            MediaItem other = (MediaItem)o;
            // Each string field matches when both sides are null or when both hold equal text, so
            // a null path never equals a non-null one.
            return this.type == other.type && this.dateModified == other.dateModified && (this.path == null && other.path == null || this.path != null && this.path.equals(other.path)) && (this.mimeType == null && other.mimeType == null || this.mimeType != null && this.mimeType.equals(other.mimeType));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = this.type;
        // Folds the long into an int: for dateModified 0x1_0000_0002 the high half 1 XOR the low
        // half 2 gives 3.
        result = 31 * result + (int)(this.dateModified ^ (this.dateModified >>> 32));
        result = 31 * result + (this.path != null ? this.path.hashCode() : 0);
        result = 31 * result + (this.mimeType != null ? this.mimeType.hashCode() : 0);
        return result;
    }

    @Override
    public final int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.path);
        dest.writeString(this.mimeType);
        dest.writeLong(this.dateModified);
        dest.writeInt(this.selected ? 1 : 0);
        dest.writeInt(this.sent ? 1 : 0);
        dest.writeInt(this.contentResolverId);
        dest.writeLong(this.duration);
    }
}
