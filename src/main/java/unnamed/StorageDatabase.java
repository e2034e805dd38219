/*
 * Implements StorageHandler on an SQLiteOpenHelper: it holds the schema and its migrations and
 * hands most reads and writes to four store objects that share this helper. Typing users go
 * through a ListCache and skip the ready check. Every database-backed method first calls
 * waitForReady, which blocks for up to five seconds until onOpen has set ready. Only open() or a
 * direct getWritableDatabase triggers onOpen, so open() must come first; otherwise each call waits
 * out the timeout and returns false, null or an empty list. Successful writes post a numbered
 * event with a HashMap of parameters to the main looper, where each registered ResultListener
 * receives it. Several lookups run SQL taken from the stores' queries arrays directly here.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * StorageHandler: implementation of SQLite
 */
public final class StorageDatabase extends SQLiteOpenHelper implements StorageHandler {

    /**
     * Handles contacts, conversation membership and message deliveries. getConversation,
     * getDelivery, getContact and findContact also run its queries[6], [7], [3] and [15] directly
     * on its dbHelper, so reordering that array affects this class too.
     */
    private ContactDeliveryDao contactStore;

    private UserDao userStore;

    /**
     * Handles conversations, messages and read markers. Many lookups here skip its methods and run
     * entries of its queries array on conversationStore.database, which is a separate array from
     * contactStore.queries despite shared indexes such as 15.
     */
    private ChatStore conversationStore;

    /**
     * Backs the pending-item methods and the refresh-time lookup by mobile number.
     */
    private ExternalDataDao externalDataStore;

    /**
     * Only onOpen assigns this, and only to true, and nothing clears it. After close() it stays
     * true, so later calls skip waiting and reopen the database through getWritableDatabase.
     */
    private boolean ready;

    /**
     * Guards the wait and notify on ready. waitForReady and open wait on it, and onOpen
     * notifies.
     */
    private Object readyLock = new Object();

    /**
     * Keyed by conversation id. The typing methods use it without calling waitForReady, so they
     * work before the database is open.
     */
    private ListCache typingStore;

    /**
     * Guarded by synchronizing on the list itself. notifyListeners reads it when each posted event
     * runs, not when the event is posted.
     */
    ArrayList<ResultListener> listeners = new ArrayList();

    public StorageDatabase(Context context) {
        // Passing the application context means the helper keeps no reference to a shorter-lived
        // context. Nothing is opened here. Version 70 is compared with the stored version on the
        // first getWritableDatabase, which picks onCreate, onUpgrade or onDowngrade.
        super(context.getApplicationContext(), "idtm_storage_dbase", null, 70);

        typingStore = new ListCache();
        // Each store receives this helper, which is how all of them reach the same SQLiteDatabase
        // that this class also queries directly.
        contactStore = new ContactDeliveryDao(this);
        userStore = new UserDao(this);
        conversationStore = new ChatStore(this);
        externalDataStore = new ExternalDataDao(this);
    }

    // Waits up to five seconds for the database to be opened
    private boolean waitForReady() {

        // Fast path that skips the lock once onOpen has run.
        if (ready)
            return true;

        try {

            synchronized (readyLock) {

                // Rechecked under the lock because onOpen may have set ready and called notifyAll
                // between the first check and here. Waiting after that notify would always sit out
                // the full five seconds.
                if (ready) {
                    return true;
                }

                // Returns on onOpen's notifyAll, on timeout or spuriously, and the result is
                // whatever ready holds afterwards. This never opens the database itself, so if
                // nothing calls open() every caller blocks for 5000 ms and then gets false.
                readyLock.wait(5000);
            }

        } catch (InterruptedException e) {

        }

        return ready;
    }

    private final void notifyListeners(final int type, final HashMap<String, Object> parameters) {

        // Delivery is asynchronous: the calling method returns before any listener runs, and
        // onResult is always invoked on the main thread, whichever thread stored the data.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public final void run() {

                // Each listener gets the same parameters map object, so a change one listener
                // makes is seen by the next. The list is iterated in place, so a listener must not
                // call addListener or removeListener from inside onResult.
                synchronized (listeners) {

                    for (ResultListener listener : listeners) {
                        listener.onResult(type, parameters);
                    }
                }
            }
        });
    }

    @Override
    public final void removeListener(ResultListener listener) {

        synchronized (listeners) {
            // Removing a listener that was never added leaves the list unchanged. Events already
            // posted but not yet run will no longer reach it.
            listeners.remove(listener);
        }
    }

    @Override
    public final void addListener(ResultListener listener) {

        synchronized (listeners) {

            // Duplicates are skipped by equals, so registering the same listener twice still
            // delivers each event once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public final void close() {
        // The listeners are dropped after super.close. Events already posted but not yet run then
        // find an empty list and reach no one.
        super.close();

        synchronized (listeners) {
            listeners.clear();
        }
    }

    @Override
    public final List<TypingUser> getTypingUsers(String conversationId) {
        // Reads the cache directly, without waiting for the database.
        return typingStore.getList(conversationId);
    }

    @Override
    public final HashMap<String, List<TypingUser>> getTypingUsersByConversation() {

        return typingStore.snapshot();
    }

    @Override
    public final void clearTypingUsers(String conversationId) {
        // Stores null instead of an empty list and posts no event, unlike setTypingUsers.
        typingStore.putList(conversationId, null);
    }

    @Override
    public final boolean setTypingUsers(String conversationId, List<TypingUser> typingUsers) {

        // Always returns true. The cache is updated before the event is posted, so a listener
        // reading getTypingUsers in onResult sees the new value.
        typingStore.putList(conversationId, typingUsers);

        HashMap<String, Object> param = new HashMap<>(1);
        param.put("conversationid", conversationId);
        // The map holds the caller's own list object rather than a copy made here.
        param.put("typingdata", typingUsers);

        notifyListeners(16, param);
        return true;
    }

    public static final void appendInClause(StringBuilder buffer, String columnName, int nrValues) {

        // Writes one placeholder per bound value. For example, column "id" with 3 gives "id IN
        // (?,?,?)", and with 0 it gives "id IN ()". The caller must bind exactly nrValues
        // selection arguments, in the same order as the values it means.
        buffer.append(columnName);
        buffer.append(' ');
        buffer.append("IN (");

        for (int i = 0; i < nrValues; i++) {

            if (i > 0) {
                buffer.append(',');
            }

            buffer.append('?');
        }

        buffer.append(")");
    }

    @Override
    public final boolean saveConversation(Conversation conversation) {

        if (!waitForReady()) {
            return false;
        }

        // The conversation row is saved first, and its contacts are saved afterwards even when
        // that fails. A false result can therefore still come with contact changes and event 3.
        boolean ok = conversationStore.saveConversation(conversation);
        List<Contact> notifyContacts = new ArrayList<>();
        List<Contact> saveContacts = conversation.contacts;
        // The list returned here, not the notifyContacts argument as passed, is what event 3
        // reports and what decides whether it is posted.
        saveContacts = contactStore.saveContacts(saveContacts, notifyContacts);

        if (ok) {

            HashMap<String, Object> param = new HashMap<>(1);
            // Event 1 carries the object the caller passed, not a copy reloaded from the database.
            param.put("conversation", conversation);

            notifyListeners(1, param);
        }

        if (saveContacts.size() > 0) {

            HashMap<String, Object> param = new HashMap<>(1);
            param.put("contacts", saveContacts);
            notifyListeners(3, param);
        }

        return ok;
    }

    @Override
    public final List<Conversation> getAllConversations(boolean withMembers) {
        List<Conversation> list = new ArrayList<>();

        if (waitForReady()) {
            // When not ready, the fresh empty list is returned as is.
            list = conversationStore.getAllConversations(list);

            if (withMembers) {
                // Members are loaded only on request. This passes false, while the pending, unread
                // and favorite lists pass true; the flag's meaning lives in
                // loadConversationMembers.
                contactStore.loadConversationMembers(list, false);
            }
        }

        return list;
    }

    @Override
    public final List<Conversation> getPendingConversations() {
        List<Conversation> list = new ArrayList<>();

        if (waitForReady()) {
            list = conversationStore.getPendingConversations(list);
            contactStore.loadConversationMembers(list, true);
        }

        return list;
    }

    @Override
    public final Conversation getConversation(String conversationId, boolean postRead) {
        Conversation conversation = null;

        if (waitForReady()) {
            // Without a stored current user id the lookup is skipped, and null is returned even if
            // the row exists.
            String currentUserId = userStore.getUserId();

            if (currentUserId != null) {
                SQLiteDatabase db = conversationStore.database.getWritableDatabase();
                // queries[15] is the selection bound to a conversation id; hasConversation and
                // getConversationTimestamp reuse it. Null columns return the full row, which
                // readConversation turns into a Conversation.
                Cursor cursor = db.query("conversations", null, conversationStore.queries[15], new String[]{conversationId}, null, null, null);

                if (cursor.moveToFirst()) {
                    conversation = ChatStore.readConversation(cursor);
                    // The last message is read on the same db handle. loadReadUpTo runs only when
                    // postRead is true, and every reload made by the update methods below passes
                    // true.
                    conversation.lastMessage = conversationStore.getLastMessage(db, conversation.conversationId);

                    if (postRead) {
                        conversationStore.loadReadUpTo(db, conversation);
                    }
                }

                cursor.close();
            }

            if (conversation != null) {
                SQLiteDatabase db = contactStore.dbHelper.getWritableDatabase();
                // A second query on the contact store lists the conversation's contacts by id.
                // Every row is appended to conversation.contacts.
                Cursor cursor = db.rawQuery(contactStore.queries[6], new String[]{conversation.conversationId});

                while (cursor.moveToNext()) {
                    Contact contact = ContactDeliveryDao.toContact(cursor);
                    conversation.contacts.add(contact);

                    // queries[6] must return a ccismember column: getColumnIndex gives -1 for a
                    // missing column, and getInt then throws. Only rows with ccismember 1 are also
                    // passed to addMember, so contacts can hold more entries than become members.
                    if (cursor.getInt(cursor.getColumnIndex("ccismember")) == 1) {
                        conversation.addMember(contact.userId);
                    }
                }

                cursor.close();
            }
        }

        return conversation;
    }

    @Override
    public final boolean deleteConversation(String conversationId) {

        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.deleteConversation(conversationId);

        if (ok) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            // Event 2 carries only the id, not the conversation.
            parameters.put("conversationid", conversationId);

            notifyListeners(2, parameters);
        }

        return ok;
    }

    @Override
    public final boolean markRead(String conversationId, String userId, long readUpTo) {

        if (!waitForReady()) {
            return false;
        }

        // No event is posted when the store reports no change, so listeners see only successful
        // markers.
        boolean ok = conversationStore.updateReadUpTo(conversationId, userId, readUpTo);

        if (ok) {

            HashMap<String, Object> parameters = new HashMap<>(2);
            parameters.put("conversationid", conversationId);
            parameters.put("userid", userId);
            // readUpTo is autoboxed to a Long in the map.
            parameters.put("readupto", readUpTo);

            notifyListeners(14, parameters);
        }

        return ok;
    }

    @Override
    public final boolean hasConversation(String conversationId) {

        if (!waitForReady()) {
            return false;
        }

        // Checks whether a conversation row with this id exists.
        SQLiteDatabase db = conversationStore.database.getWritableDatabase();
        Cursor cursor = db.query("conversations", new String[]{"id"}, conversationStore.queries[15], new String[]{conversationId}, null, null, null);
        // moveToFirst is true when at least one row matched. Only the id column is fetched, which
        // is all this check needs.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    @Override
    public final List<String> addTopConversationIds(int limit, List<String> ids) {

        if (!waitForReady()) {
            // The caller's list comes back unchanged when the database is not ready.
            return ids;
        }

        // The limit is bound as a string argument to queries[11]. Ids are appended to the caller's
        // list, after any entries it already holds, and that same list is returned.
        Cursor cursor = conversationStore.database.getWritableDatabase().rawQuery(conversationStore.queries[11], new String[]{Integer.toString(limit)});

        while (cursor.moveToNext()) {
            // getColumnIndex needs an id column in the query result; otherwise it gives -1 and
            // getString throws.
            ids.add(cursor.getString(cursor.getColumnIndex("id")));
        }

        cursor.close();
        return ids;
    }

    @Override
    public final List<String> getFriendDiscoveryNumbers() {

        List<String> list = new ArrayList<>();
        // The store fills the fresh list. When not ready, that list is returned empty.
        return waitForReady() ? userStore.getFriendDiscoveryNumbers(list) : list;
    }

    @Override
    public final boolean saveFriendDiscoveryNumbers(List<String> mobileNumbers) {
        // false means either not ready within five seconds or a failed save; callers cannot tell
        // which.
        return !waitForReady() ? false : userStore.saveFriendDiscoveryNumbers(mobileNumbers);
    }

    @Override
    public final boolean updateMessageStatus(String conversationId, String messageId, MessageStatus status) {

        if (!waitForReady()) {
            return false;
        }

        // conversationId is not passed to the store. It only goes into event 8 so that listeners
        // know which conversation changed.
        boolean ok = conversationStore.updateMessageStatus(messageId, status);

        if (ok) {

            HashMap<String, Object> result = new HashMap<>(2);
            result.put("conversationid", conversationId);
            result.put("messageid", messageId);
            result.put("status", status);

            notifyListeners(8, result);
        }

        return ok;
    }

    @Override
    public final boolean replaceMessage(String tmpMessageId, boolean deleteAttachment, ChatMessage message) {

        if (!waitForReady()) {
            return false;
        }

        // Once ready, a successful replace posts event 7 and returns true.
        boolean ok = conversationStore.replaceMessage(tmpMessageId, deleteAttachment, message);

        // A failed replace posts nothing.
        if (!ok) {
            return false;
        }

        HashMap<String, Object> result = new HashMap<>(2);
        result.put("tmpmessageid", tmpMessageId);
        result.put("newmessage", message);

        notifyListeners(7, result);

        return true;
    }

    @Override
    public final boolean deleteMessage(String messageId) {

        if (!waitForReady()) {
            return false;
        }

        // Event 10 carries only the message id, so listeners must locate the message themselves.
        boolean ok = conversationStore.deleteMessage(messageId);

        if (ok) {

            HashMap<String, Object> result = new HashMap<>(1);
            result.put("messageid", messageId);

            notifyListeners(10, result);
        }

        return ok;
    }

    @Override
    public final boolean updateMessage(ChatMessage message) {

        if (!waitForReady()) {
            return false;
        }

        // Posts the same event type 6 and key as saveMessage, so listeners cannot tell an update
        // from a new message by the event alone.
        boolean ok = conversationStore.updateMessage(message);

        if (ok) {

            HashMap<String, Object> result = new HashMap<>(1);
            result.put("message", message);

            notifyListeners(6, result);
        }

        return ok;
    }

    @Override
    public final boolean saveMessage(ChatMessage message) {

        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.saveMessage(message);

        if (ok) {

            HashMap<String, Object> result = new HashMap<>(1);
            result.put("message", message);

            notifyListeners(6, result);
        }

        return ok;
    }

    @Override
    public final List<ChatMessage> appendMessages(String conversationId, List<ChatMessage> messages) {
        List<ChatMessage> notifyList = new ArrayList<>();

        if (waitForReady()) {

            // The list insertMessages returns is both the event payload and the return value. An
            // empty result posts no event, and the messages argument itself is never returned.
            notifyList = conversationStore.insertMessages(messages, notifyList);

            if (notifyList.size() > 0) {

                HashMap<String, Object> result = new HashMap<>(1);
                result.put("messages", notifyList);
                // conversationId is used only as event data; insertMessages does not receive it.
                result.put("conversationid", conversationId);

                notifyListeners(5, result);
            }
        }

        return notifyList;
    }

    @Override
    public final long getLastReadTime(String conversationId) {
        long time = 0L;

        if (waitForReady()) {
            SQLiteDatabase db = conversationStore.database.getWritableDatabase();
            // Reads the first column of the first row of queries[4], bound to the conversation id.
            Cursor cursor = db.rawQuery(conversationStore.queries[4], new String[]{conversationId});

            if (cursor.moveToFirst()) {
                // The result stays 0 when not ready or when no row comes back, so callers cannot
                // tell either case from a stored time of 0.
                time = cursor.getLong(0);
            }

            cursor.close();
        }

        return time;
    }

    @Override
    public final ChatMessage getLastMessage(String conversationId) {
        ChatMessage lastMessage = null;

        if (waitForReady()) {
            // Null when not ready or when the store finds no message.
            lastMessage = conversationStore.getLastMessage(conversationStore.database.getWritableDatabase(), conversationId);
        }

        return lastMessage;
    }

    @Override
    public final ChatMessage findLastSentOrReceivedMessage(String conversationId) {
        ChatMessage message = null;

        if (waitForReady()) {
            SQLiteDatabase db = conversationStore.database.getWritableDatabase();
            // Five arguments are bound in this order: conversation id, the two message kinds, then
            // the two statuses. queries[7] must use its placeholders in the same order.
            String[] args = {conversationId, MessageKind.TEXT.getValue(), MessageKind.ATTACHMENT.getValue(),
                    MessageStatus.RECEIVED.getValue(), MessageStatus.SENT.getValue()};
            Cursor cursor = db.rawQuery(conversationStore.queries[7], args);

            // Only the first row is read, so the query's own ordering decides which message is
            // returned.
            if (cursor.moveToFirst()) {
                message = ChatStore.readMessage(db, cursor);
            }

            cursor.close();
        }

        return message;
    }

    @Override
    public final ChatMessage findMessageById(String messageId) {
        ChatMessage message = null;

        if (waitForReady()) {
            SQLiteDatabase db = conversationStore.database.getWritableDatabase();
            // Null columns return every column of chatmessages. queries[13] selects by message id.
            Cursor cursor = db.query("chatmessages", null, conversationStore.queries[13], new String[]{messageId}, null, null, null);

            if (cursor.moveToFirst()) {
                message = ChatStore.readMessage(db, cursor);
            }

            cursor.close();
        }

        return message;
    }

    @Override
    public final ChatMessage findMessageByTaskId(String taskId) {
        ChatMessage message = null;

        if (waitForReady()) {
            SQLiteDatabase db = conversationStore.database.getWritableDatabase();
            // queries[27] selects by task id. If several messages share a task id, the first row
            // the query returns wins.
            Cursor cursor = db.query("chatmessages", null, conversationStore.queries[27], new String[]{taskId}, null, null, null);

            if (cursor.moveToFirst()) {
                message = ChatStore.readMessage(db, cursor);
            }

            cursor.close();
        }

        return message;
    }

    @Override
    public final int getUnreadConversationCount() {
        int count = 0;

        if (waitForReady()) {
            // The count is the number of rows queries[10] returns, not a value read from a row.
            // The query must yield one row per unread conversation; a single COUNT(*) row would
            // always give 1.
            Cursor cursor = conversationStore.database.getWritableDatabase().rawQuery(conversationStore.queries[10], null);
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    @Override
    public final List<ChatMessage> getMessagesPage(String conversationId, String lastMessageId, long firstMessageCreatedOn, int nrToRead, List<MessageKind> types) {
        List<ChatMessage> retrieveMessages = new ArrayList<>();

        if (waitForReady()) {
            // Paging arguments go to the store unchanged. When not ready, an empty list is
            // returned.
            retrieveMessages = conversationStore.getConversationMessages(conversationId, lastMessageId, firstMessageCreatedOn, nrToRead, types, retrieveMessages);
        }

        return retrieveMessages;
    }

    @Override
    public final List<ChatMessage> getMessages(String conversationId, long firstMessageCreatedOn, int count, List<MessageKind> types) {

        List<ChatMessage> list = new ArrayList<>();

        if (waitForReady()) {
            // Returns an empty list when not ready, the same as a conversation with no older
            // messages.
            list = conversationStore.getOlderMessages(conversationId, firstMessageCreatedOn, count, types, list);
        }

        return list;
    }

    @Override
    public final List<ChatMessage> queryMessages(MessageStatus status, List<MessageKind> types) {

        List<ChatMessage> list = new ArrayList<>();

        if (waitForReady()) {
            // The status and the kinds list are passed straight to the store.
            list = conversationStore.getMessagesByStatus(status, types, list);
        }

        return list;
    }

    @Override
    public final boolean updateFavorite(String conversationId, boolean favorite, SyncState state, boolean reload) {
        if (!waitForReady()) {
            return false;
        }

        // The reload runs even when the update failed, but only when reload is set.
        boolean ok = conversationStore.updateFavorite(conversationId, favorite, state);
        Conversation conversation = reload ? getConversation(conversationId, true) : null;

        // With reload false, conversation stays null, so no event is posted even on success. A
        // null from getConversation, for example with no current user id, also suppresses the
        // event.
        if (ok && conversation != null) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("conversation", conversation);

            notifyListeners(1, parameters);
        }

        return ok;
    }

    @Override
    public final boolean updateMuted(String conversationId, boolean muted, SyncState state, boolean reload) {
        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.updateMuted(conversationId, muted, state);
        // Same rule as updateFavorite: reload false, or no conversation found, means no event 1
        // even when ok is true.
        Conversation conversation = reload ? getConversation(conversationId, true) : null;

        if (ok && conversation != null) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("conversation", conversation);

            notifyListeners(1, parameters);
        }

        return ok;
    }

    @Override
    public final boolean updateTopic(String conversationId, String topic) {

        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.updateTopic(conversationId, topic);
        // Unlike updateFavorite and updateMuted, the reload here is unconditional and runs even
        // after a failed update. The event still needs both ok and a found conversation.
        Conversation conversation = getConversation(conversationId, true);

        if (ok && conversation != null) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("conversation", conversation);

            notifyListeners(1, parameters);
        }

        return ok;
    }

    @Override
    public final boolean updateAvatarUrl(String conversationId, String avatarUrl) {

        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.updateAvatarUrl(conversationId, avatarUrl);
        // Same flow as updateTopic: reload always, and post event 1 only when the update succeeded
        // and the conversation was found.
        Conversation conversation = getConversation(conversationId, true);

        if (ok && conversation != null) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("conversation", conversation);

            notifyListeners(1, parameters);
        }

        return ok;
    }

    @Override
    public final boolean updateUnreadCount(String conversationId, int unreadCount, SyncState state, long timestamp) {

        if (!waitForReady()) {
            return false;
        }

        boolean ok = conversationStore.updateUnreadCount(conversationId, unreadCount, state, timestamp);
        // The reload lets event 1 carry the unread count and state exactly as stored, with read
        // markers loaded.
        Conversation conversation = getConversation(conversationId, true);

        if (ok && conversation != null) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("conversation", conversation);

            notifyListeners(1, parameters);
        }

        return ok;
    }

    @Override
    public final int deleteOlderMessages(String conversationId, int nrToKeep) {
        int deleted = 0;

        if (waitForReady()) {

            String currentUserId = userStore.getUserId();

            // Guards: the current user id and the conversation id must be non-empty, and nrToKeep
            // must not be negative. For example, nrToKeep -1 returns 0 without touching the
            // database, while 0 is passed through to the store.
            if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(conversationId) && nrToKeep >= 0) {
                // No event is posted for deleted messages; the count is the only report.
                deleted = conversationStore.deleteOlderMessages(conversationId, currentUserId, nrToKeep);
            }
        }

        return deleted;
    }

    @Override
    public final boolean updateFavorites(List<String> favoriteIds) {

        if (!waitForReady()) {
            return false;
        }

        // The result of updateFavorites is ignored. Whenever the database is ready, this returns
        // true and posts event 15.
        conversationStore.updateFavorites(favoriteIds);

        List<Conversation> items = new ArrayList<>();

        if (waitForReady()) {

            // Event 15 carries the full favorite list read back after the update, with members
            // loaded, not just the ids passed in.
            items = conversationStore.getFavoriteConversations(items);
            contactStore.loadConversationMembers(items, true);
        }

        HashMap<String, Object> parameters = new HashMap<>(1);
        parameters.put("conversations", items);
        notifyListeners(15, parameters);

        return true;
    }

    @Override
    public final List<Conversation> getUnreadConversations() {
        List<Conversation> list = new ArrayList<>();

        if (waitForReady()) {
            list = conversationStore.getUnreadConversations(list);
            contactStore.loadConversationMembers(list, true);
        }

        return list;
    }

    @Override
    public final MessageDelivery getDelivery(String mobileNumber) {

        MessageDelivery delivery = null;

        if (waitForReady()) {
            SQLiteDatabase db = contactStore.dbHelper.getWritableDatabase();
            // queries[7] selects a delivery by mobile number. Only the first matching row is read.
            Cursor cursor = db.rawQuery(contactStore.queries[7], new String[]{mobileNumber});

            if (cursor.moveToFirst()) {
                delivery = ContactDeliveryDao.toDelivery(cursor);
            }

            cursor.close();
        }

        return delivery;
    }

    @Override
    public final List<MessageDelivery> getDeliveries() {

        List<MessageDelivery> list = new ArrayList<>();
        // When not ready the fresh empty list is returned; otherwise the store fills it.
        return waitForReady() ? contactStore.getAllDeliveries(list) : list;
    }

    @Override
    public final List<MessageDelivery> saveDeliveries(List<MessageDelivery> deliveries) {

        List<MessageDelivery> list = new ArrayList<>();

        if (waitForReady()) {
            // Only the list the store returns is reported and returned, so the deliveries passed
            // in can differ from what event 11 carries.
            list = contactStore.saveDeliveries(deliveries, list);

            if (list.size() > 0) {

                HashMap<String, Object> parameters = new HashMap<>(1);
                parameters.put("messagedeliveries", list);

                notifyListeners(11, parameters);
            }
        }

        return list;
    }

    @Override
    public final List<String> getSenderIds(String conversationId) {
        List<String> ids = new ArrayList<>();

        if (waitForReady()) {
            // The store appends to the fresh list. When not ready, it comes back empty.
            ids = conversationStore.collectSenderIds(conversationId, ids);
        }

        return ids;
    }

    @Override
    public final List<String> getDeliveryNumbersVia(List<DeliveryType> deliveryVias) {

        List<String> list = new ArrayList<>();

        if (waitForReady()) {
            // Empty when not ready. The delivery types go to the store as given.
            list = contactStore.getNumbersByDeliveryVia(deliveryVias, list);
        }

        return list;
    }

    @Override
    public final List<String> getDeliveryNumbersByRefreshTime(long timestamp, boolean lt) {

        List<String> numbers = new ArrayList<>();
        // lt is passed through to the store, which uses it with the timestamp.
        return waitForReady() ? contactStore.getMobileNumbersByRefresh(timestamp, lt, numbers) : numbers;
    }

    @Override
    public final List<String> getExternalDataNumbersByRefreshTime(long timestamp, boolean lt) {
        List<String> list = new ArrayList<>();
        // Same shape as getDeliveryNumbersByRefreshTime, but for the external data store.
        return waitForReady() ? externalDataStore.getMobileNumbers(timestamp, lt, list) : list;
    }

    @Override
    public final List<ExternalData> getPendingItems() {
        List<ExternalData> list = new ArrayList<>();
        return waitForReady() ? externalDataStore.getAll(list) : list;
    }

    @Override
    public final List<ExternalData> savePendingItems(List<ExternalData> externalData) {

        List<ExternalData> list = new ArrayList<>();

        if (waitForReady()) {
            // Event 13 is posted only when the store returns a non-empty list, and that list is
            // also the return value.
            list = externalDataStore.saveAll(externalData, list);

            if (list.size() > 0) {

                HashMap<String, Object> parameters = new HashMap<>(1);
                parameters.put("externaldata", list);

                notifyListeners(13, parameters);
            }
        }

        return list;
    }

    @Override
    public final long getConversationTimestamp(String conversationId) {
        long timestamp = 0;

        if (waitForReady()) {
            Cursor cursor = conversationStore.database.getWritableDatabase()
                    .query("conversations", new String[]{"modifiedon"}, conversationStore.queries[15], new String[]{conversationId}, null, null, null);
            // Gives 0 both when not ready and when no row matches, so callers cannot tell a
            // missing conversation from a stored modifiedon of 0.
            timestamp = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("modifiedon")) : 0L;
            cursor.close();
        }

        return timestamp;
    }

    @Override
    public final boolean saveContact(Contact contact) {

        if (!waitForReady()) {
            return false;
        }

        // Event 4 carries the single contact object the caller passed.
        boolean ok = contactStore.saveContact(contact);

        if (ok) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("contact", contact);

            notifyListeners(4, parameters);
        }

        return ok;
    }

    @Override
    public final List<Contact> updateContacts(List<Contact> contacts) {

        List<Contact> notifyList = new ArrayList<>();

        if (waitForReady()) {
            // Posts the same event type 3 and key contacts as saveConversation. An empty result
            // posts nothing.
            notifyList = contactStore.saveContacts(contacts, notifyList);

            if (notifyList.size() > 0) {

                HashMap<String, Object> parameters = new HashMap<>(1);
                parameters.put("contacts", notifyList);

                notifyListeners(3, parameters);
            }
        }

        return notifyList;
    }

    @Override
    public final boolean setBlocked(String userId, boolean blocked) {

        if (!waitForReady()) {
            return false;
        }

        // No event is posted for blocking changes, unlike most other writes here.
        return contactStore.setBlocked(userId, blocked);
    }

    @Override
    public final boolean setBlockedUsers(List<String> blockedUserIds) {
        // false when not ready within five seconds. No event is posted either way.
        return !waitForReady() ? false : contactStore.setBlockedUsers(blockedUserIds);
    }

    @Override
    public final List<Contact> getContacts(boolean memberContacts) {
        List<Contact> result = new ArrayList<>();

        if (waitForReady()) {
            // The current id may be null here. It goes to the store as is, together with the
            // memberContacts flag.
            String currentId = userStore.getUserId();
            result = contactStore.getContacts(currentId, result, memberContacts);
        }

        return result;
    }

    @Override
    public final Contact getContact(String userId) {

        Contact chatContact = null;

        if (waitForReady()) {
            SQLiteDatabase db = contactStore.dbHelper.getWritableDatabase();
            // contactStore.queries[3] selects a contact by user id; only the first row is read.
            Cursor cursor = db.rawQuery(contactStore.queries[3], new String[]{userId});

            if (cursor.moveToFirst()) {
                chatContact = ContactDeliveryDao.toContact(cursor);
            }

            cursor.close();
        }

        return chatContact;
    }

    @Override
    public final Contact findContact(String mobileNumber) {

        Contact contact = null;

        if (waitForReady()) {
            SQLiteDatabase db = contactStore.dbHelper.getWritableDatabase();
            // contactStore.queries[15] selects by mobile number. It belongs to a different array
            // from conversationStore.queries[15].
            Cursor cursor = db.rawQuery(contactStore.queries[15], new String[]{mobileNumber});

            if (cursor.moveToFirst()) {
                contact = ContactDeliveryDao.toContact(cursor);
            }

            cursor.close();
        }

        return contact;
    }

    @Override
    public final boolean saveUser(User user) {

        if (!waitForReady()) {
            return false;
        }

        // Event 12 carries the user object the caller passed.
        boolean saved = userStore.saveUser(user);

        if (saved) {

            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("user", user);

            notifyListeners(12, parameters);
        }

        return saved;
    }

    @Override
    public final boolean clearAll() {

        if (!waitForReady()) {
            return false;
        }

        // The four stores are cleared one after another, with no transaction opened here, and no
        // event is posted. typingStore is not cleared.
        userStore.clear();
        conversationStore.clearAll();
        contactStore.clearAll();
        externalDataStore.clearAll();

        return true;
    }

    @Override
    public final String getCurrentUserId() {

        // null both when the database is not ready and when the store has no user id.
        return !waitForReady() ? null : userStore.getUserId();
    }

    @Override
    public final User getCurrentUser() {

        // null when not ready. Otherwise the result is whatever the user store reads.
        return !waitForReady() ? null : userStore.getUser();
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {

        // Runs only when the database file has no schema yet. Tables and the two indexes are
        // created inside one transaction, so they are committed together.
        try {
            database.beginTransaction();
            createTables(database);
            // The indexes are created here because createTables does not make them. onUpgrade adds
            // the same two for stored versions 54 and 55.
            database.execSQL("CREATE INDEX cmindexconvid on chatmessages(conversationid, createdon DESC)");
            database.execSQL("CREATE INDEX ccindexconvid on convcontacts(ccconversationid)");
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // A stored version newer than 70 is dropped and rebuilt at this version, so all stored
        // data is discarded. The rethrown exception makes the open fail with nothing committed.
        try {
            database.beginTransaction();
            dropAllTables(database);
            createTables(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        try {

            database.beginTransaction();

            // each case falls through to apply all later migrations
            switch (oldVersion) {
                // Worked example: stored version 66 runs case 66, then 67, 68 and 69, and stops at
                // the break with the version 70 schema. A version with no case, such as 53 or
                // anything below 52, goes to default and loses all data. Cases must stay in
                // ascending order with no break before 69, and a new schema version needs its case
                // added just before that break.
                case 52:
                    database.execSQL("ALTER TABLE conversations ADD COLUMN isfavorite INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE contacts ADD COLUMN blocked INTEGER DEFAULT 0");

                case 54:
                    database.execSQL("CREATE INDEX cmindexconvid on chatmessages(conversationid, createdon DESC)");

                case 55:
                    database.execSQL("CREATE INDEX ccindexconvid on convcontacts(ccconversationid)");

                case 56:
                    database.execSQL("ALTER TABLE conversations ADD COLUMN sound TEXT");
                    database.execSQL("ALTER TABLE conversations ADD COLUMN muted INTEGER DEFAULT 0");

                case 57:
                    database.execSQL("UPDATE chatmessages SET status='sent' WHERE status='delivered'");
                    database.execSQL("UPDATE chatmessages SET status='received' WHERE status='read'");
                    createReadUptoTable(database);

                case 58:
                    database.execSQL("ALTER TABLE chatmessages ADD COLUMN seqnr INTEGER DEFAULT 0");

                case 59:
                    // The default value is concatenated unquoted into the DDL, so
                    // SyncState.SYNCED.getValue() must be text SQLite accepts as a literal there.
                    database.execSQL("ALTER TABLE conversations ADD COLUMN mutedstate TEXT DEFAULT " + SyncState.SYNCED.getValue());
                    database.execSQL("ALTER TABLE conversations ADD COLUMN isfavoritestate TEXT DEFAULT " + SyncState.SYNCED.getValue());

                case 60:
                    database.execSQL("ALTER TABLE conversations ADD COLUMN nrunreadstate TEXT DEFAULT " + SyncState.SYNCED.getValue());

                case 61:
                    database.execSQL("ALTER TABLE msgdeliveries ADD COLUMN refreshedon INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE externaldata ADD COLUMN refreshedon INTEGER DEFAULT 0");

                case 62:
                    database.execSQL("ALTER TABLE chatmessages ADD COLUMN sound TEXT");

                case 63:

                    database.execSQL("ALTER TABLE attachments ADD COLUMN data0 TEXT");
                    database.execSQL("ALTER TABLE attachments ADD COLUMN data1 TEXT");
                    // Existing place and sticker rows copy placeid and asset into the new data0
                    // column. The old columns are left in place.
                    database.execSQL("UPDATE attachments SET data0=placeid WHERE type='place'");
                    database.execSQL("UPDATE attachments SET data0=asset WHERE type='sticker'");

                case 64:
                    database.execSQL("DROP TABLE IF EXISTS remotemessages");

                case 65:
                    database.execSQL("ALTER TABLE chatmessages ADD COLUMN sendername TEXT");

                case 66:
                    createFriendDiscoveryTable(database);

                case 67:
                    database.execSQL("ALTER TABLE user ADD COLUMN country TEXT");
                    database.execSQL("ALTER TABLE user ADD COLUMN language TEXT");

                case 68:
                    database.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
                    database.execSQL("ALTER TABLE contacts ADD COLUMN language TEXT");
                    database.execSQL("ALTER TABLE contacts ADD COLUMN email TEXT");

                case 69:
                    database.execSQL("ALTER TABLE attachments ADD COLUMN preprocessor INTEGER");
                    break;

                default:
                    // Also reached when onUpgrade is called with an old version outside 52 to 69.
                    // Dropping and recreating starts an empty schema.
                    dropAllTables(database);
                    createTables(database);
                    break;
            }

            // Reached only when every statement succeeded. An exception skips it, so
            // endTransaction leaves the changes uncommitted, and the exception is rethrown.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    private static void dropAllTables(SQLiteDatabase mDatabase) {

        // Also drops remotemessages, nativecontacts and nativemessages, which createTables does
        // not create, so such tables from older schemas are removed. IF EXISTS lets each statement
        // run when the table or index is absent.
        mDatabase.execSQL("DROP TABLE IF EXISTS contacts");
        mDatabase.execSQL("DROP TABLE IF EXISTS conversations");
        mDatabase.execSQL("DROP TABLE IF EXISTS chatmessages");
        mDatabase.execSQL("DROP TABLE IF EXISTS attachments");
        mDatabase.execSQL("DROP TABLE IF EXISTS user");
        mDatabase.execSQL("DROP TABLE IF EXISTS convcontacts");
        mDatabase.execSQL("DROP TABLE IF EXISTS remotemessages");
        mDatabase.execSQL("DROP TABLE IF EXISTS nativecontacts");
        mDatabase.execSQL("DROP TABLE IF EXISTS nativemessages");
        mDatabase.execSQL("DROP TABLE IF EXISTS msgdeliveries");
        mDatabase.execSQL("DROP TABLE IF EXISTS externaldata");
        mDatabase.execSQL("DROP TABLE IF EXISTS readupto");
        mDatabase.execSQL("DROP TABLE IF EXISTS frienddiscovery");
        mDatabase.execSQL("DROP INDEX IF EXISTS cmindexconvid");
        mDatabase.execSQL("DROP INDEX IF EXISTS ccindexconvid");
    }

    private static void createReadUptoTable(SQLiteDatabase database) {

        // One row per conversation and user. The composite key means a second marker for the same
        // pair is rejected by a plain insert and needs a replace or update.
        String table = "CREATE TABLE readupto (conversationid TEXT NOT NULL, userid TEXT NOT NULL, time INTEGER NOT NULL, PRIMARY KEY (conversationid, userid));";

        database.execSQL(table);
    }

    private static void createFriendDiscoveryTable(SQLiteDatabase database) {

        // mobilenumber is the key, so each number is stored at most once.
        String table = "CREATE TABLE frienddiscovery (mobilenumber TEXT NOT NULL, PRIMARY KEY (mobilenumber));";
        database.execSQL(table);
    }

    private static void createTables(SQLiteDatabase mDatabase) {

        // Builds the version 70 tables directly, including every column the migrations add but
        // without their DEFAULT clauses. A column omitted from an insert is therefore NULL on a
        // fresh install and 0 on an upgraded one.
        String table = "CREATE TABLE contacts (userid TEXT NOT NULL,firstname TEXT, lastname TEXT, mobilenumber TEXT, avatarurl TEXT, modifiedon INTEGER, blocked INTEGER, country TEXT, language TEXT, email TEXT, PRIMARY KEY (userid));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE msgdeliveries (mobilenumber TEXT NOT NULL,deliveryvia TEXT, refreshedon INTEGER, PRIMARY KEY (mobilenumber));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE externaldata (msisdn TEXT NOT NULL,deliveryvia TEXT NOT NULL, refreshedon INTEGER, PRIMARY KEY (msisdn));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE conversations  (id TEXT NOT NULL,topic TEXT, ownerid TEXT, createdon INTEGER, modifiedon INTEGER, avatarurl TEXT, refreshedon INTEGER, oldestcached INTEGER, isgroup INTEGER, sound TEXT, nrunreadstate TEXT, nrunread INTEGER, isfavoritestate TEXT, isfavorite INTEGER, mutedstate TEXT, muted INTEGER, PRIMARY KEY (id));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE chatmessages (id TEXT NOT NULL, conversationid TEXT NOT NULL, messagetype TEXT, senderid TEXT, sendername TEXT, createdon INTEGER, modifiedon INTEGER, body TEXT, systemtype TEXT, status TEXT, taskid TEXT, seqnr INTEGER, sound TEXT, PRIMARY KEY (id));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE attachments (messageid TEXT NOT NULL, type TEXT NOT NULL, conversationid TEXT NOT NULL, caption TEXT, mimetype TEXT, url TEXT, thumbnailurl TEXT, size INTEGER, reference TEXT, data0 TEXT, data1 TEXT, preprocessor INTEGER, PRIMARY KEY (messageid));";
        mDatabase.execSQL(table);

        table = "CREATE TABLE user (id TEXT NOT NULL,firstname TEXT, lastname TEXT, avatarurl TEXT, mobilenumber TEXT, country TEXT, language TEXT, PRIMARY KEY (id));";
        mDatabase.execSQL(table);

        // One row per conversation and user. ccismember is what getConversation reads to separate
        // members from other contacts.
        table = "CREATE TABLE convcontacts (ccconversationid TEXT NOT NULL, ccuserid TEXT NOT NULL, ccismember INTEGER NOT NULL, PRIMARY KEY (ccconversationid, ccuserid));";
        mDatabase.execSQL(table);

        createReadUptoTable(mDatabase);
        createFriendDiscoveryTable(mDatabase);
    }

    @Override
    public final void open() {

        try {

            // getWritableDatabase runs onCreate, onUpgrade or onDowngrade as needed and then
            // onOpen on this same thread. ready is therefore normally true by the time the lock is
            // taken.
            getWritableDatabase();

            synchronized (readyLock) {

                if (ready) {
                    return;
                }

                // Untimed wait, unlike waitForReady's five seconds. If getWritableDatabase throws
                // an SQLiteException, the catch skips this wait and ready stays false, so later
                // calls each time out after five seconds.
                readyLock.wait();
            }

        } catch (SQLiteException | InterruptedException ex) {

        }
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {

        // Wakes every caller blocked in waitForReady or open. onOpen runs on each open, so it
        // also sets ready after a reopen.
        synchronized (readyLock) {
            ready = true;
            readyLock.notifyAll();
        }
    }
}
