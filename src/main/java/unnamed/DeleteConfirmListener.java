/*
 * Handles the yes button of the leave or delete dialog. A group conversation is archived and any
 * other conversation is deleted; the returned request id is stored so ConversationRequestListener
 * can match the response.
 */
package unnamed;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private ConvSettingsFragment fragment;

    DeleteConfirmListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sends nothing while an earlier request is still pending, that is, while the id is not 0.
        if ((fragment.conversation != null) && (fragment.pendingRequestId == 0)) {
            ConversationService conversationManager = MessagingManager.getMessageDeliveryHandler();
            if (fragment.conversation.group) {
                // archive conversation
                fragment.pendingRequestId = conversationManager.archiveConversation(fragment.conversation.conversationId);
            } else {
                // delete conversation
                fragment.pendingRequestId = conversationManager.deleteConversation(fragment.conversation.conversationId);
            }
        }
    }
}
