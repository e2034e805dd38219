package unnamed;

/**
 * A member who is typing in a conversation, with the local time of the last typing event. The
 * typing handler refreshes the timestamp and drops entries older than 5 s.
 */
public final class TypingUser {
    public String userId;
    public long timestamp;

    public TypingUser(String userId, long timestamp) {
        this.userId = userId;
        this.timestamp = timestamp;
    }

    @Override
    public final String toString() {
        return "TypingUser[userId=" + userId + ", timestamp=" + timestamp + "]";
    }
}
