/*
 * Tracks one transcoding job: the source media, a JobState status, the output path and URL, a
 * message and an optional warning, and can be passed as a Parcelable. parseStatus turns a wire
 * string into a JobState. writeToParcel and the private Parcel constructor share one field order,
 * and toString reports only the status.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

import unnamed.JobState;

/**
 * Simple transcoding awareness model.
 */
public final class VideoTranscodeData implements Parcelable {

    /**
     * Source media
     */
    public String source;

    /**
     * Job status
     */
    public JobState status;

    /**
     * Path of transcoded result
     */
    public String outputPath;

    /**
     * URL of transcoded result
     */
    public String outputUrl;

    /**
     * Message text
     */
    public String message;

    /**
     * Optional warning text
     */
    public String warning;

    /**
     * Basic constructor
     */
    public VideoTranscodeData() {
    }

    /**
     * Only the status is set; every string field stays null until assigned.
     */
    public VideoTranscodeData(JobState status) {
        this.status = status;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VideoTranscodeData")
        .append("[status=").append(status)
        .append("]");
        return sb.toString();
    }

    /**
     * Scans every JobState and returns the first one whose getValue() equals the given string; a
     * string that matches no value gives UNKNOWN instead of throwing.
     */
    public final static JobState parseStatus(String status) {
        for (JobState item : EnumSet.allOf(JobState.class)) {
            if (item.getValue().equals(status)) {
                return item;
            }
        }
        return JobState.UNKNOWN;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.source);
        // The enum goes through Java serialization, and the reading constructor casts it back to
        // JobState. Field order source, status, outputPath, outputUrl, message, warning must match
        // the constructor below exactly.
        dest.writeSerializable(status);
        dest.writeString(this.outputPath);
        dest.writeString(this.outputUrl);
        dest.writeString(this.message);
        dest.writeString(this.warning);
    }

    public static final Parcelable.Creator<VideoTranscodeData> CREATOR 
        = new Parcelable.Creator<VideoTranscodeData>()
    {
        @Override
        public final VideoTranscodeData createFromParcel(final Parcel source) {
            return new VideoTranscodeData(source);
        }

        @Override
        public final VideoTranscodeData[] newArray(final int length) {
            return new VideoTranscodeData[length];
        }
    };

    private VideoTranscodeData(final Parcel in) {
        this.source = in.readString();
        this.status = (JobState) in.readSerializable();
        this.outputPath = in.readString();
        this.outputUrl = in.readString();
        this.message = in.readString();
        this.warning = in.readString();
    }
}
