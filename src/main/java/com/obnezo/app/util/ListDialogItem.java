package com.obnezo.app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of ListDialogFragment: the id the listener switches on and the label shown. Parcelable
 * so the item list survives in the dialog's arguments.
 */
public class ListDialogItem implements Parcelable {

    public int id;
    public String label;

    public ListDialogItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    private ListDialogItem(Parcel in) {
        id = in.readInt();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<ListDialogItem> CREATOR = new Parcelable.Creator<ListDialogItem>() {
        @Override
        public ListDialogItem createFromParcel(Parcel source) {
            return new ListDialogItem(source);
        }

        @Override
        public ListDialogItem[] newArray(int size) {
            return new ListDialogItem[size];
        }
    };
}
