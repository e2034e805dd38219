package com.obnezo.sdk.storage;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;

import java.util.HashMap;
import java.util.List;

import unnamed.DeliveryType;
import unnamed.ExternalData;
import unnamed.MessageKind;
import unnamed.MessageStatus;
import unnamed.ResultListener;
import unnamed.SyncState;
import unnamed.TypingUser;

/**
 * StorageHandler
 * Interface for local storage.
 */
public interface StorageHandler {

    /**
     * The listener is handed in by the caller; this contract does not say on which thread it is
     * called back.
     */
    void applySettings(ResultListener listener);
    void clearAll();
    /**
     * Returns an int, unlike the boolean results of most other updates here, so callers must not
     * treat it as success or failure.
     */
    int updateMessageStatus(String messageId, int status);
    Contact findContact(String contactId);
    ChatMessage findFirstMessage(String conversationId);
    ChatMessage findLatestMessage(String conversationId);
    /**
     * findMessage and getMessage share a signature. This contract does not tell them apart, so
     * check the implementation before swapping one for the other.
     */
    ChatMessage findMessage(String messageId);
    ChatMessage getMessage(String messageId);
    /**
     * The meaning of code is fixed by the implementation, not by this interface.
     */
    List<String> filterIds(int code, List<String> messageIds);
    Conversation getConversation(String conversationId, boolean includeDetails);
    long getConversationTimestamp(String conversationId);
    List<Conversation> getConversations(boolean hidden);
    Contact getContact(String contactId);
    List<String> getContactIds();
    List<Contact> getContacts(boolean hidden);
    String getDatabasePath();
    MessageDelivery getDelivery(String messageId);
    List<MessageDelivery> getDeliveries();

    /**
     * The meaning of id and flags is fixed by the implementation, not by this interface.
     */
    List<ChatMessage> getMessages(String conversationId, long id, int flags, List<MessageKind> messageTypes);
    /**
     * pageSize is a long while totalCount is an int; keep that in mind when passing computed
     * sizes.
     */
    List<ChatMessage> getMessagesPage(String pagingId, String conversationId, long pageSize, int totalCount, List<MessageKind> messageTypes);

    List<String> getMessageIds(long fromTimestamp, boolean outgoing);
    long getLastReadTime(String conversationId);
    List<String> getMessageIdsFor(String conversationId);
    List<ChatMessage> queryMessages(MessageStatus messageStatus, List<MessageKind> messageTypes);
    List<String> getUnreadIds(long fromTimestamp, boolean isOutgoing);
    List<ExternalData> getPendingItems();
    List<TypingUser> getParticipants(String conversationId);
    HashMap<String, List<TypingUser>> getParticipantMap();

    boolean markRead(String conversationId, String lastMessageId, long timestamp);
    /**
     * Returns a list rather than a boolean, so callers can see which messages were handled.
     */
    List<ChatMessage> appendMessages(String conversationId, List<ChatMessage> messages);
    boolean replaceDelivery(String messageId, boolean success, SyncState syncState, boolean notify);
    boolean updateDelivery(String messageId, int status, SyncState syncState, long timestamp);
    List<MessageDelivery> saveDeliveries(List<MessageDelivery> messageDeliveries);

    List<ExternalData> savePendingItems(List<ExternalData> pendingItems);

    boolean hasConversation(String conversationId);
    boolean hasMessage(String messageId);
    boolean hasContact(String contactId);
    boolean hasAllIds(List<String> messageIds);
    List<Contact> updateContacts(List<Contact> contacts);
    boolean setLastMessage(String conversationId, String messageId);
    boolean setTitle(String conversationId, String participant);
    boolean setParticipants(String conversationId, List<TypingUser> participants);
    boolean saveMessage(ChatMessage message);
    boolean saveConversation(Conversation conversation);
    boolean updateMessage(String messageId, boolean overwrite, ChatMessage message);
    boolean updateDeliveryState(String messageId, boolean success, SyncState state, boolean notify);
    void saveSettings(ResultListener listener);
    boolean saveContact(Contact contact);
    boolean saveUser(User user);
    User getCurrentUser();
    int getVersion();
    List<String> resolveContactIds(List<DeliveryType> validTypes);

    /**
     * Bulk deletes take lists of ids; single-item delete takes the message object itself.
     */
    boolean deleteConversationsByIds(List<String> ids);
    boolean deleteMessage(ChatMessage message);
    boolean deleteMessagesByIds(List<String> ids);

    boolean deleteMessagesByQuery(String conversationId, String msgIdType, MessageStatus messageStatus);
    List<Conversation> getPinnedConversations();
    List<Conversation> getAllConversations();
    void removeConversation(String conversationId);
    boolean setArchived(String conversationId, boolean isArchived);
    /**
     * Lets callers check the store's state before making other calls.
     */
    boolean isOpen();
}
