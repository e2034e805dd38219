/*
 * Holds a place's identifier, name, display location, coordinates, reference and a types string,
 * and carries them across Android component or process boundaries as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The id and types fields are private with no accessor here,
 * so they are filled only by the full constructor or by unparcelling, and are seen outside only
 * through toString.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lightweight place object.
 */
public final class Place implements Parcelable {

    private String id;
    public String name;
    public String reference;
    public String displayLocation;
    public double latitude;
    public double longitude;

    private String types;

    /* an empty constructor */
    public Place() {
    }

    /**
     * The parameter order (displayLocation before the coordinates, reference after them) differs
     * from the field declaration order, so callers must follow this signature rather than the
     * field list.
     */
    public Place(String id, String name, String displayLocation, double latitude, double longitude, String reference, String types) {
        this.id = id;
        this.name = name;
        this.displayLocation = displayLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.reference = reference;
        this.types = types;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Place")
        .append("[id=").append(id)
        .append(", name=").append(name)
        .append(", displayLocation=").append(displayLocation)
        .append(", latitude=").append(latitude)
        .append(", longitude=").append(longitude)
        .append(", reference=").append(reference)
        .append(", types=").append(types)
        .append("]");
        return sb.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Parcel data carries no field names, so the reading constructor below must use this exact
        // order: id, name, displayLocation, latitude, longitude, reference, types. Swapping two
        // string writes would silently swap values, and misaligning a string with a double
        // corrupts every later read.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(displayLocation);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(reference);
        dest.writeString(types);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild Place instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<Place> CREATOR 
        = new Parcelable.Creator<Place>()
    {
        @Override
        public Place createFromParcel(final Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(final int length) {
            return new Place[length];
        }
    };

    private Place(final Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.displayLocation = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.reference = in.readString();
        this.types = in.readString();
    }
}
