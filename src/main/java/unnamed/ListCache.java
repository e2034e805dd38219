/*
 * Keeps lists of TypingUser per id behind synchronized methods and copies each TypingUser on every
 * read and write. Callers therefore never hold the lists or objects stored in the cache.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ListCache {
    private HashMap<String, List<TypingUser>> cache = new HashMap<>();

    ListCache() {
    }

    final synchronized List<TypingUser> getList(String id) {
        List<TypingUser> newCopy;
        newCopy = new ArrayList();
        if (this.cache.containsKey(id)) {
            copyInto(this.cache.get(id), newCopy);
        }
        return newCopy;
    }

    /**
     * Replaces the stored list for id in place. A null or empty list clears an existing entry but
     * keeps its key, and adds no key when none existed; the result is always true.
     */
    final synchronized boolean putList(String id, List<TypingUser> users) {
        List<TypingUser> oneCache = null;
        if (this.cache.containsKey(id)) {
            oneCache = this.cache.get(id);
            oneCache.clear();
        }
        if (users != null && users.size() > 0) {
            if (oneCache == null) {
                oneCache = new ArrayList();
                this.cache.put(id, oneCache);
            }
            copyInto(users, oneCache);
        }
        return true;
    }

    /**
     * Deep copy of all entries, including ids whose lists were cleared to empty.
     */
    final synchronized HashMap<String, List<TypingUser>> snapshot() {
        HashMap<String, List<TypingUser>> newCopy;
        newCopy = new HashMap<>();
        for (Map.Entry<String, List<TypingUser>> pair : this.cache.entrySet()) {
            newCopy.put(pair.getKey(), copyInto(pair.getValue(), new ArrayList()));
        }
        return newCopy;
    }

    /**
     * Clears dest first, then fills it with new TypingUser copies, and returns dest.
     */
    private static List<TypingUser> copyInto(List<TypingUser> source, List<TypingUser> dest) {
        dest.clear();
        for (TypingUser oneUser : source) {
            dest.add(new TypingUser(oneUser.userId, oneUser.timestamp));
        }
        return dest;
    }
}
