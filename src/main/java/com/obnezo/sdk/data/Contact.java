package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import unnamed.ClientUtils;

public final class Contact implements Parcelable {
    public static final Creator<Contact> CREATOR = new ContactCreator();

    /**
     * These fields are filled lazily by the name getters and never reset, so later edits to name
     * or number fields do not change them. They are not parcelled either.
     */
    private String cachedFullName;
    private String cachedDisplayName;
    private String cachedSortName;

    public String userId;
    public String firstName;
    public String lastName;
    public String mobileNumber;
    public String avatarUrl;
    public long modifiedOn;
    public boolean blocked;
    public String country;
    public String language;
    public String email;

    /**
     * Read order must match writeToParcel. blocked is written with writeValue and read back as a
     * Boolean before unboxing.
     */
    Contact(Parcel input) {
        userId = input.readString();
        firstName = input.readString();
        lastName = input.readString();
        mobileNumber = input.readString();
        avatarUrl = input.readString();
        modifiedOn = input.readLong();
        blocked = (Boolean) input.readValue(null);
        country = input.readString();
        language = input.readString();
        email = input.readString();
    }

    /**
     * Leaves userId null. equals and hashCode dereference userId, so they require it to be set.
     */
    public Contact(String firstName, String lastName, String mobileNumber) {
        userId = null;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobileNumber;
    }

    public Contact(String userId, String firstName, String lastName, String mobileNumber, String avatarUrl, long modifiedOn, boolean blocked, String country, String language, String email) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobileNumber;
        this.avatarUrl = avatarUrl;
        this.modifiedOn = modifiedOn;
        this.blocked = blocked;
        this.country = country;
        this.language = language;
        this.email = email;
    }

    public final boolean hasMobileNumber() {
        return !TextUtils.isEmpty(mobileNumber);
    }

    /**
     * Initials derived from the full name, computed once and cached.
     */
    public final String getSortName() {
        return cachedSortName != null ? cachedSortName : (cachedSortName = ClientUtils.initials(getFullName()));
    }

    /**
     * Returns the first name if it is non-empty, else the mobile number, else "". For example,
     * "Ana" and "Lee" give "Ana". The empty result is cached as well.
     */
    public final String getDisplayName() {
        if (cachedDisplayName != null) {
            return cachedDisplayName;
        } else {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(firstName)) {
                builder.append(firstName);
            }
            if (builder.length() == 0 && mobileNumber != null) {
                builder.append(mobileNumber);
            }
            return cachedDisplayName = builder.toString();
        }
    }

    /**
     * Joins first and last name with one space and skips empty parts, falling back to the mobile
     * number. For example, "Ana" and "Lee" give "Ana Lee", and only "Lee" gives "Lee".
     */
    public final String getFullName() {
        if (cachedFullName != null) {
            return cachedFullName;
        } else {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(firstName)) {
                builder.append(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(lastName);
            }
            if (builder.length() == 0 && mobileNumber != null) {
                builder.append(mobileNumber);
            }
            return cachedFullName = builder.toString();
        }
    }

    @Override
    public final String toString() {
        return "Contact" +
                "[userId=" + userId +
                ", firstName=" + firstName +
                ", lastName=" + lastName +
                ", mobileNumber=" + mobileNumber +
                ", modifiedOn=" + modifiedOn +
                ", , blocked=" + blocked +
                ", country=" + country +
                ", language=" + language +
                ", email=" + email +
                "]";
    }

    /**
     * Equality and hashCode rest on userId alone, which must be non-null on both contacts.
     */
    @Override
    public final boolean equals(Object o) {
        if (o != null && o instanceof Contact) {
            return ((Contact) o).userId.equals(this.userId);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public final int hashCode() {
        return userId.hashCode();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(mobileNumber);
        dest.writeString(avatarUrl);
        dest.writeLong(modifiedOn);
        dest.writeValue(blocked);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(email);
    }
}
