/*
 * Declares a local store for the signed-in user, contacts, conversations and their messages,
 * message deliveries, typing users, pending external data, blocked users and friend-discovery
 * numbers. Callers register and drop ResultListener objects through addListener and
 * removeListener. Lookups are keyed by conversation id, message id, task id, contact id or mobile
 * number. Most writes return a boolean, the batch writes return a list of the type they take, and
 * three conversation setters also take a SyncState.
 */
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

    void addListener(ResultListener listener);
    void open();
    /**
     * Returns the number of messages deleted.
     */
    int deleteOlderMessages(String conversationId, int nrToKeep);
    Contact findContact(String mobileNumber);
    ChatMessage findMessageByTaskId(String taskId);
    ChatMessage findMessageById(String messageId);
    ChatMessage findLastSentOrReceivedMessage(String conversationId);
    ChatMessage getLastMessage(String conversationId);
    /**
     * Appends the ids of the first limit conversations, favourites first, then by unread count and
     * last change, to ids and returns ids.
     */
    List<String> addTopConversationIds(int limit, List<String> ids);
    Conversation getConversation(String conversationId, boolean includeDetails);
    long getConversationTimestamp(String conversationId);
    List<Conversation> getAllConversations(boolean withMembers);
    Contact getContact(String contactId);
    List<String> getFriendDiscoveryNumbers();
    List<Contact> getContacts(boolean memberContacts);
    String getCurrentUserId();
    MessageDelivery getDelivery(String mobileNumber);
    List<MessageDelivery> getDeliveries();

    /**
     * Both message reads filter by a list of MessageKind; the paged read adds lastMessageId beside
     * the firstMessageCreatedOn time.
     */
    List<ChatMessage> getMessages(String conversationId, long firstMessageCreatedOn, int count, List<MessageKind> messageTypes);
    List<ChatMessage> getMessagesPage(String conversationId, String lastMessageId, long firstMessageCreatedOn, int nrToRead, List<MessageKind> messageTypes);

    /**
     * Pairs with getExternalDataNumbersByRefreshTime below, which takes the same timestamp and
     * refreshedBefore arguments for external data instead of deliveries.
     */
    List<String> getDeliveryNumbersByRefreshTime(long timestamp, boolean refreshedBefore);
    long getLastReadTime(String conversationId);
    List<String> getSenderIds(String conversationId);
    List<ChatMessage> queryMessages(MessageStatus messageStatus, List<MessageKind> messageTypes);
    List<String> getExternalDataNumbersByRefreshTime(long timestamp, boolean refreshedBefore);
    List<ExternalData> getPendingItems();
    List<TypingUser> getTypingUsers(String conversationId);
    HashMap<String, List<TypingUser>> getTypingUsersByConversation();

    /**
     * readUpTo is a long, the same type getLastReadTime returns for a conversation.
     */
    boolean markRead(String conversationId, String userId, long readUpTo);
    List<ChatMessage> appendMessages(String conversationId, List<ChatMessage> messages);
    /**
     * updateMuted and updateFavorite share the SyncState and reload arguments; updateUnreadCount
     * takes a timestamp in place of reload.
     */
    boolean updateMuted(String conversationId, boolean muted, SyncState state, boolean reload);
    boolean updateUnreadCount(String conversationId, int unreadCount, SyncState state, long timestamp);
    List<MessageDelivery> saveDeliveries(List<MessageDelivery> messageDeliveries);

    List<ExternalData> savePendingItems(List<ExternalData> pendingItems);

    boolean deleteConversation(String conversationId);
    boolean hasConversation(String conversationId);
    boolean deleteMessage(String messageId);
    boolean setBlockedUsers(List<String> blockedUserIds);
    List<Contact> updateContacts(List<Contact> contacts);
    boolean updateTopic(String conversationId, String topic);
    boolean updateAvatarUrl(String conversationId, String avatarUrl);
    /**
     * setTypingUsers returns a boolean, while clearTypingUsers further down returns nothing, so
     * its callers get no success result.
     */
    boolean setTypingUsers(String conversationId, List<TypingUser> typingUsers);
    boolean updateMessage(ChatMessage message);
    boolean saveConversation(Conversation conversation);
    boolean replaceMessage(String messageId, boolean deleteAttachment, ChatMessage message);
    boolean updateFavorite(String conversationId, boolean favorite, SyncState state, boolean reload);
    void removeListener(ResultListener listener);
    boolean saveContact(Contact contact);
    boolean saveUser(User user);
    User getCurrentUser();
    int getUnreadConversationCount();
    List<String> getDeliveryNumbersVia(List<DeliveryType> validTypes);

    /**
     * Takes the whole id list in one call, unlike updateFavorite, which sets one conversation
     * together with a SyncState.
     */
    boolean updateFavorites(List<String> favoriteIds);
    boolean saveMessage(ChatMessage message);
    boolean saveFriendDiscoveryNumbers(List<String> mobileNumbers);

    boolean updateMessageStatus(String conversationId, String messageId, MessageStatus messageStatus);
    List<Conversation> getUnreadConversations();
    List<Conversation> getPendingConversations();
    void clearTypingUsers(String conversationId);
    boolean setBlocked(String userId, boolean blocked);
    /**
     * Clears the user, conversation, contact and external data stores.
     */
    boolean clearAll();
}
