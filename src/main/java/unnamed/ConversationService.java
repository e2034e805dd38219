package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.app.ConversationResultReceiver;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Service class for providing conversation related functionality.
 */
public final class ConversationService
{
    /**
     * Guarded by this object's lock; every read and write happens inside a synchronized method or
     * a helper called from one.
     */
    private HashSet<ConversationListener> listeners;
    private ResultListener eventListener;

    private MessagingManager appManager;

    /**
     * Constructs the class
     *
     * @param manager reference to manager instance
     */
    ConversationService(final MessagingManager manager)
    {
        appManager = manager;
        listeners = new HashSet<>();
        new Handler(Looper.getMainLooper());
        eventListener = new ResultListener()
        {
            public final void onResult(int eventId, HashMap<String, Object> eventData)
            {
                onEvent(eventId, eventData);
            }
        };
        // Registered at construction, so appManager.context must be set before this service is
        // built.
        MainActivity.getInstance(appManager.context).addListener(eventListener);
    }

    /**
     * Adds the method callback listener
     *
     * @param listener to add
     */
    public final synchronized void addListener(ConversationListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a method callback subscription for the listener
     *
     * @param listener to remove
     */
    public final synchronized void removeListener(ConversationListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns the device local conversation list.
     *
     * @param archive set true to get the archived conversations
     * @return list of conversations
     */
    public static List<Conversation> getConversations(boolean archive)
    {
        // The static methods take the context from the MessagingManager singleton, so they work
        // without a service instance. They throw IllegalStateException until that singleton has a
        // context.
        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");
        return MainActivity.getInstance(c).getAllConversations(archive);
    }

    /**
     * Creates a new conversation with given contacts.
     *
     * @param participants at least one contact for private conversation or two and more for group conversation
     * @param topic        conversation topic, required with a group conversation
     * @return response id
     */
    public final int createConversation(ArrayList<Contact> participants, String topic)
    {
        // A null list counts as size 0 and is rejected. One contact with a null topic is accepted;
        // two or more contacts need a non-empty topic.
        int size = 0;
        if (participants != null)
            size = participants.size();
        if (size == 0)
            throw new IllegalArgumentException("At least one contact must be provided");
        if (size >= 2 && TextUtils.isEmpty(topic))
            throw new IllegalArgumentException("Topic cannot be empty with a group conversation");

        AppRequest r = new AppRequest(770);
        // With a single participant the topic may be null and is put into the extras as it is.
        r.extras.putString("convtopic", topic);
        r.extras.putParcelableArrayList("contactlist", participants);
        return sendRequest(r, true);
    }

    /**
     * Requests deletion of the conversation.
     *
     * @param conversationId to delete
     * @return response id
     */
    public final int deleteConversation(String conversationId)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("conversationId may not be null or empty");
        AppRequest r = new AppRequest(771);
        r.extras.putString("conversationid", conversationId);
        return sendRequest(r, true);
    }

    /**
     * Checks if conversation is active.
     *
     * @param conversationId to check
     * @return true if the conversation is active
     */
    public static boolean isConversationActive(String conversationId)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("conversationId may not be null or empty");

        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        return MainActivity.getInstance(c).hasConversation(conversationId);
    }

    /**
     * Closes the conversation.
     *
     * @param conversationId to close
     */
    public static void closeConversation(String conversationId)
    {
        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        MainActivity.getInstance(c).clearTypingUsers(conversationId);
    }

    /**
     * Archives a conversation.
     *
     * @param conversationId the conversation to archive
     * @return response id
     */
    public final int archiveConversation(String conversationId)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("conversationId may not be null or empty");
        AppRequest r = new AppRequest(772);
        r.extras.putString("conversationid", conversationId);
        return sendRequest(r, true);
    }

    /**
     * Returns conversation meta data
     *
     * @param conversationId id of the conversation to find
     * @param fromServer     set true to retrieve the meta data from server
     * @return conversation data
     */
    public static Conversation getConversation(String conversationId,
            boolean fromServer)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("conversationId may not be null or empty");

        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        return MainActivity.getInstance(c).getConversation(conversationId, fromServer);
    }

    /**
     * Mutes the conversation notification
     *
     * @param conversationId mute the conversation
     * @param mute           set true to set mute, false to unmute
     * @return response id
     */
    public final int setConversationMuted(String conversationId, boolean mute)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("Conversation id cannot be null or empty");

        AppRequest r = new AppRequest(774);
        r.extras.putString("conversationid", conversationId);
        r.extras.putBoolean("convnmute", mute);
        return sendRequest(r, true);
    }

    /**
     * Sends a message to contacts in a conversation
     *
     * @param conversationId recipients
     * @param text           to send
     * @param sound          message sound
     * @return the request id
     */
    public final int sendMessage(String conversationId, String text, String sound)
    {
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");

        // text and sound are not checked; null values go into the extras unchanged.
        AppRequest r = new AppRequest(1024);
        r.extras.putString("conversationid", conversationId);
        r.extras.putString("msgbody", text);
        r.extras.putString("msgsound", sound);
        return sendRequest(r, true);
    }

    /**
     * Requests removal of the message with the id.
     *
     * @param messageId reference to message
     * @return response id
     */
    public final int deleteMessage(String messageId)
    {
        if (TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException("Message id cannot be null or empty.");

        AppRequest r = new AppRequest(779);
        r.extras.putString("msgid", messageId);

        return sendRequest(r, true);
    }

    /**
     * Sends each attachment to the conversation
     *
     * @param conversationId target conversation
     * @param attachments    attachments to send
     * @return request ids
     */
    public final List<Integer> sendAttachments(String conversationId,
            List<MessageAttachment> attachments)
    {
        // attachments must not be null. One request is sent per attachment and the ids are
        // returned in the same order. An invalid attachment throws only after the earlier ones
        // were already sent.
        List<Integer> ret = new ArrayList<>();
        for (int n = 0; n < attachments.size(); ++n)
        {
            MessageAttachment at = attachments.get(n);
            // The stored url string is parsed into a Uri here and turned back into a string when
            // the request is built.
            int id = sendAttachmentRequest(conversationId, at.contentType.getFirstKey(), Uri
                            .parse(at.url), null,
                    at.preprocessorState);
            ret.add(id);
        }
        return ret;
    }

    /**
     * Sends one file with ProcessingResult.NONE as the preprocessor state; the argument checks are
     * in sendAttachmentRequest.
     */
    public final int sendAttachment(String conversationId, String mimeType,
            Uri fileUri)
    {
        return sendAttachmentRequest(conversationId, mimeType, fileUri, null,
                ProcessingResult.NONE);
    }

    /**
     * The checks run in the order uri, conversation id, mime type, so the first failing one
     * decides the exception message.
     */
    private int sendAttachmentRequest(String conversationId, String mimeType,
            Uri fileUri, String mode, ProcessingResult preprocessorState)
    {
        if (fileUri == null)
            throw new IllegalArgumentException("Uri cannot be null.");
        if (TextUtils.isEmpty(conversationId))
            throw new IllegalArgumentException(
                    "Conversation id cannot be null or empty.");
        if (TextUtils.isEmpty(mimeType))
            throw new IllegalArgumentException(
                    "Mimetype cannot be null or empty.");

        AppRequest r = new AppRequest(1025);
        // Every attachment is sent as PayloadType.DATA; the actual file type travels only in
        // "mimetype", and "msgsound" is always null.
        r.extras.putSerializable("atttype", PayloadType.DATA);
        r.extras.putString("conversationid", conversationId);
        r.extras.putString("mimetype", mimeType);
        r.extras.putString("atturl", fileUri.toString());
        r.extras.putString("msgsound", null);
        r.extras.putSerializable("preprocessor", preprocessorState);
        return sendRequest(r, true);
    }

    /**
     * Get a list of messages in a conversation.
     *
     * @param conversationId to get
     * @return list of messages
     */
    public static List<ChatMessage> getMessages(
            String conversationId, String fromDate, long timestamp, int count, List<MessageKind> kinds)
    {
        if (conversationId == null || conversationId.length() == 0)
            throw new IllegalArgumentException(
                    "Conversation id cannot be null or empty.");

        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        return MainActivity.getInstance(c).getMessagesPage(conversationId, fromDate, timestamp, count, kinds);
    }

    /**
     * Returns true of there is a request having the requestId pending
     *
     * @param requestId to check
     * @return true if pending request exists with the requestId
     */
    public final boolean isRequestPending(int requestId)
    {
        return appManager.hasPendingRequest(requestId);
    }

    /**
     * Without getResult no replyTo is set, so the response never reaches this service's listeners;
     * every caller in this class passes true.
     */
    public final int sendRequest(AppRequest r, boolean getResult)
    {
        if (getResult)
        {
            r.replyTo = new ConversationResultReceiver(this);
        }
        return appManager.sendRequest(r);
    }

    /**
     * Response callback method
     * See responseId parameters returned in the API requests.
     *
     * @param responseId response identifier
     * @param result     response data
     */
    public final synchronized void onResponse(int responseId, Bundle result)
    {
        // A response whose id the manager no longer tracks is dropped without notifying any
        // listener.
        if (appManager.removeRequest(responseId) == null)
            return;
        AppResponse response = result.getParcelable("int_appresponse");
        for (ConversationListener listener : listeners)
            listener.onResponse(response);
    }

    /**
     * Event callback.
     *
     * @param eventId   defines the event
     * @param eventData depending on the event
     */
    final synchronized void onEvent(int eventId, HashMap<String, Object> eventData)
    {
        Conversation conv;
        ChatMessage message;
        List<ChatMessage> messages;
        // Event ids not listed here are ignored.
        switch (eventId)
        {
            case 1:
                conv = (Conversation) eventData.get("conversation");
                for (ConversationListener listener : listeners)
                    listener.onConversationUpdated(conv);
                break;
            case 2:
                String conversationId = (String) eventData
                        .get("conversationid");
                for (ConversationListener listener : listeners)
                    listener.onConversationDeleted(conversationId);
                break;
            case 6:
            {
                // Event 6 carries one message, and the conversation id is read from the message
                // itself, so a missing message throws NullPointerException. Event 5 instead takes
                // the id from the event data.
                messages = new ArrayList<>(1);
                message = (ChatMessage) eventData.get("message");
                messages.add(message);
                for (ConversationListener listener : listeners)
                    listener.onMessagesReceived(message.conversationId, messages);
                break;
            }
            case 5:
            {
                String cid = (String) eventData.get("conversationid");
                messages = (List<ChatMessage>) eventData
                        .get("messages");
                for (ConversationListener listener : listeners)
                    listener.onMessagesReceived(cid, messages);
                break;
            }
            case 7:
            {
                String tmpMessageId = (String) eventData.get("tmpmessageid");
                ChatMessage m = (ChatMessage) eventData
                        .get("newmessage");
                for (ConversationListener listener : listeners)
                    listener.onMessageUpdated(tmpMessageId, m);
                break;
            }
            case 9:
                List<String> messageIds = (List<String>) eventData
                        .get("messageids");
                for (ConversationListener listener : listeners)
                    listener.onMessagesDeleted(messageIds);
                break;
            case 10:
                String messageId = (String) eventData.get("messageid");
                // A single deleted id is wrapped in a one-element list, so listeners handle it
                // through onMessagesDeleted just like event 9.
                List<String> ids = new ArrayList<>(1);
                ids.add(messageId);
                for (ConversationListener listener : listeners)
                    listener.onMessagesDeleted(ids);
                break;
            case 15:
                eventData.get("conversations");
                for (ConversationListener listener : listeners)
                {
                }
                break;
            case 16:
                String cid = (String) eventData.get("conversationid");
                List<TypingUser> list = (List<TypingUser>) eventData.get("typingdata");
                for (ConversationListener listener : listeners)
                    listener.onTyping(cid, list);
                break;
            case 8:
                MessageStatus status = (MessageStatus) eventData.get("status");
                String msgId = (String) eventData.get("messageid");
                String convId = (String) eventData.get("conversationid");
                for (ConversationListener listener : listeners)
                    listener.onMessageStatusChanged(convId, msgId, status);
                break;
            case 14:
                onReadReceipt(eventData);
                break;
        }
    }

    /**
     * Called only from onEvent, so it runs holding this object's lock even though it is not
     * synchronized itself.
     */
    private void onReadReceipt(HashMap<String, Object> map)
    {
        String conv = (String) map.get("conversationid");
        String userId = (String) map.get("userid");
        // "readupto" is unboxed to long, so an event without that entry throws
        // NullPointerException before any listener is called.
        long last = (Long) map.get("readupto");
        for (ConversationListener listener : listeners)
            listener.onReadReceipt(conv, userId, last);
    }
}
