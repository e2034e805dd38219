/*
 * Routes messaging events into the controller, updating rows, read markers, header and typing
 * display for the conversation on screen. Every handler returns early unless the controller is
 * active, and most also drop events whose conversation id differs from the loaded one. List
 * changes go through the controller's adapter and end with notifyDataSetChanged or a single-row
 * refresh.
 */
package unnamed;

import com.obnezo.app.App;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.List;

final class ConversationEventListener
        extends ConversationListener
{
    @Override
    public final void onConversationDeleted(String conversationId)
    {
        if(conversation.isActive() && conversationId.equals(conversation.conversation.conversationId))
        {
            conversation.callbacks.refresh();
        }
    }

    /**
     * oldId is the earlier id of the message. If the new id is already listed, the old row is a
     * duplicate and is removed. Otherwise the old row takes the new message and is re-sorted.
     */
    @Override
    public final void onMessageUpdated(String oldId, ChatMessage message)
    {
        if(!conversation.isActive() || !conversation.conversationId.equals(conversation.conversation.conversationId))
            return;
        MessageItem newItem = conversation.findItem(message.id);
        MessageItem oldItem = conversation.findItem(oldId);
        if(newItem != null)
        {
            if(oldItem != null)
            {
                conversation.adapter.remove(oldItem);
                conversation.adapter.notifyDataSetChanged();
            }
        } else
        if(oldItem != null)
        {
            oldItem.setMessage(message);
            // Sorting first is needed because the updated message may carry a new time and
            // insertSorted's binary search needs sorted rows.
            conversation.adapter.sort(conversation.messageComparator);
            conversation.insertSorted(oldItem);
            conversation.refreshItem(oldItem);
            conversation.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onMessageStatusChanged(String conversationId, String messageId, MessageStatus messagestatus)
    {
        if(!conversation.isActive() || !conversation.conversation.conversationId.equals(conversationId))
            return;
        MessageItem item = conversation.findItem(messageId);
        if(item != null)
        {
            // A status change only rebinds the visible row; no sort or notify happens.
            item.message.status = messagestatus;
            conversation.refreshItem(item);
        }
    }

    @Override
    public final void onMessagesDeleted(List<String> messageIds) {

        if(!conversation.isActive()) {
            return;
        }
        // Removals are batched; afterwards markers are recomputed over the whole list and read
        // markers are forcibly re-placed, since a removed row may have carried one.
        conversation.adapter.setNotifyOnChange(false);
        for(String clientId : messageIds)
        {
            MessageItem m = conversation.findItem(clientId);
            if(m != null)
            {
                conversation.adapter.remove(m);
            }
        }
        conversation.updateTimeGaps(conversation.items, 0, conversation.items.size());
        conversation.updateContacts(conversation.conversation, true);
        conversation.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onConversationUpdated(Conversation updatedConversation)
    {
        if(conversation.isActive() && updatedConversation.conversationId.equals(conversation.conversation.conversationId))
        {
            // The new object replaces the old one, so later handlers compare ids against it.
            conversation.conversation = updatedConversation;
            conversation.header.bind(conversation.getTitle(), conversation.conversation.getDisplayTopic(), conversation.conversation);
            conversation.updateContacts(conversation.conversation, false);
        }
    }

    @Override
    public final void onResponse(AppResponse appresponse) {

        if(!conversation.isActive())
            return;
        // A retryable error for which App.restartIfNeeded returns true leaves the request pending,
        // and restartIfNeeded runs only for retryable errors; any other response carrying the
        // pending id clears it.
        if((!appresponse.isRetryableError() || !App.restartIfNeeded()) && appresponse.hasCode(conversation.pendingRequestId))
        {
            conversation.pendingRequestId = 0;
            // Only a successful reply with the oldest message cached ends paging by setting atTop.
            if(appresponse.isOk() && conversation.conversation.oldestCached)
            {
                conversation.atTop = true;
                conversation.setProgressVisible(false);
            }
        }
    }

    @Override
    public final void onReadReceipt(String conversationId, String contactId, long readUpTo)
    {
        if(conversation.isActive() && conversation.conversation.conversationId.equals(conversationId)) {
            // The read time is stored on the conversation even for contacts without a marker
            // state; a known marker only moves forward in time.
            conversation.conversation.setReadTime(contactId, readUpTo);
            ContactWithTime contactwithtime = conversation.contactStates.get(contactId);
            if(contactwithtime != null && contactwithtime.timestamp < readUpTo)
            {
                contactwithtime.timestamp = readUpTo;
                conversation.updateContactView(contactwithtime);
            }
        }
    }

    @Override
    public final void onTyping(String conversationId, List<TypingUser> typingusers)
    {
        if(conversation.isActive() && conversation.conversation.conversationId.equals(conversationId))
        {
            conversation.callbacks.onParticipantsChanged(conversation.conversation, typingusers);
        }
    }

    @Override
    public final void onMessagesReceived(String conversationId, List<ChatMessage> chatmessage)
    {
        if(conversation.isActive() && conversationId.equals(conversation.conversation.conversationId))
        {
            ConversationService.closeConversation(conversationId);
            // Passes null as the typing list before appending the received messages.
            conversation.callbacks.onParticipantsChanged(conversation.conversation, null);
            conversation.appendMessages(chatmessage);
        }
    }


    private ConversationController conversation;

    ConversationEventListener(ConversationController conversationcontroller)
    {
        conversation = conversationcontroller;
    }
}
