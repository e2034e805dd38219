package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The signed-in user, as account/me returns it and the user table keeps it.
 */
public final class User implements Parcelable {
    public static final Creator<User> CREATOR = new UserCreator();

    public String id;
    public String firstName;
    public String lastName;
    public String avatarUrl;
    public String mobileNumber;
    public String email;
    public String country;
    public String language;

    /**
     * Read order must match writeToParcel.
     */
    User(Parcel input) {
        id = input.readString();
        firstName = input.readString();
        lastName = input.readString();
        avatarUrl = input.readString();
        mobileNumber = input.readString();
        country = input.readString();
        language = input.readString();
        email = input.readString();
    }

    public User(String id, String firstName, String lastName, String avatarUrl, String mobileNumber, String country, String language) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
        this.mobileNumber = mobileNumber;
        this.country = country;
        this.language = language;
    }

    /**
     * True once the user has given a first name, which sign-up asks for after the number is
     * confirmed. Until then the profile screen comes next and contact sync waits.
     */
    public final boolean hasUsername() {
        return !TextUtils.isEmpty(firstName);
    }

    /**
     * An active user has an id and has finished sign-up with a name.
     */
    public final boolean isActive() {
        return !TextUtils.isEmpty(id) && hasUsername();
    }

    /**
     * Replaces the three profile fields that the profile screen and profile push events change.
     */
    public final void updateProfile(String firstName, String lastName, String avatarUrl) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Joins first and last name with one space, skipping empty parts, falling back to the mobile
     * number. For example, "Ana" and "Lee" give "Ana Lee".
     */
    public final String getFullName() {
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
        return builder.toString();
    }

    /**
     * A field by field copy, so a cached user is never changed through a returned one.
     */
    public final User copy() {
        User user = new User(id, firstName, lastName, avatarUrl, mobileNumber, country, language);
        user.email = email;
        return user;
    }

    @Override
    public final String toString() {
        return "User" +
                "[id=" + id +
                ", firstName=" + firstName +
                ", lastName=" + lastName +
                ", avatarUrl=" + avatarUrl +
                ", mobileNumber=" + mobileNumber +
                ", country=" + country +
                ", language=" + language +
                "]";
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatarUrl);
        dest.writeString(mobileNumber);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(email);
    }
}
