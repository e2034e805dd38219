/*
 * Holds one video's text fields and moves them through a Parcel as nine strings. writeToParcel and
 * the private Parcel constructor must keep the same field order. YoutubeEntryCreator reaches that
 * constructor through the package-private one, which takes an unused byte argument.
 */
package com.obnezo.app.youtube;

import android.os.Parcel;
import android.os.Parcelable;

public class YoutubeEntry implements Parcelable {
    public String videoId;
    public String title;
    public String thumbnailUrl;
    public String duration;
    public String channelName;
    public static final Parcelable.Creator<YoutubeEntry> CREATOR = new YoutubeEntryCreator();
    private String url;
    private String description;
    private String publishedDate;
    private String viewCount;

    /**
     * Package-private route to the private Parcel constructor, used by YoutubeEntryCreator; the
     * byte only selects this overload.
     */
    YoutubeEntry(Parcel source, byte ignored) {
        this(source);
    }

    public YoutubeEntry(String videoId, String url, String description, String title, String publishedDate,
                        String thumbnailUrl, String duration, String viewCount, String channelName) {
        this.videoId = videoId;
        this.url = url;
        this.description = description;
        this.title = title;
        this.publishedDate = publishedDate;
        this.thumbnailUrl = thumbnailUrl;
        this.duration = duration;
        this.viewCount = viewCount;
        this.channelName = channelName;
    }

    /**
     * Returns the first non-empty value of title, description and url. For example, a null title
     * with description "Clip" gives "Clip", and all three null or empty gives null.
     */
    public final String getLabel() {
        if (title != null && title.length() != 0) {
            return title;
        }
        if (description != null && description.length() != 0) {
            return description;
        }
        if (url != null && url.length() != 0) {
            return url;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeString(publishedDate);
        dest.writeString(thumbnailUrl);
        dest.writeString(duration);
        dest.writeString(viewCount);
        dest.writeString(channelName);
    }

    private YoutubeEntry(Parcel source) {
        videoId = source.readString();
        url = source.readString();
        description = source.readString();
        title = source.readString();
        publishedDate = source.readString();
        thumbnailUrl = source.readString();
        duration = source.readString();
        viewCount = source.readString();
        channelName = source.readString();
    }
}
