package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

import unnamed.ConfirmationStatus;
import unnamed.VerificationChannel;
import unnamed.VerificationType;

/**
 * Profile data required during phone and account verification.
 */
public final class ConfirmData implements Parcelable {
    public static final Creator<ConfirmData> CREATOR = new ConfirmDataCreator();

    public ConfirmationStatus status;
    public String accessToken;
    public VerificationChannel via;
    private String mobileNumber;
    private VerificationType type;
    private int retryCount;

    /**
     * Read order must match writeToParcel: number, token, type, via, status, retry count. The
     * three enums travel as Serializable, so their classes must stay serializable.
     */
    ConfirmData(Parcel input) {
        mobileNumber = input.readString();
        accessToken = input.readString();
        type = (VerificationType) input.readSerializable();
        via = (VerificationChannel) input.readSerializable();
        status = (ConfirmationStatus) input.readSerializable();
        retryCount = input.readInt();
    }

    public ConfirmData(String mobileNumber, VerificationType type,
                       VerificationChannel via, ConfirmationStatus status, int retryCount, String accessToken) {
        this.mobileNumber = mobileNumber;
        this.via = via;
        this.type = type;
        this.status = status;
        this.retryCount = retryCount;
        this.accessToken = accessToken;
    }

    /**
     * Linear scan over all constants. Returns null when no constant has the given value.
     */
    public static final VerificationType parseType(String value) {
        EnumSet<VerificationType> values = EnumSet.allOf(VerificationType.class);
        for (VerificationType v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Same lookup for channels. Returns null when nothing matches.
     */
    public static final VerificationChannel parseVia(String value) {
        EnumSet<VerificationChannel> values = EnumSet.allOf(VerificationChannel.class);
        for (VerificationChannel v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Same lookup for statuses. Returns null when nothing matches.
     */
    public static final ConfirmationStatus parseStatus(String value) {
        EnumSet<ConfirmationStatus> values = EnumSet.allOf(ConfirmationStatus.class);
        for (ConfirmationStatus v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "ConfirmData[type=" + type + ", mobileNumber=" + mobileNumber + ", via=" + via +
                ", status=" + status + ", retryCount=" + retryCount + ", accessToken=" + accessToken + "]";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobileNumber);
        dest.writeString(accessToken);
        dest.writeSerializable(type);
        dest.writeSerializable(via);
        dest.writeSerializable(status);
        dest.writeInt(retryCount);
    }
}
