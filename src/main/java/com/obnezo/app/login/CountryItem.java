package com.obnezo.app.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of the sign-up picker, read from the arrays country_names and country_values: its
 * name, its dial code with the plus ("+358") and its ISO 3166 region code ("FI"). Parcelable so
 * the list can travel in CountryPickerDialog's arguments.
 */
public class CountryItem implements Parcelable {

    public String name;
    public String dialCode;
    public String regionCode;

    public CountryItem(String name, String dialCode, String regionCode) {
        this.name = name;
        this.dialCode = dialCode;
        this.regionCode = regionCode;
    }

    /**
     * Region codes are compared without case: the SIM gives "fi", libphonenumber gives "FI". A null
     * region matches nothing.
     */
    public final boolean matchesRegion(String region) {
        return region != null && region.equalsIgnoreCase(regionCode);
    }

    private CountryItem(Parcel in) {
        name = in.readString();
        dialCode = in.readString();
        regionCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(dialCode);
        dest.writeString(regionCode);
    }

    public static final Parcelable.Creator<CountryItem> CREATOR = new Parcelable.Creator<CountryItem>() {
        @Override
        public CountryItem createFromParcel(Parcel source) {
            return new CountryItem(source);
        }

        @Override
        public CountryItem[] newArray(int size) {
            return new CountryItem[size];
        }
    };
}
