/*
 * Holds the data for one list entry copied from a Conversation: number takes the conversation's
 * avatar URL, displayName its display topic and lastMessage its topic. Items come from
 * fromConversation or fromConversations, or as an empty placeholder. updateFrom refreshes an
 * existing item in place and reports whether anything changed. Equality rests on conversationId
 * alone, and the whole item can be written to and read from a Parcel.
 */
package com.obnezo.app.quickswitch;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;

public class QSItem implements Parcelable {

    public String number;
    public String displayName;
    public String conversationId;
    /**
     * Set only by createPlaceholder or when read from a Parcel; updateFrom leaves it as is.
     */
    public boolean placeholder;
    public int unreadCount;
    public String lastMessage;
    public long lastActivityTime;

    private QSItem(String number, String displayName, String conversationId, int unreadCount,
                  String lastMessage, long lastActivityTime) {
        this.number = number;
        this.displayName = displayName;
        this.conversationId = conversationId;
        this.unreadCount = unreadCount;
        this.lastMessage = lastMessage;
        this.lastActivityTime = lastActivityTime;
    }

    @Override
    public boolean equals(Object object) {
        // Two items match when their conversationId strings are equal, both null included, so any
        // two placeholders are equal; all other fields are ignored.
        return object != null && object instanceof QSItem ?
                TextUtils.equals(((QSItem) object).conversationId, conversationId) :
                super.equals(object);
    }

    public static QSItem createPlaceholder() {
        // A placeholder has null strings, zero counts and no activity time.
        QSItem i = new QSItem(null, null, null, 0, null, 0);
        i.placeholder = true;
        return i;
    }

    /**
     * Copies each field from the conversation and returns true if any of them differed. Example:
     * if only nrUnread goes from 2 to 3, the item takes 3 and the method returns true.
     */
    public final boolean updateFrom(@NonNull Conversation conversation) {
        boolean needUpdate = !TextUtils.equals(conversationId, conversation.conversationId);
        conversationId = conversation.conversationId;

        needUpdate |= !TextUtils.equals(number, conversation.avatarUrl);
        number = conversation.avatarUrl;

        String displayName = conversation.getDisplayTopic();
        needUpdate |= !TextUtils.equals(this.displayName, displayName);
        this.displayName = displayName;

        needUpdate |= unreadCount != conversation.nrUnread;
        unreadCount = conversation.nrUnread;

        String topic = conversation.getTopic();
        needUpdate |= !TextUtils.equals(lastMessage, topic);
        lastMessage = topic;

        long activityTime = conversation.getLastActivityTime();
        needUpdate |= lastActivityTime != activityTime;
        lastActivityTime = activityTime;

        return needUpdate;
    }

    @Override
    public String toString() {
        return "QSITEM[" + conversationId + "," + lastMessage + "]";
    }

    /**
     * placeholder keeps its default false.
     */
    public static QSItem fromConversation(Conversation conversation) {
        return new QSItem(
                conversation.avatarUrl,
                conversation.getDisplayTopic(),
                conversation.conversationId,
                conversation.nrUnread,
                conversation.getTopic(),
                conversation.getLastActivityTime()
        );
    }

    /**
     * One item per conversation, in the same order; a null list throws NullPointerException from
     * the loop.
     */
    public static List<QSItem> fromConversations(List<Conversation> conversations) {
        List<QSItem> items = new ArrayList<>();

        for (Conversation conversation : conversations) {
            items.add(fromConversation(conversation));
        }

        return items;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly, since a Parcel
        // carries no field names; placeholder is stored as one byte, 1 or 0.
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(conversationId);
        dest.writeByte(placeholder ? (byte) 1 : (byte) 0);
        dest.writeInt(unreadCount);
        dest.writeString(lastMessage);
        dest.writeLong(lastActivityTime);
    }

    private QSItem(Parcel in) {
        number = in.readString();
        displayName = in.readString();
        conversationId = in.readString();
        // Any non-zero byte reads as true.
        placeholder = in.readByte() != 0;
        unreadCount = in.readInt();
        lastMessage = in.readString();
        lastActivityTime = in.readLong();
    }

    public static final Parcelable.Creator<QSItem> CREATOR = new Parcelable.Creator<QSItem>() {
        @Override
        public QSItem createFromParcel(Parcel source) {
            return new QSItem(source);
        }

        @Override
        public QSItem[] newArray(int size) {
            return new QSItem[size];
        }
    };

    //endregion
}
