/*
 * Orders conversation items by category priority ascending, so NOT_FILTERED sorts before CONTACT
 * and CONTACT before GROUP, then newest activity first, and breaks remaining ties by topic
 * ignoring case.
 */
package unnamed;

import java.util.Comparator;

public final class ConversationItemComparator implements Comparator<ConversationItem> {
    // sorts by category priority, then in descending order of activity, and by name
    public int compare(ConversationItem lhs, ConversationItem rhs) {
        int aPriority = lhs.category.getPriority();
        int bPriority = rhs.category.getPriority();
        if (aPriority < bPriority) {
            return -1;
        } else if (aPriority > bPriority) {
            return 1;
        }
        // The signs are reversed so that newer items come first: lastActivity 200 against 100
        // returns -1, so the item active at 200 sorts before the one at 100.
        if (lhs.lastActivity < rhs.lastActivity) {
            return 1;
        } else if (lhs.lastActivity > rhs.lastActivity) {
            return -1;
        }
        return lhs.getTopic().compareToIgnoreCase(rhs.getTopic());
    }
}
