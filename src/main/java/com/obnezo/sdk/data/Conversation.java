package com.obnezo.sdk.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ClientUtils;
import unnamed.SyncState;

/**
 * A conversation object with topic and basic info, as well
 * as some fields related to client state.
 */
public final class Conversation {

    /**
     * equals and hashCode read only this ID, so it has to be non-null and fixed before the
     * instance goes into a hash-based collection.
     */
    public String conversationId;
    /**
     * This list may hold contacts of users missing from memberIds, because upsertContact adds
     * without checking membership.
     */
    public List<Contact> contacts = new ArrayList<>();
    /**
     * This is a plain list, so addMember can store the same ID twice, and toString will then print
     * it twice.
     */
    public List<String> memberIds = new ArrayList<>();

    /**
     * Conversation topic
     */
    public String topic;

    /**
     * Identifier of the conversation owner
     */
    public String ownerId;

    /**
     * Conversation creation time
     */
    public long createdOn;

    /**
     * Conversation's latest change
     */
    public long modifiedOn;

    /**
     * Url of the image associated with the conversation
     */
    public String avatarUrl;

    /**
     * The last conversation message, or null
     */
    public ChatMessage lastMessage;

    /**
     * (client) True iff the conversation has been marked as favorite
     */
    public boolean favorite;

    /**
     * Synced value of 'favorite' flag
     */
    public SyncState isFavoriteState;

    /**
     * True iff this is a group conversation
     */
    public boolean group;

    /**
     * Muted conversation flag
     */
    public boolean muted;

    /**
     * Synced value of 'muted' flag
     */
    public SyncState mutedState;

    /**
     * (client) Last known number of unread messages
     */
    public int nrUnread;

    /**
     * Synced value of 'nrUnread' field
     */
    public SyncState nrUnreadState;

    /**
     * (client) Name of notification sound configured for a conversation.
     */
    public String sound;

    /**
     * (client) Map of last read times for each conversation member
     */
    public HashMap<String, Long> readTimes = new HashMap<>();

    /**
     * (client) Indicates that this conversation instance contains the oldest
     * available message
     */
    public boolean oldestCached;

    /**
     * (client) Synchronization marker, -1 when not set.
     */
    public long syncMarker;

    // --- cached simple results ---
    private String cachedDisplayTopic;
    /**
     * Both caches are filled on the first call and never cleared, so a topic assigned after the
     * first getTopic or getDisplayTopic call is not picked up.
     */
    private String cachedTopic;

    /**
     * A basic constructor
     */
    public Conversation(String conversationId, String topic, String ownerId, long createdOn, long modifiedOn, String avatarUrl, ChatMessage lastMessage, boolean isGroup, String sound) {
        this.conversationId = conversationId;
        this.topic = topic;
        this.ownerId = ownerId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.avatarUrl = avatarUrl;
        this.lastMessage = lastMessage;

        this.group = isGroup;
        this.sound = sound;

        // All three sync states start as UNKNOWN until a setter supplies a server state.
        this.mutedState = SyncState.UNKNOWN;
        this.isFavoriteState = SyncState.UNKNOWN;
        this.nrUnreadState = SyncState.UNKNOWN;

        // -1 means no sync marker has been set yet.
        this.syncMarker = -1;
    }

    /**
     * Replace the equal contact of this conversation with the given one,
     * or add it if not present.
     * The conversation is not persisted and changes have to be saved
     * explicitly.
     *
     * @param contact User's contact record
     */
    public final void upsertContact(Contact contact) {
        // Matching uses Contact.equals, so which contact counts as "equal" is decided there. A
        // matched entry is replaced in place, which keeps the list order.
        int index = contacts.indexOf(contact);
        if (index != -1) {
            contacts.set(index, contact);

        } else {
            contacts.add(contact);
        }
    }

    /**
     * Replace equal contacts of this conversation with the given ones,
     * and add those whose user ID is a conversation member.
     * The conversation is not persisted and changes have to be saved
     * explicitly.
     *
     * @param newContacts List of user contact records
     * @return True if any contact was replaced or added
     */
    public final boolean updateContacts(List<Contact> newContacts) {
        // A contact already present is replaced even if its user is no longer a member. A new
        // contact is added only when memberIds holds its userId. A null list throws.
        boolean touched = false;
        for (Contact contact : newContacts) {
            int index = contacts.indexOf(contact);
            if (index != -1) {
                contacts.set(index, contact);
                touched = true;

            } else if (memberIds.contains(contact.userId)) {
                contacts.add(contact);
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Add specified ID to the conversation's member collection.
     * The conversation is not persisted and changes have to be saved
     * explicitly.
     */
    public final void addMember(String userId) {
        memberIds.add(userId);
    }

    /**
     * Set last read timestamp for given user.
     */
    public final void setReadTime(String userId, long readTime) {
        readTimes.put(userId, new Long(readTime));
    }

    /**
     * Get user's read timestamp, returns 0 if not set.
     */
    public final long getReadTime(String userId) {
        // A null or empty ID returns 0 without touching the map, the same result as an unknown
        // user.
        if (TextUtils.isEmpty(userId)) {
            return 0;

        } else {
            Long readTime = readTimes.get(userId);
            return (readTime != null) ? readTime.longValue() : 0;
        }
    }

    /**
     * Replace or add each of the given contacts.
     * The conversation is not persisted and changes have to be saved
     * explicitly.
     */
    public final void upsertContacts(List<Contact> contacts) {
        // The parameter shadows the field. The loop walks the argument, and each upsertContact
        // call changes this.contacts.
        for (Contact contact : contacts) {
            upsertContact(contact);
        }
    }

    /**
     * Find first contact with specified user ID, or null if not found.
     *
     * @param userId Identifier of a contact entry
     * @return      Found contact or null
     */
    public final Contact findContact(String userId) {
        // Entries with a null userId are skipped, so a null argument never matches.
        for (Contact contact : contacts) {
            if (contact.userId != null) {
                if (contact.userId.equals(userId)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * Update the muted status of a conversation and set its corresponding
     * synchronization state.
     *
     * @param muted Conversation mute status
     * @param synced Server synchronization state
     */
    public final void setMuted(boolean muted, SyncState synced) {
        this.muted = muted;
        this.mutedState = synced;
    }

    /**
     * Update the favorite status of the conversation and
     * set its corresponding synchronization state.
     *
     * @param favorite Conversation favorite status.
     * @param synced Server synchronization state
     */
    public final void setFavorite(boolean favorite, SyncState synced) {
        this.favorite = favorite;
        this.isFavoriteState = synced;
    }

    /**
     * Update count of unread messages from a conversation and set
     * its corresponding synchronization state.
     *
     * @param nrUnread Number of unread messages
     * @param synced Server synchronization state
     */
    public final void setUnread(int nrUnread, SyncState synced) {
        this.nrUnread = nrUnread;
        this.nrUnreadState = synced;
    }

    /**
     * Reports existence of a contact with specified user ID
     *
     * @param userId Identifier of a contact
     * @return      True if a contact with this ID is present
     */
    public final boolean hasContact(String userId) {
        return contacts.stream()
            .anyMatch(c -> c.userId != null && c.userId.equals(userId));
    }

    /**
     * Check if present is an active member of the conversation having a given mobile number
     *
     * @param number Mobile number
     * @return      True if contact claiming specified mobile number is still member
     */
    public final boolean hasActiveMemberByNumber(String number) {
        // A contact counts only if its number matches and its userId is still in memberIds, so a
        // former member with that number gives false.
        if (!TextUtils.isEmpty(number)) {
            return contacts.stream()
                .anyMatch(c -> (number.equals(c.mobileNumber)) && memberIds.contains(c.userId));

        } else {
            return false;
        }
    }

    /**
     * Reports existence of a member with specified user ID
     *
     * @param userId Identifier of a conversation member
     * @return      True if user is member of a conversation
     */
    public final boolean isMember(String userId) {
        return memberIds.contains(userId);
    }

    /**
     * Returns the topic, cached on first access.
     *
     * @return      Conversation topic or empty string.
     */
    public final String getTopic() {

        // internal caching in case conversation object stays in memory
        if (cachedTopic == null) {

            // no topic so far, look for it
            if (!TextUtils.isEmpty(this.topic)) {
                // A null or empty topic leaves the cache null here, and the next line turns it
                // into "".
                this.cachedTopic = topic;
            }
            // Caching "" means an empty topic is never looked up again. For example, if topic is
            // null on the first call, "" is returned from then on.
            this.cachedTopic = (cachedTopic != null) ? cachedTopic : "";
        }
        return cachedTopic;
    }

    /**
     * Returns the initials of the topic, cached on first access.
     *
     * @return      Initials of conversation name or empty string.
     */
    public final String getDisplayTopic() {

        // internal caching in case conversation object stays in memory
        if (cachedDisplayTopic == null) {

            // no topic so far, look for it
            if (!TextUtils.isEmpty(this.topic)) {
                // Initials are computed only for a non-empty topic. Otherwise "" is cached on the
                // next line.
                this.cachedDisplayTopic = ClientUtils.initials(this.topic);
            }
            this.cachedDisplayTopic = (cachedDisplayTopic != null) ? cachedDisplayTopic : "";
        }
        return cachedDisplayTopic;
    }

    /**
     * Return true if the last message of the conversation matches the given ID.
     *
     * @param userId Identifier to compare with.
     * @return True if there is a last message and it matches the identifier.
     */
    public final boolean isLastMessageSentBy(String userId) {
        return lastMessage != null && lastMessage.id.equals(userId);
    }

    /**
     * Resolve most recent activity indication for a conversation
     *
     * @return      Timestamp of most recent activity for a conversation
     */
    public final long getLastActivityTime() {
        if (lastMessage != null) {
            // The later of the two times wins. For example, a message created at 1500 and a
            // modifiedOn of 1200 give 1500.
            return Math.max(lastMessage.createdOn, modifiedOn);

        } else {
            return modifiedOn;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Conversations with the same ID are equal even if every other field differs.
        if ((obj != null) && (obj instanceof Conversation)) {
            Conversation other = (Conversation) obj;
            return other.conversationId.equals(conversationId);

        } else {
            // For null or a non-Conversation object this is an identity check, which is always
            // false here.
            return super.equals(obj);
        }
    }

    @Override
    public final int hashCode() {
        return conversationId.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Conversation")
        .append("[id=").append(conversationId)
        .append(", topic=").append(topic)
        .append(", group=").append(group)
        .append(", favorite=").append(favorite)
        .append(", isFavoriteState=").append(isFavoriteState)
        .append(", avatarUrl=").append(avatarUrl)
        .append(", createdOn=").append(ClientUtils.formatIso8601(createdOn))
        .append(", modifiedOn=").append(ClientUtils.formatIso8601(modifiedOn))
        .append(", ownerId=").append(ownerId)
        .append(", oldestCached=").append(oldestCached)
        .append(", nrUnread=").append(nrUnread)
        .append(", nrUnreadState=").append(nrUnreadState)
        .append(", sound=").append(sound)
        .append(", muted=").append(muted)
        .append(", mutedState=").append(mutedState)
        .append(", members=");

        // Members are joined with ";" and no trailing separator, for example "a;b;c".
        boolean first = true;
        for (String member : memberIds) {
            if (!first) {
                sb.append(";");
            }
            first = false;
            sb.append(member);
        }
        return sb.append("]").toString();
    }
}
