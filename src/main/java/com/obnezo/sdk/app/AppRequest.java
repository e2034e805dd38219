package com.obnezo.sdk.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * Messaging SDK request.
 */
public class AppRequest implements Parcelable {
    public static final Creator<AppRequest> CREATOR = new AppRequestCreator();
    private static int nextSerial;

    public ResultReceiver replyTo;
    public int code;
    public int serial;
    public Bundle extras;

    /**
     * Read order must match writeToParcel. A request rebuilt from a parcel keeps its original
     * serial and does not draw a new one.
     */
    AppRequest(Parcel input) {
        replyTo = (ResultReceiver) input.readValue(AppResultReceiver.class.getClassLoader());
        code = input.readInt();
        serial = input.readInt();
        extras = input.readBundle(AppRequest.class.getClassLoader());
    }

    /**
     * Each new request takes the next serial from a process-wide counter. Extras starts empty.
     */
    public AppRequest(int code) {
        this.code = code;
        this.extras = new Bundle();
        this.serial = nextSerial();
    }

    /**
     * Equality and hashCode use only the serial, so requests with different codes but the same
     * serial are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AppRequest) {
            AppRequest other = (AppRequest) o;
            return other.serial == serial;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return serial;
    }

    /**
     * For example, code 255 gives "0xff" and -1 gives "0xffffffff".
     */
    public final String getCodeHex() {
        return "0x" + Integer.toHexString(code);
    }

    @Override
    public String toString() {
        return "AppRequest[" + serial + ", " + getCodeHex() + "]";
    }

    /**
     * Synchronized so concurrent constructors never receive the same serial.
     */
    private static synchronized int nextSerial() {
        return nextSerial++;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(replyTo);
        dest.writeInt(code);
        dest.writeInt(serial);
        dest.writeBundle(extras);
    }
}
