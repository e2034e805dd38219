package unnamed;

/**
 * Told by ConversationsFilter when it has published a new filtered list of conversations.
 */
public interface ConversationListController {
    void onDataChanged();
}
