/*
 * Connects the notification checkbox to the conversation's muted flag through the conversation
 * service: unchecking mutes and checking unmutes. The load task detaches this listener while it
 * sets the initial state, so only user changes reach it.
 */
package unnamed;

import android.widget.CompoundButton;

final class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
    private ConvSettingsFragment fragment;

    NotificationCheckListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Ignored until a conversation has been loaded.
        if (fragment.conversation != null) {
            ConversationService conversationManager = MessagingManager.getMessageDeliveryHandler();
            if (!checked) {
                conversationManager.setConversationMuted(fragment.conversation.conversationId, true);
            } else {
                conversationManager.setConversationMuted(fragment.conversation.conversationId, false);
            }
        }
    }
}
