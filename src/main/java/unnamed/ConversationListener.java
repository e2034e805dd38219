package unnamed;

import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.List;

/**
 * Class for getting event and response callbacks from {@link ConversationService}.
 */
public class ConversationListener
{
    /**
     * A response received
     *
     * @param result the response
     */
    public void onResponse(AppResponse result)
    {
    }

    /**
     * Conversation meta data changed.
     *
     * @param conversation updated conversation
     */
    public void onConversationUpdated(Conversation conversation)
    {
    }

    /**
     * Received information that the conversation has been deleted
     *
     * @param conversationId deleted conversation
     */
    public void onConversationDeleted(String conversationId)
    {
    }

    /**
     * Messages received from the conversation.
     *
     * @param conversationId of received message
     * @param messages       received or the result of conversations query
     */
    public void onMessagesReceived(String conversationId, List<ChatMessage> messages)
    {
    }

    /**
     * Messages were deleted or cleared.
     *
     * @param messageIds of the removed messages
     */
    public void onMessagesDeleted(List<String> messageIds)
    {
    }

    /**
     * Message has been updated
     *
     * @param tmpMessageId id of the temporary message
     * @param newMessage   to replace existing one
     */
    public void onMessageUpdated(String tmpMessageId, ChatMessage newMessage)
    {
    }

    /**
     * A message changed its status
     *
     * @param conversationId conversation of the message
     * @param messageId      id of the message
     * @param status         new status
     */
    public void onMessageStatusChanged(String conversationId, String messageId, MessageStatus status)
    {
    }

    /**
     * Read receipt received from contact
     *
     * @param conversationId conversation with read receipt
     * @param contactId     who has read the message(s)
     * @param lastId      the latest read message id
     */
    public void onReadReceipt(String conversationId, String contactId, long lastId)
    {
    }

    /**
     * Typing information received.
     *
     * @param conversationId where the contact(s) are typing
     * @param contacts      that are typing
     */
    public void onTyping(String conversationId, List<TypingUser> contacts)
    {
    }
}
