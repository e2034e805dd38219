package com.obnezo.poppers.sdk.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.DragEvent;

import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;

/**
 * An item that can be dragged and dropped. Implements {@link Parcelable} so that it can be
 * carried in the drag data.
 */
public class PoppersDraggableItem implements Parcelable {
    private static final String LOG_PREFIX = "pop_" + PoppersDraggableItem.class.getSimpleName();

    @NonNull public final PoppersMessagePlaceholderRequest placeholderRequest;
    @Nullable public Bitmap bitmap;

    /**
     * Constructor
     *
     * @param placeholderRequest The placeholder requests to display on drop
     * @param bitmap The snapshot of the content to drag
     */
    public PoppersDraggableItem(@NonNull PoppersMessagePlaceholderRequest placeholderRequest, @Nullable Bitmap bitmap) {
        this.placeholderRequest = placeholderRequest;
        this.bitmap = bitmap;
    }

    /**
     * Tries to create a PoppersDraggableItem from a DragEvent.
     *
     * @param event The DragEvent
     * @return The PoppersDraggableItem if found or null if not.
     * @see PoppersDraggableItem
     */
    @Nullable
    public static PoppersDraggableItem fromDragEvent(@NonNull DragEvent event) {
        ClipData clipData = event.getClipData();
        if (clipData == null || clipData.getItemCount() == 0) return null;

        // Only the first clip item is read; any others are ignored.
        ClipData.Item item = clipData.getItemAt(0);
        Intent intent = item.getIntent();
        if (intent == null) return null;
        // Needed so the extra can unparcel this class and its placeholder request.
        intent.setExtrasClassLoader(PoppersDraggableItem.class.getClassLoader());

        return intent.getParcelableExtra("poppers_draggable_item");
    }

    /**
     * Checks if a DragEvent is a drag/drop of a PoppersDraggableItem.
     *
     * @param event The DragEvent
     * @return true if the drag event is a drag/drop of a PoppersDraggableItem, false otherwise.
     * @see PoppersDraggableItem
     */
    public static boolean hasDraggableItem(@NonNull DragEvent event) {
        ClipDescription clipDescription = event.getClipDescription();
        // Only the MIME type is checked. The clip description is present on every drag event,
        // while clip data is only available on ACTION_DROP. So this works during the whole drag,
        // but fromDragEvent can still return null.
        return clipDescription != null && clipDescription.hasMimeType("poppers/draggable_item");
    }

    /**
     * Checks if an object is equivalent to this PoppersDraggableItem. 2 PoppersDraggableItem are
     * equivalent if they have the same placeholder key.
     *
     * @param o The object to compare
     * @return true if the object is a PoppersDraggableItem with the same placeholder key, false otherwise
     * @see PoppersDraggableItem
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only the placeholder key; the bitmap is ignored. The key of this item must
        // be non-null.
        return o != null && o instanceof PoppersDraggableItem && placeholderRequest.requestId.equals(((PoppersDraggableItem) o).placeholderRequest.requestId);
    }


    @Override
    public String toString() {
        return super.toString() + "PoppersDraggableItem[" +
                "placeholderRequest=" + placeholderRequest +
                ']';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The request is written first and the bitmap second; the parcel constructor must read
        // them in the same order. A null bitmap is written as null and read back as null.
        dest.writeParcelable(this.placeholderRequest, flags);
        dest.writeParcelable(this.bitmap, flags);

    }

    /**
     * Object is parcelable to send as an extra along with the DragEvents
     * @param parcel The parcel object where the parcelization will occur.
     * @see Parcelable
     */
    private PoppersDraggableItem(Parcel parcel) {
        // Reads in writeToParcel order: request, then bitmap.
        this.placeholderRequest = parcel.readParcelable(PoppersMessagePlaceholderRequest.class.getClassLoader());
        this.bitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<PoppersDraggableItem> CREATOR = new Creator<PoppersDraggableItem>() {
        @Override
        public PoppersDraggableItem createFromParcel(Parcel in) {
            return new PoppersDraggableItem(in);
        }

        @Override
        public PoppersDraggableItem[] newArray(int size) {
            return new PoppersDraggableItem[size];
        }
    };
}
