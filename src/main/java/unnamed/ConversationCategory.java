package unnamed;

/** Category used to sort the data set */
public enum ConversationCategory {
    /**
     * Lower priority sorts first, so NOT_FILTERED rows come before CONTACT, then GROUP.
     */
    NOT_FILTERED(0),
    CONTACT(1),
    GROUP(2);

    /** Objects with lower priority are shown before, with higher priority are shown after */
    private final int priority;

    private ConversationCategory(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
