package com.obnezo.app.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a conversation's message list was when it was left, so it can be shown at the same place
 * again: the message at the top of the list and its pixel offset, how many messages were loaded,
 * the list height and the expanded (focus) message. Parcelable so ChatActivity can keep it in its
 * saved state.
 */
public class ChatListState implements Parcelable {

    public String conversationId;
    /** Id of the first visible message, or null when the list showed its last row */
    public String anchorMessageId;
    /** Top of the anchor row in pixels */
    public int anchorOffset;
    /** Number of messages the list held */
    public int count;
    /** Height of the list in pixels */
    public int height;
    /** Id of the expanded message, or null */
    public String focusMessageId;

    public ChatListState(String conversationId, String anchorMessageId, int anchorOffset, int count, int height, String focusMessageId) {
        this.conversationId = conversationId;
        this.anchorMessageId = anchorMessageId;
        this.anchorOffset = anchorOffset;
        this.count = count;
        this.height = height;
        this.focusMessageId = focusMessageId;
    }

    private ChatListState(Parcel in) {
        conversationId = in.readString();
        anchorMessageId = in.readString();
        anchorOffset = in.readInt();
        count = in.readInt();
        height = in.readInt();
        focusMessageId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationId);
        dest.writeString(anchorMessageId);
        dest.writeInt(anchorOffset);
        dest.writeInt(count);
        dest.writeInt(height);
        dest.writeString(focusMessageId);
    }

    public static final Parcelable.Creator<ChatListState> CREATOR = new Parcelable.Creator<ChatListState>() {
        @Override
        public ChatListState createFromParcel(Parcel source) {
            return new ChatListState(source);
        }

        @Override
        public ChatListState[] newArray(int size) {
            return new ChatListState[size];
        }
    };
}
