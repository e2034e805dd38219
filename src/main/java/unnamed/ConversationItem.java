package unnamed;

import android.text.TextUtils;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.text.Collator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** Represents a Conversation or a Contact, with the ids of its matching members */
public final class ConversationItem {
    // category used for sorting
    public ConversationCategory category;
    // the Conversation associated to this item
    public Conversation conversation;
    // the Contact this item refers to, if any
    public Contact contact;
    // if set, the ids of the matching members
    public Set<String> memberIds;
    // time of the latest activity
    public long lastActivity;
    
    /**
     * Built once. An empty result is not cached and is recomputed on every call.
     */
    private String cachedMatchingNames;

    public ConversationItem(ConversationCategory category, Conversation conversation,
                        Contact contact, Set<String> memberIds, long lastActivity) {
        this.category = category;
        this.conversation = conversation;
        this.contact = contact;
        this.memberIds = memberIds;
        this.lastActivity = lastActivity;
    }

    /** Returns names separated by comma (or not separated if just one is returned) */
    public String getMatchingMemberNames() {
        if (!TextUtils.isEmpty(cachedMatchingNames)) {
            return cachedMatchingNames;
        }
        StringBuilder s = new StringBuilder();
        if (memberIds != null) {
            // Sorted by the default-locale Collator, and equal names collapse because this is a
            // set. For example, ids for Bob and Ann give "Ann, Bob". One name gives no comma, and
            // null memberIds gives "".
            TreeSet<String> names = new TreeSet<String>(Collator.getInstance());
            for (String userId : memberIds) {
                // Requires a conversation and a contact for every id in memberIds.
                names.add(conversation.findContact(userId).getFullName());
            }
            final Iterator<String> it = names.iterator();
            while (it.hasNext()) {
                s.append(it.next());
                if (it.hasNext()) {
                    s.append(", ");
                }
            }
        }
        cachedMatchingNames = s.toString();
        return cachedMatchingNames;
    }

    /**
     * Returns the conversation topic or the Contact full name
     * @return the topic, or an empty string if there is none
     */
    public String getTopic() {
        String value = null;
        if (conversation != null) {
            value = conversation.getTopic();
        } else if (contact != null) {
            value = contact.getFullName();
        }
        // Never returns null, so callers can compare topics directly.
        return (value != null ? value : "");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("ConversationsItem[");
        s.append("category=").append(category);
        s.append(", hasConv=").append(conversation != null);
        s.append(", topic=").append(getTopic());
        s.append(", matchingMemberNames=").append(getMatchingMemberNames());
        s.append("]");
        return s.toString();
    }
}
