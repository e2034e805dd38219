package unnamed;

/**
 * A party registered with {@link MessagingManager#addListener} for the manager's own events. The
 * manager keeps the registered set while it watches the two initial sync stages
 * ("conversationsinit", then "msgdeliveriesinit") in its preferences; it calls nothing on them.
 * Responses to requests go to the service listeners instead (ConversationListener, UserListener).
 */
public interface AppEventListener {
}
