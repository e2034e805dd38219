/*
 * Stores chat conversations, messages, attachments, conversation members and per-user read times
 * in SQLite tables, and rebuilds Conversation and ChatMessage objects from them. Each method
 * without a SQLiteDatabase parameter gets the writable database from StorageDatabase, and its
 * writes run in one transaction that commits only when marked successful. Private static helpers
 * share one ContentValues buffer with their caller, and each clears it before filling.
 * saveConversation and upsertMessage update only when the stored row is not newer by modifiedon,
 * and locally pending unread, favorite and muted values can survive a sync. Reads go through
 * readConversation, readMessage and getAttachment, and loadLastMessages fetches the last message
 * of many conversations in one grouped query.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DAO for chat data.
 */
final class ChatStore {
    /**
     * Source of the SQLiteDatabase. Each method without a SQLiteDatabase parameter fetches it anew
     * through getWritableDatabase(), while helpers that take a SQLiteDatabase parameter run inside
     * the caller's transaction or cursor loop.
     */
    StorageDatabase database;

    /**
     * SQL text indexed by the int constants below and filled once in the constructor. Indices 12
     * and 14 are never assigned and stay null.
     */
    String[] queries;

    /**
     * Indices 0 to 11 select complete SELECT statements for rawQuery. From 13 on they select WHERE
     * fragments, without the WHERE keyword, that are passed as the selection of query, update or
     * delete, with each ? bound in order from the whereArgs.
     */
    final static int NB_CONVERSATIONS = 0;
    final static int NB_CHAT_MESSAGES = 1;

    final static int MAX_CREATED_ON_IN_CONVERSATION = 2;
    final static int LAST_INCOMING_CREATED_ON = 3;
    final static int OLDEST_MESSAGE_CREATED_ON = 4;
    /**
     * Its statement is a String.format pattern. loadLastMessages fills %1$s with a WHERE clause,
     * the inner SELECT groups the matching rows by conversation to find each MAX(createdon), and
     * the outer join matches that pair back to whole rows, so two messages sharing the maximal
     * createdon both come back.
     */
    final static int LAST_MESSAGE_IN_CONVERSATIONS = 5;
    /**
     * Binds a conversation id and three message kinds. getLastMessage passes SYSTEM, TEXT and
     * ATTACHMENT, so messages of any other kind are not considered as the last message.
     */
    final static int LAST_CHAT_MESSAGE_IN_CONVERSATION_BY_KIND = 6;
    final static int LAST_INCOMING_ATTACHMENT_IN_CONVERSATION_BY_STATUS = 7;
    /**
     * Yields each distinct non-null senderid of one conversation once; collectSenderIds reads it.
     */
    final static int CONTACT_IDS_OF_INCOMING_MESSAGES_IN_CONVERSATION = 8;

    final static int UNREAD_MESSAGES_COUNT = 9;

    final static int CONVERSATION_IDS_WITH_UNREAD_MESSAGES = 10;

    /**
     * Orders favorites first, then higher unread counts, then the most recently modified, capped
     * by the bound LIMIT.
     */
    final static int ALL_N_CONVERSATION_IDS = 11;

    /**
     * Fragment matching one row by its id column. It is used for chatmessages in update and delete
     * calls.
     */
    final static int MESSAGE_IDS = 13;
    final static int CONVERSATION_ID = 15;
    final static int CONVERSATION_IDS_AND_CONTACT_IDS = 16;
    final static int MESSAGE_IDS_AND_CREATED_ON = 17;

    /**
     * Selects a fragment that matches a message by id only while its stored modifiedon is strictly
     * lower than the bound value. upsertMessage relies on it so that an update lands only on an
     * older stored copy.
     */
    final static int MESSAGES_AFTER_CREATED_ON = 18;
    final static int MESSAGE_IDS_AND_WITHOUT_SENDER = 19;
    /**
     * Selects a fragment with <=, so a conversation sent again with the same modifiedon still
     * updates. Messages use a strict < instead.
     */
    final static int UPSERTION_ORDER_PROTECTION = 20;
    /**
     * Fragment on attachments.messageid. deleteMessage and replaceMessage bind the message id to
     * it.
     */
    final static int MESSAGES_AND_ATTACHMENTS = 21;

    final static int CONVERSATION_BY_TICKER_ID = 22;

    final static int CONVERSATIONS_BY_ISFAVORITE = 23;

    final static int UNREAD_CONVERSATIONS = 24;

    /**
     * Selects the forward-only fragment that updateReadUpTo uses for an existing read-time row.
     */
    final static int READ_UPTO_BY_CONVERSATION_AND_USER = 25;

    final static int READ_UPTO = 26;

    final static int MESSAGE_ATTACHMENT = 27;

    /**
     * Matches rows where either mutedstate or isfavoritestate equals its bound value.
     * getPendingConversations binds the PENDING value to both placeholders.
     */
    final static int CONVERSATION_IDS_BY_MUTED_TICK = 28;

    /**
     * Selects an equality test on modifiedon rather than an ordering. updateUnreadCount uses it so
     * a local unread change applies only to the conversation version the caller saw.
     */
    final static int CONVERSATIONS_BY_ANTI_REPLAY = 29;

    final static int MESSAGE_ATTACHMENT_BY_MESSAGEID = 30;

    ChatStore(StorageDatabase database) {
        this.database = database;

        // The fixed size of 31 covers indices 0 to 30. A constant above 30 would need this size
        // raised, or its assignment below throws ArrayIndexOutOfBoundsException.
        queries = new String[31];

        this.queries[NB_CONVERSATIONS] = "SELECT COUNT(*) FROM conversations";
        this.queries[NB_CHAT_MESSAGES] = "SELECT COUNT(*) FROM chatmessages WHERE conversationid=?";

        this.queries[MAX_CREATED_ON_IN_CONVERSATION] = "SELECT MAX(createdon) FROM chatmessages WHERE conversationid=?";
        this.queries[LAST_INCOMING_CREATED_ON] = "SELECT MAX(createdon) FROM chatmessages WHERE conversationid=? AND senderid!=?";
        this.queries[OLDEST_MESSAGE_CREATED_ON] = "SELECT MIN(createdon) FROM chatmessages WHERE conversationid=?";
        // %1$s takes an optional where clause
        this.queries[LAST_MESSAGE_IN_CONVERSATIONS] = "SELECT * FROM chatmessages yt INNER JOIN(SELECT conversationid, MAX(createdon) createdon from chatmessages ss  %1$s group by conversationid) ss on yt.conversationid==ss.conversationid and yt.createdon==ss.createdon";

        this.queries[LAST_CHAT_MESSAGE_IN_CONVERSATION_BY_KIND] = "SELECT * FROM chatmessages WHERE conversationid=? AND (messagetype=? OR messagetype=? OR messagetype=?) ORDER BY createdon DESC LIMIT 1";

        this.queries[LAST_INCOMING_ATTACHMENT_IN_CONVERSATION_BY_STATUS] = "SELECT * FROM chatmessages WHERE conversationid=? AND (messagetype=? OR messagetype=?) AND (status=? OR status=?) ORDER BY createdon DESC LIMIT 1";

        this.queries[CONTACT_IDS_OF_INCOMING_MESSAGES_IN_CONVERSATION] = "SELECT DISTINCT senderid FROM chatmessages WHERE senderid IS NOT NULL AND conversationid =?";

        // SUM over no rows yields NULL in SQL, not 0, so an empty conversations table gives a NULL
        // result rather than zero.
        this.queries[UNREAD_MESSAGES_COUNT] = "SELECT SUM(nrunread) FROM conversations";

        this.queries[CONVERSATION_IDS_WITH_UNREAD_MESSAGES] = "SELECT id FROM conversations WHERE nrunread>0";

        this.queries[ALL_N_CONVERSATION_IDS] = "SELECT id FROM conversations ORDER BY isfavorite DESC,nrunread DESC,modifiedon DESC LIMIT ?";

        // From here on the entries are WHERE fragments. SQLite accepts both = and == as equality,
        // so the two spellings used below behave the same.
        this.queries[MESSAGE_IDS] = "id=?";

        this.queries[CONVERSATION_ID] = "id=?";
        this.queries[CONVERSATION_IDS_AND_CONTACT_IDS] = "conversationid=?";
        this.queries[MESSAGE_IDS_AND_CREATED_ON] = "conversationid=? AND createdon=?";

        // The test is strictly older: for a stored modifiedon of 100, an incoming 150 updates,
        // while 100 or 90 match no row and upsertMessage falls back to an insert.
        this.queries[MESSAGES_AFTER_CREATED_ON] = "id=? AND modifiedon < ?";

        this.queries[MESSAGE_IDS_AND_WITHOUT_SENDER] = "conversationid==? AND senderid!=?";

        // With <=, a stored modifiedon of 100 is updated by an incoming 100 or 150, and is left
        // alone for an incoming 90.
        this.queries[UPSERTION_ORDER_PROTECTION] = "id=? AND modifiedon <=?";
        this.queries[MESSAGES_AND_ATTACHMENTS] = "messageid=?";

        // A single placeholder, so one binding matches exactly one id.
        this.queries[CONVERSATION_BY_TICKER_ID] = "id IN (?)";
        this.queries[CONVERSATIONS_BY_ISFAVORITE] = "isfavorite =?";
        this.queries[UNREAD_CONVERSATIONS] = "nrunread > 0";
        // time<? moves a read time only forward. With 500 stored, an update to 700 matches the
        // row, while an update to 400 matches nothing.
        this.queries[READ_UPTO_BY_CONVERSATION_AND_USER] = "conversationid =? AND userid=? AND time<?";

        this.queries[READ_UPTO] = "conversationid =?";

        this.queries[MESSAGE_ATTACHMENT] = "taskid=?";

        this.queries[CONVERSATION_IDS_BY_MUTED_TICK] = "mutedstate==? OR isfavoritestate==?";

        // The equality test means that a stored modifiedon of 100 with a bound value of 100
        // matches, while a stored 120 with a bound 100 does not.
        this.queries[CONVERSATIONS_BY_ANTI_REPLAY] = "id=? AND modifiedon ==?";

        this.queries[MESSAGE_ATTACHMENT_BY_MESSAGEID] = "messageid=?";
    }

    /**
     * Saves or updates a given conversation in the database.
     *
     * @param conversation the given conversation.
     * @return true if the conversation was successful saved or updated.
     */
    final boolean saveConversation(Conversation conversation) {
        // All reads and writes below share one transaction, so the existence check, the guarded
        // update, the per-field merges and the rebuilt member and read-time rows commit together
        // or not at all.
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        // One buffer is reused throughout. It first holds the base columns, is cleared for each
        // per-field update, and the insert helpers clear it again before each row.
        ContentValues values = new ContentValues();

        boolean result = false;
        // The base columns leave out nrunread, isfavorite, muted and their states.
        // insertConversation adds those for a new row, while an existing row gets them only
        // through the merge rules below.
        values.put("id", conversation.conversationId);
        values.put("topic", conversation.topic);
        values.put("ownerid", conversation.ownerId);
        values.put("createdon", conversation.createdOn);
        values.put("modifiedon", conversation.modifiedOn);
        values.put("avatarurl", conversation.avatarUrl);
        values.put("sound", conversation.sound);

        // oldestcached is only ever set to 1 here. When the flag is false the column is omitted,
        // so an update keeps whatever value is stored.
        if (conversation.oldestCached) {
            values.put("oldestcached", 1);
        }

        values.put("isgroup", (conversation.group ? 1 : 0));

        // A syncMarker of -1 means no marker. refreshedon is then omitted, and an existing stored
        // value stays.
        if (conversation.syncMarker != -1) {
            values.put("refreshedon", conversation.syncMarker);
        }


        try {
            // read current state of the conversation's runtime state
            // process the server update over it depending on both update states

            String[] whereArgs = new String[]{conversation.conversationId};

            // check to see if a conversation with the same id already exists
            Cursor existing = database.query(
                    "conversations",
                    null,
                    this.queries[CONVERSATION_ID],
                    whereArgs,
                    null,
                    null,
                    null);

            // With no stored row, result stays false, and control falls through to
            // insertConversation in the condition further down.
            if (!existing.moveToFirst()) {
                existing.close();
            } else {
                // These values are read before the guarded update, so they describe the stored
                // row, including the old modifiedon that the unread rule compares against.
                long lastModifiedServer = existing.getLong(existing.getColumnIndex("modifiedon"));

                int currentUnread = existing.getInt(existing.getColumnIndex("nrunread"));
                SyncState currentUnreadStatus = SyncState.getUpdateState(existing.getString(existing.getColumnIndex("nrunreadstate")));

                boolean currentIsFavorite = (existing.getInt(existing.getColumnIndex("isfavorite")) == 1);
                SyncState currentIsFavoriteStatus = SyncState.getUpdateState(existing.getString(existing.getColumnIndex("isfavoritestate")));

                boolean currentMuted = (existing.getInt(existing.getColumnIndex("muted")) == 1);
                SyncState currentMutedStatus = SyncState.getUpdateState(existing.getString(existing.getColumnIndex("mutedstate")));

                existing.close();

                // These two values feed UPSERTION_ORDER_PROTECTION, binding the id first and then
                // the incoming modifiedOn as decimal text.
                whereArgs = new String[]{conversation.conversationId, Long.toString(conversation.modifiedOn)};

                // only update when the stored conversation is not newer
                if (database.update("conversations",
                        values,
                        this.queries[UPSERTION_ORDER_PROTECTION],
                        whereArgs) > 0) {

                    // From here every per-field update and both deletes filter by id only, because
                    // the ordering guard has already passed.
                    whereArgs = new String[]{conversation.conversationId};

                    // For unread count:
                    // keep our value while it is pending and the server's one is not more recent,
                    // otherwise apply the server value

                    if (conversation.nrUnreadState == SyncState.UNKNOWN ||
                            (currentUnreadStatus == SyncState.PENDING &&
                                    conversation.modifiedOn <= lastModifiedServer)) {
                        // The local count wins when the server sent UNKNOWN, or when the local
                        // state is PENDING and the incoming modifiedOn is not later than the
                        // stored one. Since the guard let the update through, that second case
                        // happens only when both are equal, for example 100 and 100. The passed
                        // object is rewritten, so the caller sees the kept value.
                        conversation.setUnread(currentUnread, currentUnreadStatus);
                    } else {
                        // Otherwise the server's count and state are written. values is cleared
                        // first so only these two columns change.
                        values.clear();

                        values.put("nrunread", conversation.nrUnread);
                        values.put("nrunreadstate", conversation.nrUnreadState.getValue());

                        database.update(
                                "conversations",
                                values,
                                this.queries[CONVERSATION_ID],
                                whereArgs);
                    }

                    // For is favorite:
                    // keep our value while it is pending, otherwise apply the server value

                    if (conversation.isFavoriteState == SyncState.UNKNOWN ||
                            currentIsFavoriteStatus == SyncState.PENDING) {
                        // Unlike unread, a PENDING local favorite wins regardless of timestamps,
                        // and the local value and state are copied into the passed conversation.
                        conversation.setFavorite(currentIsFavorite, currentIsFavoriteStatus);
                    } else {
                        values.clear();

                        values.put("isfavorite", conversation.favorite ? 1 : 0);
                        values.put("isfavoritestate", conversation.isFavoriteState.getValue());

                        database.update(
                                "conversations",
                                values,
                                this.queries[CONVERSATION_ID],
                                whereArgs);
                    }

                    // For muted:
                    // keep our value while it is pending, otherwise apply the server value

                    if (conversation.mutedState == SyncState.UNKNOWN ||
                            currentMutedStatus == SyncState.PENDING) {
                        // As with favorite, a PENDING local muted flag wins without any timestamp
                        // comparison, and the passed conversation takes the stored value and
                        // state.
                        conversation.setMuted(currentMuted, currentMutedStatus);
                    } else {
                        values.clear();

                        values.put("muted", conversation.muted ? 1 : 0);
                        values.put("mutedstate", conversation.mutedState.getValue());

                        database.update(
                                "conversations",
                                values,
                                this.queries[CONVERSATION_ID],
                                whereArgs);
                    }


                    // Member rows and read-time rows are wiped here, so the inserts after this
                    // block rebuild them from the incoming conversation instead of mixing old and
                    // new entries.
                    database.delete(
                            "convcontacts",
                            "ccconversationid=?",
                            whereArgs);

                    database.delete(
                            "readupto",
                            "conversationid=?",
                            whereArgs);

                    // Marks the update path as done. Through short-circuit evaluation this skips
                    // insertConversation in the condition below.
                    result = true;
                }
            }

            // With result false, either no row existed or the stored row was newer.
            // insertConversation then tries a plain insert with values still holding the uncleared
            // base columns, and its result decides whether member and read-time rows are written.
            if (result ||
                ChatStore.insertConversation(
                    database,
                    conversation,
                    values)) {
                // Runs on both the update path and the insert path. The return values of the two
                // helpers are ignored.
                ChatStore.insertContacts(
                        database,
                        conversation,
                        values);

                ChatStore.insertReadUptoEntries(
                        database,
                        conversation,
                        values);

                result = true;
            }

            // Reached even when result is false, so whatever was written so far is committed.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;

    }

    /**
     * Update a given message as part of a given conversation.
     * As the message is updated, its attachment is upserted as well.
     * The update / upsert are done in the same transaction.
     *
     * @param message          an updated message.
     * @return true if the message was updated.
     */
    final boolean updateMessage(ChatMessage message) {
        boolean result;

        // Unlike saveMessage there is no modifiedon guard. Any stored row with this id is
        // overwritten, and a missing row is not inserted.
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        ContentValues values = new ContentValues();

        try {
            // fillMessageValues clears values first. The same buffer is then reused by
            // upsertAttachment once the update has consumed it.
            ChatStore.fillMessageValues(message, values);

            result = database.update(
                    "chatmessages",
                    values,
                    this.queries[MESSAGE_IDS],
                    new String[]{message.id}) > 0;

            if (result) {
                // The attachment is written only when the message row existed. isAttachment()
                // decides here, whereas upsertMessage checks the attachment field for null.
                if (message.isAttachment()) {
                    ChatStore.upsertAttachment(
                            database,
                            message.conversationId,
                            message.id,
                            message.attachment,
                            values);
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Delete a given message.
     * The message and its attachment are deleted as part of the same transaction.
     *
     * @param messageId   the given message identifier.
     * @return true if the message was deleted, otherwise false.
     */
    final boolean deleteMessage(String messageId) {
        boolean result;

        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        String[] whereArgs = new String[]{messageId};

        try {
            // result reflects only the message row. The attachment delete below runs either way,
            // with the same id bound to messageid.
            result = database.delete("chatmessages", this.queries[MESSAGE_IDS], whereArgs) > 0;

            database.delete("attachments", this.queries[MESSAGES_AND_ATTACHMENTS], whereArgs);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Replace a given message.
     * The previous message is deleted, together with its attachment if requested,
     * and the new message is upserted, all in the same transaction.
     *
     * @param messageId        the previous message identifier
     * @param deleteAttachment whether the previous message's attachment is deleted as well.
     * @param message          the new message.
     * @return always true.
     */
    final boolean replaceMessage(
            String messageId,
            boolean deleteAttachment,
            ChatMessage message) {

        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        try {
            String[] whereArgs = new String[]{messageId};

            // The old attachment is removed only when an old message row was actually deleted and
            // deleteAttachment is true. Short-circuit evaluation keeps the message delete first.
            if (database.delete("chatmessages", this.queries[MESSAGE_IDS], whereArgs) > 0 && deleteAttachment) {
                whereArgs = new String[]{messageId};
                database.delete("attachments", this.queries[MESSAGES_AND_ATTACHMENTS], whereArgs);
            }

            ContentValues values = new ContentValues();
            // The new message is upserted whether or not the old one existed. An exception here
            // rolls back the deletes above too, since all steps share one transaction.
            this.upsertMessage(
                    database,
                    message,
                    values);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // The upsert result is dropped, so the return value does not show whether the new message
        // was written.
        return true;
    }

    /**
     * Update the status of a given message.
     *
     * @param messageId an updated message id.
     * @param status    an updated message status.
     * @return true if the message was updated.
     */
    final boolean updateMessageStatus(String messageId, MessageStatus status) {
        boolean result;

        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            // Only the status column changes. It is stored as the MessageStatus value string, the
            // same form that fillMessageValues writes and readMessage parses with statusFromValue.
            values.put("status", status.getValue());

            result = database.update(
                    "chatmessages",
                    values,
                    this.queries[MESSAGE_IDS],
                    new String[]{messageId}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }


    /**
     * Saves or updates the given chat message.
     *
     * @param message         the given chat message.
     * @return true if the message was updated or inserted.
     */
    final boolean saveMessage(
            ChatMessage message) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        boolean result;

        try {
            // Uses a fresh ContentValues for each call. upsertMessage returns false when the
            // stored copy is as new or newer, and then no attachment is written.
            result = upsertMessage(
                    database,
                    message,
                    new ContentValues());

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Adds to the given list the distinct non-null sender identifiers of messages in the given conversation.
     *
     * @param conversationId the given conversation identifier.
     * @param senderIds      the given list to add related sender identifiers to.
     * @return the given list to add related sender identifiers to.
     */
    final List<String> collectSenderIds(String conversationId, List<String> senderIds) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        // The query is DISTINCT within the conversation, but entries already in senderIds are not
        // checked, so a non-empty list passed in can end up with repeated ids.
        Cursor sendersInConversation = database.rawQuery(
                this.queries[CONTACT_IDS_OF_INCOMING_MESSAGES_IN_CONVERSATION],
                new String[] {conversationId}
        );

        while (sendersInConversation.moveToNext()) {
            senderIds.add(sendersInConversation.getString(sendersInConversation.getColumnIndex("senderid")));
        }

        sendersInConversation.close();

        return senderIds;
    }

    /**
     * Deletes the messages of a conversation older than the given number of newest messages
     * not sent by the given user.
     *
     * @return the number of deleted messages, or 0 if the transaction was not committed.
     */
    final int deleteOlderMessages(String conversationId, String userId, int nrToKeep) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        int rows = 0;

        database.beginTransaction();

        try {
            // The subquery finds the createdon of the (nrToKeep+1)-th newest message whose sender
            // is not userId (OFFSET nrToKeep), and every message of the conversation older than
            // that is deleted, own messages included. Example: nrToKeep 2, other senders at 50,
            // 40, 30, 20 and an own message at 25: the cutoff is 30, so 20 and 25 go. With three
            // or fewer such messages the subquery yields NULL, the comparison is never true, and
            // nothing is deleted.
            int deleted = database.delete(
                    "chatmessages",
                    "conversationid=? AND createdon <  (SELECT createdon FROM chatmessages WHERE conversationid=? AND senderid !=? ORDER BY createdon DESC LIMIT 1 OFFSET ?)",
                    new String[]{
                            conversationId,
                            conversationId,
                            userId,
                            Integer.toString(nrToKeep)});

            // Messages were removed, so oldestcached is reset on the conversation. The deletion
            // commits only if that conversation row exists to be updated; otherwise endTransaction
            // rolls it back and 0 is returned.
            if (deleted != 0) {
                ContentValues values = new ContentValues();
                values.put("oldestcached", 0);

                if (database.update(
                        "conversations",
                        values,
                        this.queries[CONVERSATION_ID],
                        new String[]{conversationId}) > 0) {
                    database.setTransactionSuccessful();
                    rows = deleted;
                }
            } else {
                // Nothing was deleted, so the empty transaction commits and 0 is returned.
                database.setTransactionSuccessful();
                rows = deleted;
            }
        } catch (SQLException exception) {
            // the transaction is rolled back
        } finally {
            database.endTransaction();
        }

        return rows;
    }

    /**
     * Writes the local favorite flag with the caller's state and no modifiedon guard. Storing
     * PENDING here is what later makes saveConversation keep this value and
     * getPendingConversations list the row. Returns false when no conversation has this id.
     */
    final boolean updateFavorite(String conversationId, boolean favorite, SyncState state) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        ContentValues values = new ContentValues();

        boolean response;

        values.put("isfavorite", favorite ? 1 : 0);
        values.put("isfavoritestate", state.getValue());

        database.beginTransaction();

        try {
            response = database.update(
                    "conversations",
                    values,
                    this.queries[CONVERSATION_ID],
                    new String[]{conversationId}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return response;
    }

    /**
     * Same pattern as updateFavorite for the muted flag. A PENDING state written here survives
     * later saveConversation merges until a non-pending state replaces it.
     */
    final boolean updateMuted(String conversationId, boolean muted, SyncState state) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        ContentValues values = new ContentValues();

        boolean response;

        values.put("muted", muted ? 1 : 0);
        values.put("mutedstate", state.getValue());

        database.beginTransaction();

        try {
            response = database.update(
                    "conversations",
                    values,
                    this.queries[CONVERSATION_ID],
                    new String[]{conversationId}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return response;
    }

    /**
     * Unguarded single-column update. topic is one of saveConversation's base columns, so a later
     * save whose modifiedon passes the ordering guard overwrites it.
     */
    final boolean updateTopic(String conversationId, String topic) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        ContentValues values = new ContentValues();

        boolean response;

        values.put("topic", topic);

        database.beginTransaction();

        try {
            response = database.update(
                    "conversations",
                    values,
                    this.queries[CONVERSATION_ID],
                    new String[]{conversationId}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return response;
    }

    /**
     * Unguarded single-column update. avatarurl is also a base column of saveConversation, and a
     * later save that passes the ordering guard overwrites it.
     */
    final boolean updateAvatarUrl(String conversationId, String avatarUrl) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        ContentValues values = new ContentValues();

        boolean response;

        values.put("avatarurl", avatarUrl);

        database.beginTransaction();

        try {
            response = database.update(
                    "conversations",
                    values,
                    this.queries[CONVERSATION_ID],
                    new String[]{conversationId}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return response;
    }

    /**
     * Insert a given conversations contacts identifiers in the database.
     *
     * @param database     the given database to insert in.
     * @param values       the entity attribute values that are dynamically applied to a database row.
     * @param conversation the given conversation to save.
     * @return always false.
     */
    private static boolean insertContacts(
            SQLiteDatabase database,
            Conversation conversation,
            ContentValues values) {
        // Writes one convcontacts row per contact, with ccismember taken from
        // conversation.isMember. values is cleared for each row, so columns left from the caller's
        // earlier use do not reach the insert.
        for (Contact contact : conversation.contacts) {
            values.clear();

            values.put("ccconversationid", conversation.conversationId);
            values.put("ccuserid", contact.userId);
            values.put("ccismember", conversation.isMember(contact.userId) ? 1 : 0);


            database.insert(
                    "convcontacts",
                    null,
                    values);
        }

        return false;
    }

    /**
     * Insert a given conversations read upto entries in the database.
     *
     * @param database     the given database to insert in.
     * @param values       the entity attribute values that are dynamically applied to a database row.
     * @param conversation the given conversation to save.
     * @return always false.
     */
    private static boolean insertReadUptoEntries(
            SQLiteDatabase database,
            Conversation conversation,
            ContentValues values) {

        // Writes one readupto row per readTimes entry, keyed by user id. On its update path
        // saveConversation deletes the old rows first.
        for (Map.Entry<String, Long> entry : conversation.readTimes.entrySet()) {
            values.clear();

            values.put("conversationid", conversation.conversationId);
            values.put("userid", entry.getKey());
            values.put("time", entry.getValue());

            database.insert(
                    "readupto",
                    null,
                    values);
        }

        return false;
    }

    /**
     * Update a conversation in respect to a given user's last read time.
     *
     * @param conversationId the given conversation identifier.
     * @param userId         the given user identifier.
     * @param time           the user's new last read time.
     * @return true if the conversation's last read time was set for the given user.
     */
    final boolean updateReadUpTo(
            String conversationId,
            String userId,
            long time) {

        SQLiteDatabase database = this.database.getWritableDatabase();

        boolean result = false;

        database.beginTransaction();

        try {
            // The insert is tried first and reports false on any failure, including an existing
            // row for this conversation and user. The update then moves the time forward only:
            // with 500 stored, 700 updates, while 400 matches nothing and the method returns
            // false.
            if (!insertReadUpTo(
                    database,
                    conversationId,
                    userId,
                    time)) {

                ContentValues values = new ContentValues();

                values.put("time", time);

                result = database.update(
                        "readupto",
                        values,
                        this.queries[READ_UPTO_BY_CONVERSATION_AND_USER],
                        new String[]{conversationId, userId, Long.toString(time)}) > 0;
            } else {
                result = true;
            }

            // Commits only when something was written. A false result ends the transaction
            // unmarked, but nothing was changed in that case.
            if (result) {
                database.setTransactionSuccessful();
            }
        } catch (SQLException exception) {
            // the transaction is rolled back
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * insertOrThrow makes a failed insert raise an exception. The catch turns that, or any other
     * exception, into false, so updateReadUpTo cannot tell an existing row from another error.
     */
    private static boolean insertReadUpTo(
            SQLiteDatabase database,
            String conversationId,
            String userId,
            long time) {
        boolean response = false;

        ContentValues values = new ContentValues();

        values.put("conversationid", conversationId);
        values.put("userid", userId);
        values.put("time", time);

        try {
            if (database.insertOrThrow(
                    "readupto",
                    null,
                    values) != -1) {
                response = true;
            }
        } catch (Exception exception) {
            // the entry already exists
        }

        return response;
    }

    /**
     * Clear all chat data.
     *
     * @return true if all chat tables were cleared.
     */
    final boolean clearAll() {
        // All five chat tables are emptied in one transaction. An exception propagates after the
        // rollback, so true is returned only when every delete completed.
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        try {
            database.delete("conversations", null, null);
            database.delete("convcontacts", null, null);
            database.delete("chatmessages", null, null);
            database.delete("attachments", null, null);
            database.delete("readupto", null, null);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Delete a conversation from the database.
     *
     * @param conversationId the conversation identifier.
     * @return true if the conversation was deleted from the database.
     */
    final boolean deleteConversation(String conversationId) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        boolean result;

        try {
            String[] conversationIdFilter = new String[]{conversationId};
            // result follows only the conversations row. Member, message, attachment and read-time
            // rows with this id are deleted regardless, so they go even when the conversation row
            // was already absent.
            result = database.delete("conversations", "id=?", conversationIdFilter) > 0;
            database.delete("convcontacts", "ccconversationid=?", conversationIdFilter);

            database.delete("chatmessages", "conversationid=?", conversationIdFilter);
            database.delete("attachments", "conversationid=?", conversationIdFilter);
            database.delete("readupto", "conversationid=?", conversationIdFilter);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Finds the last message in a given conversation.
     *
     * @param database       the given database.
     * @param conversationId the conversation identifier.
     * @return the last message in a given conversation.
     */
    final ChatMessage getLastMessage(SQLiteDatabase database, String conversationId) {
        ChatMessage result = null;

        // Picks the newest message of the three listed kinds by createdon. readMessage can still
        // return null, for example for an attachment message without an attachment row, so null
        // comes back both for an empty conversation and for such a row.
        Cursor lastMessageCursor = database.rawQuery(
                this.queries[LAST_CHAT_MESSAGE_IN_CONVERSATION_BY_KIND],
                new String[]{
                        conversationId,
                        MessageKind.SYSTEM.getValue(),
                        MessageKind.TEXT.getValue(),
                        MessageKind.ATTACHMENT.getValue()});

        if (lastMessageCursor.moveToFirst()) {
            result = ChatStore.readMessage(
                    database,
                    lastMessageCursor);
        }

        lastMessageCursor.close();

        return result;
    }

    /**
     * Loads last messages of all conversations or of the conversations with the given identifiers.
     *
     * @param database        the given database.
     * @param lastMessageById the map of last messages identified by converation.
     * @param conversationIds the given conversation identifiers.
     */
    private void loadLastMessages(
            SQLiteDatabase database,
            HashMap<String, ChatMessage> lastMessageById,
            List<String> conversationIds) {

        // A null list means all conversations, and an empty list means none. Returning early also
        // avoids building an IN clause with no placeholders.
        if (conversationIds != null &&
                conversationIds.size() == 0) {
            return;
        }

        // The argument order must match the placeholder order: the three kinds for messagetype
        // come first, then the conversation ids.
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(MessageKind.SYSTEM.getValue());
        selectionArgs.add(MessageKind.TEXT.getValue());
        selectionArgs.add(MessageKind.ATTACHMENT.getValue());

        StringBuilder whereClause = new StringBuilder();
        whereClause.append(" WHERE ");

        // appendInClause is given the number of arguments the clause must cover, and 3 matches the
        // three kinds added above.
        StorageDatabase.appendInClause(
                whereClause,
                "messagetype",
                3);

        if (conversationIds != null) {
            whereClause.append(" AND ");
            StorageDatabase.appendInClause(
                    whereClause,
                    "conversationid",
                    conversationIds.size());

            selectionArgs.addAll(conversationIds);
        }

        // The built clause fills %1$s inside the grouped subquery, so the kind and id filters
        // apply when picking each conversation's MAX(createdon).
        Cursor conversationsLastMessages = database.rawQuery(
                String.format(this.queries[LAST_MESSAGE_IN_CONVERSATIONS], whereClause.toString()),
                selectionArgs.toArray(new String[selectionArgs.size()]));

        ChatMessage lastMessage;

        while (conversationsLastMessages.moveToNext()) {
            lastMessage = ChatStore.readMessage(database, conversationsLastMessages);

            if (lastMessage != null) {
                // Keyed by conversation id. When two rows tie on createdon, the one read later
                // replaces the earlier, and rows that readMessage cannot build are skipped.
                lastMessageById.put(lastMessage.conversationId, lastMessage);
            }
        }

        conversationsLastMessages.close();
    }

    /**
     * Inserts a given conversation.
     *
     * @param database     the given database.
     * @param conversation the conversation to save.
     * @param values       the entity attribute values that are dynamically applied to a database row.
     * @return true if the given conversation was inserted.
     */
    private static boolean insertConversation(SQLiteDatabase database, Conversation conversation, ContentValues values) {
        try {
            boolean result = true;

            // Adds the unread, favorite and muted columns to the base columns already in values,
            // so it must receive the buffer saveConversation filled and did not clear.
            values.put("nrunread", conversation.nrUnread);
            values.put("nrunreadstate", conversation.nrUnreadState.getValue());

            values.put("isfavorite", conversation.favorite ? 1 : 0);
            values.put("isfavoritestate", conversation.isFavoriteState.getValue());

            values.put("muted", conversation.muted ? 1 : 0);
            values.put("mutedstate", conversation.mutedState.getValue());

            // insertOrThrow turns a failed insert, such as one conflicting with an existing row,
            // into an exception that the catch below reports as false.
            if (database.insertOrThrow("conversations",
                    null,
                    values) == -1) {
                result = false;
            }

            return result;
        } catch (Exception exception) {
            // the conversation could not be inserted
        }

        return false;
    }

    /**
     * Gets all conversations from the given conversation list.
     *
     * @param result the list to hold conversations.
     * @return the given {@code List} with all conversations.
     */
    final List<Conversation> getAllConversations(List<Conversation> result) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        HashMap<String, ChatMessage> lastMessageByConversationId = new HashMap<>();

        // Last messages for every conversation are loaded in one query before the scan and then
        // matched by id, so a conversation with no qualifying message gets null. Read times are
        // not loaded here, unlike in getPendingConversations and getFavoriteConversations.
        this.loadLastMessages(
                database,
                lastMessageByConversationId,
                null);


        Cursor conversations = database.query("conversations",
                null,
                null,
                null,
                null,
                null,
                null);

        Conversation conversation;
        ChatMessage lastMessage;

        while (conversations.moveToNext()) {
            conversation = ChatStore.readConversation(conversations);

            lastMessage = lastMessageByConversationId.get(conversation.conversationId);

            conversation.lastMessage = lastMessage;

            result.add(conversation);
        }

        conversations.close();

        return result;
    }

    /**
     * Loads the given conversation's per user read times.
     *
     * @param database     the given database.
     * @param conversation the given conversation.
     */
    final void loadReadUpTo(SQLiteDatabase database, Conversation conversation) {
        Cursor readUptoEntries = database.query(
                "readupto",
                null,
                this.queries[READ_UPTO],
                new String[]{conversation.conversationId},
                null,
                null,
                null);

        while (readUptoEntries.moveToNext()) {
            // Each row becomes one user's read time on the conversation, identified by userid.
            conversation.setReadTime(
                    readUptoEntries.getString(readUptoEntries.getColumnIndex("userid")),
                    readUptoEntries.getLong(readUptoEntries.getColumnIndex("time")));
        }

        readUptoEntries.close();
    }

    /**
     * Inserts a given list of chat messages.
     * All messages are upserted as part of a single transaction.
     * The completely inserted messages are added to the given result list.
     *
     * @param messages a given list of messages to save.
     * @param result   the given list to add inserted messages to.
     * @return the given list to add inserted messages to.
     */
    final List<ChatMessage> insertMessages(List<ChatMessage> messages, List<ChatMessage> result) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        ContentValues values = new ContentValues();

        try {
            // values is shared by all messages. fillMessageValues clears it at the start of each
            // upsert, so attachment columns from the previous message never reach the next one.
            for (ChatMessage message : messages) {
                if (upsertMessage(
                        database,
                        message,
                        values)) {
                    // Collects only messages that were inserted or that replaced an older stored
                    // copy. Those skipped because a copy as new or newer exists are left out.
                    result.add(message);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception exception) {
            // On an exception the transaction is not marked successful, so every row of this call
            // rolls back, while messages already appended to result stay there.
            exception.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Adds the conversations whose muted or favorite state is pending to the given list.
     */
    public final List<Conversation> getPendingConversations(List<Conversation> filteredConversations) {
        // The same PENDING value is bound to both placeholders, so a row is returned when either
        // its muted or its favorite state is pending. Unread state is not checked.
        String pending = SyncState.PENDING.getValue();

        SQLiteDatabase database = this.database.getWritableDatabase();

        Cursor conversations = database.query("conversations",
                null,
                this.queries[CONVERSATION_IDS_BY_MUTED_TICK],
                new String[]{pending, pending},
                null,
                null,
                null);

        Conversation conversation;

        List<String> conversationIds = new ArrayList<>();

        while (conversations.moveToNext()) {
            conversation = ChatStore.readConversation(conversations);

            // Read times are loaded for each row while the cursor is open. Last messages are
            // fetched afterwards in one batch for the collected ids.
            this.loadReadUpTo(
                    database,
                    conversation);

            filteredConversations.add(conversation);

            conversationIds.add(conversation.conversationId);
        }

        conversations.close();

        HashMap<String, ChatMessage> lastMessageByConversationId = new HashMap<>();

        this.loadLastMessages(
                database,
                lastMessageByConversationId,
                conversationIds);

        ChatMessage lastMessage;

        // The loop covers the whole given list, so conversations the caller had already put in it
        // also get lastMessage set, which is null when their id was not among those queried.
        for (Conversation currentConversation : filteredConversations) {
            lastMessage = lastMessageByConversationId.get(currentConversation.conversationId);

            currentConversation.lastMessage = lastMessage;
        }

        return filteredConversations;
    }

    /**
     * Returns messages with the given status, optionally limited to the given kinds, oldest first.
     * readMessagesAfter is called with no marker and a limit of -1, so every row is read, and rows
     * that readMessage cannot build are dropped.
     */
    final List<ChatMessage> getMessagesByStatus(MessageStatus status,
                                                List<MessageKind> typesFilter,
                                                List<ChatMessage> result) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(status.getValue());

        StringBuilder where = new StringBuilder();
        where.append("status");
        where.append("==?");

        // A null typesFilter means every kind. Kind values are appended after the status value, so
        // the arguments match the status placeholder first and then the IN list.
        if (typesFilter != null) {
            for (MessageKind kind : typesFilter) {
                selectionArgs.add(kind.getValue());
            }

            where.append(" AND ");
            StorageDatabase.appendInClause(
                    where,
                    "messagetype",
                    typesFilter.size());
        }

        Cursor messages = database.query("chatmessages",
                null,
                where.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null,
                "createdon ASC");

        result = this.readMessagesAfter(database, messages, null, -1, result);

        messages.close();

        return result;
    }

    /**
     * Pages newest first through one conversation. A firstMessageCreatedOn of 0 or more keeps only
     * messages created at or before it, and an nrToRead of 0 or more caps the page. lastMessageId,
     * when not null, names one row that is skipped without being counted, which is why the LIMIT
     * is one above nrToRead: for 20, at most 21 rows are read, and 20 remain if the marker row is
     * among them.
     */
    final List<ChatMessage> getConversationMessages(String conversationId,
                                                    String lastMessageId,
                                                    long firstMessageCreatedOn,
                                                    int nrToRead,
                                                    List<MessageKind> typesFilter,
                                                    List<ChatMessage> result) {
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(conversationId);

        SQLiteDatabase database = this.database.getWritableDatabase();

        StringBuilder sqlString = new StringBuilder();
        sqlString.append("SELECT * FROM ");
        sqlString.append("chatmessages");
        // INDEXED BY makes SQLite use cmindexconvid. If that index does not exist, the statement
        // fails to prepare instead of falling back to another plan.
        sqlString.append(" INDEXED BY ");
        sqlString.append("cmindexconvid");
        sqlString.append(" WHERE ");
        sqlString.append("conversationid");
        sqlString.append("=? ");

        if (typesFilter != null) {
            for (MessageKind type : typesFilter) {
                selectionArgs.add(type.getValue());
            }

            sqlString.append(" AND ");
            StorageDatabase.appendInClause(
                    sqlString,
                    "messagetype",
                    typesFilter.size());
        }

        if (firstMessageCreatedOn >= 0) {
            sqlString.append(" AND ");
            sqlString.append("createdon");
            sqlString.append(" <=");
            // Appended as a decimal literal rather than bound. Only values of 0 or more reach
            // here, so the text holds digits only.
            sqlString.append(Long.toString(firstMessageCreatedOn));
        }

        sqlString.append(" ORDER BY ");
        sqlString.append("createdon");
        sqlString.append(" DESC");

        if (nrToRead >= 0) {
            sqlString.append(" LIMIT ");
            sqlString.append(Integer.toString(nrToRead + 1));
        }

        Cursor messages = database.rawQuery(
                sqlString.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]));

        result = this.readMessagesAfter(database, messages, lastMessageId, nrToRead, result);

        messages.close();

        return result;
    }

    /**
     * Reads the whole conversation newest first with no SQL limit or date filter, and
     * readMessagesBefore applies firstMessageCreatedOn and count in Java. Messages newer than the
     * marker are also added to the result, and only those at or before it count toward count.
     */
    final List<ChatMessage> getOlderMessages(String conversationId,
                                             long firstMessageCreatedOn,
                                             int count,
                                             List<MessageKind> typesFilter,
                                             List<ChatMessage> result) {

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(conversationId);

        SQLiteDatabase database = this.database.getWritableDatabase();

        StringBuilder sqlString = new StringBuilder();
        sqlString.append("SELECT * FROM ");
        sqlString.append("chatmessages");
        sqlString.append(" INDEXED BY ");
        sqlString.append("cmindexconvid");
        sqlString.append(" WHERE ");
        sqlString.append("conversationid");
        sqlString.append("=? ");

        if (typesFilter != null) {
            for (MessageKind type : typesFilter) {
                selectionArgs.add(type.getValue());
            }

            sqlString.append(" AND ");
            StorageDatabase.appendInClause(
                    sqlString,
                    "messagetype",
                    typesFilter.size());
        }

        sqlString.append(" ORDER BY ");
        sqlString.append("createdon");
        sqlString.append(" DESC");

        Cursor messages = database.rawQuery(
                sqlString.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]));


        // Example: marker 100, count 2, rows at 120, 110, 100, 90, 80. Rows 120 to 90 are all
        // added, the count reaches 2 at 90, and reading stops before 80.
        result = readMessagesBefore(database, messages, firstMessageCreatedOn, count, result);

        messages.close();

        return result;
    }

    /**
     * Writes the local unread count and state only if the stored modifiedon equals modifiedTstamp.
     * With 100 stored and 100 passed the row updates; once a sync has stored 120, the same call
     * changes nothing and returns false.
     */
    final boolean updateUnreadCount(String conversationId,
                                    int unreadCount,
                                    SyncState state,
                                    long modifiedTstamp) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        boolean result;
        database.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put("nrunread", unreadCount);
            values.put("nrunreadstate", state.getValue());

            result = database.update(
                    "conversations",
                    values,
                    this.queries[CONVERSATIONS_BY_ANTI_REPLAY],
                    new String[]{conversationId, Long.toString(modifiedTstamp)}) > 0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Replaces the whole favorite set with the given ids and marks every row SYNCED. All rows get
     * isfavorite 0 first, then the listed ids get 1, inside one transaction, so the cleared state
     * is never committed on its own. Ids with no stored row match nothing. Returns true whenever
     * no exception occurs.
     */
    final boolean updateFavorites(List<String> conversationIds) {
        // all favorites to false
        // then all listed favorites to true

        SQLiteDatabase database = this.database.getWritableDatabase();

        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("isfavoritestate", SyncState.SYNCED.getValue());
            values.put("isfavorite", 0);

            database.update(
                    "conversations",
                    values,
                    null,
                    null);

            values.clear();
            values.put("isfavoritestate", SyncState.SYNCED.getValue());
            values.put("isfavorite", 1);

            StringBuilder filter = new StringBuilder();
            StorageDatabase.appendInClause(
                    filter,
                    "id",
                    conversationIds.size());

            // The ids are bound as the IN arguments, one per placeholder, in list order.
            database.update(
                    "conversations",
                    values,
                    filter.toString(),
                    conversationIds.toArray(new String[conversationIds.size()]));

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Same shape as getPendingConversations, but selects rows whose isfavorite is 1, regardless of
     * isfavoritestate. Read times are loaded for each row and last messages in one batch.
     */
    final List<Conversation> getFavoriteConversations(List<Conversation> result) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        Cursor favoriteConversations = database.query("conversations",
                null,
                this.queries[CONVERSATIONS_BY_ISFAVORITE],
                new String[]{"1"},
                null,
                null,
                null);

        Conversation conversation;


        List<String> conversationIds = new ArrayList<>();

        while (favoriteConversations.moveToNext()) {
            conversation = ChatStore.readConversation(favoriteConversations);

            this.loadReadUpTo(
                    database,
                    conversation);

            result.add(conversation);

            conversationIds.add(conversation.conversationId);
        }

        favoriteConversations.close();

        HashMap<String, ChatMessage> lastMessageByConversationId = new HashMap<>();

        this.loadLastMessages(
                database,
                lastMessageByConversationId,
                conversationIds);

        ChatMessage lastMessage;

        // As in getPendingConversations, entries already in the given list also get lastMessage
        // set, which is null when their id was not queried.
        for (Conversation currentConversation : result) {
            lastMessage = lastMessageByConversationId.get(currentConversation.conversationId);

            currentConversation.lastMessage = lastMessage;
        }

        return result;
    }

    /**
     * Selects rows with nrunread above 0. It issues one getLastMessage query per conversation
     * while the outer cursor is open, instead of the batched loadLastMessages, and it does not
     * load read times.
     */
    final List<Conversation> getUnreadConversations(List<Conversation> result) {
        SQLiteDatabase database = this.database.getWritableDatabase();

        Cursor unreadConversations = database.query("conversations",
                null,
                this.queries[UNREAD_CONVERSATIONS],
                null,
                null,
                null,
                null);

        Conversation conversation;
        ChatMessage lastMessage;


        while (unreadConversations.moveToNext()) {
            conversation = ChatStore.readConversation(unreadConversations);

            lastMessage = this.getLastMessage(
                    database,
                    conversation.conversationId);

            conversation.lastMessage = lastMessage;

            result.add(conversation);
        }

        unreadConversations.close();

        return result;
    }

    /**
     * Builds a MessageAttachment from the attachments row of a message id, or returns null when
     * there is none. The type column picks a factory, and each kind reads only the columns that
     * factory takes; the default branch builds any other type as raw from mimetype, url and
     * thumbnail. If several rows match, only the first is used.
     */
    private static MessageAttachment getAttachment(
            SQLiteDatabase database,
            String messageId) {
        MessageAttachment result = null;

        Cursor attachmentCursor = database.query("attachments",
                null,
                "messageid=?",
                new String[]{messageId},
                null,
                null,
                null);

        if (attachmentCursor.moveToFirst()) {
            PayloadType type = MessageAttachment.parseAttachmentType(
                    attachmentCursor.getString(
                            attachmentCursor.getColumnIndex("type")));

            switch (type) {
                case DATA: {
                    // The preprocessor column holds the ordinal written by upsertAttachment, and
                    // it is turned back by indexing ProcessingResult.values(). Stored rows
                    // therefore depend on that enum's constant order, and an ordinal outside its
                    // range throws.
                    result = MessageAttachment.createData(
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("caption")),

                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")),
                            attachmentCursor.getInt(
                                    attachmentCursor.getColumnIndex("size")),
                            ProcessingResult.values()[attachmentCursor.getInt(
                                    attachmentCursor.getColumnIndex("preprocessor"))]);
                    break;
                }
                case REFERENCE: {
                    // parseReference turns the stored reference text back into a reference.
                    // upsertAttachment writes reference.getValue(), or NULL when there is no
                    // reference.
                    result = MessageAttachment.createReference(
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("caption")),
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")),
                            MessageAttachment.parseReference(attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("reference"))));
                    break;
                }
                case PLACE: {
                    // The place, sticker and popper kinds keep their extra payload in data0.
                    // upsertAttachment writes data1 as NULL, and nothing here reads it.
                    result = MessageAttachment.createPlace(
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("data0")));
                    break;
                }
                case STICKER: {
                    result = MessageAttachment.createSticker(
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("caption")),
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("data0")));
                    break;
                }
                case POPPER: {
                    result = MessageAttachment.createPopper(
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("data0")));
                    break;
                }
                case CONTACT: {
                    // Contact and call attachments are rebuilt from mimetype and url only. Any
                    // caption or thumbnail stored for them is ignored.
                    result = MessageAttachment.createContact(
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")));
                    break;
                }
                case CALL: {
                    result = MessageAttachment.createCall(
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")));
                    break;
                }
                default: {
                    result = MessageAttachment.createRaw(
                            new ParameterString(
                                    attachmentCursor.getString(
                                            attachmentCursor.getColumnIndex("mimetype"))),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("url")),
                            attachmentCursor.getString(
                                    attachmentCursor.getColumnIndex("thumbnailurl")));
                    break;
                }
            }
        }

        attachmentCursor.close();

        return result;
    }

    /**
     * Maps the current cursor row to a Conversation without moving the cursor, so callers advance
     * it. Read times and the last message are left for the caller, through loadReadUpTo and the
     * last-message lookups.
     */
    static Conversation readConversation(Cursor conversations) {
        Conversation conversation = new Conversation(
                conversations.getString(conversations.getColumnIndex("id")),
                conversations.getString(conversations.getColumnIndex("topic")),
                conversations.getString(conversations.getColumnIndex("ownerid")),
                conversations.getLong(conversations.getColumnIndex("createdon")),
                conversations.getLong(conversations.getColumnIndex("modifiedon")),
                conversations.getString(conversations.getColumnIndex("avatarurl")),
                null,
                conversations.getInt(conversations.getColumnIndex("isgroup")) == 1,
                conversations.getString(conversations.getColumnIndex("sound")));

        // refreshedon is NULL when saveConversation omitted it for a syncMarker of -1. syncMarker
        // then keeps whatever value the constructor gave it.
        if (!conversations.isNull(conversations.getColumnIndex("refreshedon"))) {
            conversation.syncMarker = conversations.getLong(conversations.getColumnIndex("refreshedon"));
        }

        conversation.setUnread(
                conversations.getInt(conversations.getColumnIndex("nrunread")),
                SyncState.getUpdateState(conversations.getString(conversations.getColumnIndex("nrunreadstate"))));


        conversation.setFavorite(
                conversations.getInt(conversations.getColumnIndex("isfavorite")) == 1,
                SyncState.getUpdateState(conversations.getString(conversations.getColumnIndex("isfavoritestate"))));

        conversation.setMuted(
                conversations.getInt(conversations.getColumnIndex("muted")) == 1,
                SyncState.getUpdateState(conversations.getString(conversations.getColumnIndex("mutedstate"))));

        // Only a stored 1 counts as true. deleteOlderMessages resets this to 0 after trimming
        // history.
        conversation.oldestCached = conversations.getInt(
                conversations.getColumnIndex("oldestcached")) == 1;

        return conversation;
    }

    /**
     * Writes a message if it is new or newer than the stored copy. The update fires only when a
     * row with this id has a strictly smaller modifiedon; otherwise an insert is tried, which
     * returns false when it fails, for example because the row exists. Example: stored 100 and
     * incoming 150 updates, while incoming 100 or 90 leads to an insert attempt. On success any
     * attachment is written too.
     */
    private boolean upsertMessage(
            SQLiteDatabase database,
            ChatMessage message,
            ContentValues values) {

        boolean result = false;

        ChatStore.fillMessageValues(message, values);

        // only update when the stored copy is older than the given message,
        // otherwise try to insert it

        String[] whereArgs = new String[]{message.id, Long.toString(message.modifiedOn)};

        if (database.update(
                "chatmessages",
                values,
                this.queries[MESSAGES_AFTER_CREATED_ON],
                whereArgs) > 0) {
            result = true;
        }

        if (!result) {
            result = ChatStore.insertMessageRow(
                    database,
                    values);
        }

        // The attachment is written only after the message row succeeded. values still holds the
        // message columns until upsertAttachment clears them.
        if (result) {
            if (message.attachment != null) {
                ChatStore.upsertAttachment(
                        database,
                        message.conversationId,
                        message.id,
                        message.attachment,
                        values);
            }

            result = true;
        }

        return result;
    }

    /**
     * insertOrThrow makes a failed insert raise an exception, which is swallowed and reported as
     * false, so callers cannot tell an existing id from another error.
     */
    private static boolean insertMessageRow(
            SQLiteDatabase database,
            ContentValues values) {
        boolean response = false;

        try {
            if (database.insertOrThrow(
                    "chatmessages",
                    null,
                    values) != -1) {
                response = true;
            }
        } catch (Exception exception) {
            // the message already exists
        }

        return response;

    }

    /**
     * Clears values and fills every chatmessages column from message. A null type is stored as
     * NULL. status is dereferenced directly, so it must not be null.
     */
    private static void fillMessageValues(
            ChatMessage message,
            ContentValues values) {
        values.clear();

        values.put("id", message.id);
        values.put("conversationid", message.conversationId);
        values.put("createdon", message.createdOn);
        values.put("modifiedon", message.modifiedOn);
        values.put("body", message.body);
        values.put("messagetype", message.type == null ? null : message.type.getValue());
        values.put("systemtype", message.systemType);
        values.put("status", message.status.getValue());
        values.put("senderid", message.senderId);
        values.put("sendername", message.senderName);
        values.put("taskid", message.taskId);
        values.put("seqnr", message.sequenceNr);
        values.put("sound", message.sound);
    }

    /**
     * Clears values and writes one attachments row for the message with replace, which SQLite runs
     * as INSERT OR REPLACE, so a row conflicting under the table's constraints is replaced rather
     * than kept. contentType and preprocessorState are dereferenced and must be non-null. Returns
     * false when replace reports -1.
     */
    private static boolean upsertAttachment(
            SQLiteDatabase database,
            String conversationId,
            String messageId,
            MessageAttachment attachment,
            ContentValues values) {
        values.clear();

        values.put("type", attachment.type.getValue());
        values.put("conversationid", conversationId);
        values.put("messageid", messageId);
        values.put("caption", attachment.caption);
        values.put("mimetype", attachment.contentType.source);
        values.put("url", attachment.url);
        values.put("thumbnailurl", attachment.thumbnailUrl);
        values.put("size", attachment.size);
        values.put("reference", attachment.reference == null ? null : attachment.reference.getValue());
        values.put("data0", attachment.data0);
        values.put("data1", (String) null);
        values.put("preprocessor", attachment.preprocessorState.ordinal());

        return database.replace(
                "attachments",
                null,
                values) != -1;
    }


    /**
     * Reads rows until the cursor ends or limit rows are counted. Any negative limit never equals
     * count, so every row is read, and 0 reads none. When marker is not null, the first row with
     * that id is skipped without being counted and no later row is checked; rows before the marker
     * are still read. Rows that readMessage cannot build are counted but not added.
     */
    private List<ChatMessage> readMessagesAfter(SQLiteDatabase database,
                                                Cursor messages,
                                                String marker,
                                                int limit,
                                                List<ChatMessage> result) {
        ChatMessage message;
        boolean read;
        int count = 0;

        read = marker == null;

        while (messages.moveToNext() && count != limit) {
            if (!read &&
                    marker.equals(messages.getString(
                            messages.getColumnIndex("id")))) {
                read = true;
                continue;
            }

            message = ChatStore.readMessage(database, messages);

            if (message != null) {
                result.add(message);
            }

            count++;
        }

        return result;
    }

    private List<ChatMessage> readMessagesBefore(SQLiteDatabase database,
                                                 Cursor messages,
                                                 long marker,
                                                 int limit,
                                                 List<ChatMessage> result) {
        ChatMessage message;
        int count = 0;

        while (messages.moveToNext() && count < limit) {
            message = ChatStore.readMessage(database, messages);

            if (message != null) {
                result.add(message);

                // Only rows created at or before the marker count toward limit, while newer rows
                // are still added. Rows that readMessage cannot build neither add nor count.
                if (message.createdOn <= marker) {
                    count++;
                }
            }
        }

        return result;
    }

    /**
     * Builds a ChatMessage from the current row according to its messagetype. It returns null when
     * the type is unknown, or when an attachment message has no id or no attachment row. Control
     * messages are built even when getAttachment returns null. Attachment and control rows each
     * run an extra query on the same database.
     */
    static ChatMessage readMessage(SQLiteDatabase database, Cursor messages) {
        ChatMessage message = null;

        MessageKind messageKind = ChatMessage.typeFromValue(
                messages.getString(messages.getColumnIndex("messagetype")));

        if (messageKind != null) {
            switch (messageKind) {
                case TEXT: {
                    message = ChatMessage.createText(
                            messages.getString(messages.getColumnIndex("id")),
                            messages.getInt(messages.getColumnIndex("seqnr")),
                            messages.getString(messages.getColumnIndex("conversationid")),
                            messages.getString(messages.getColumnIndex("senderid")),
                            messages.getString(messages.getColumnIndex("sendername")),
                            messages.getLong(messages.getColumnIndex("createdon")),
                            messages.getLong(messages.getColumnIndex("modifiedon")),
                            messages.getString(messages.getColumnIndex("sound")),
                            ChatMessage.statusFromValue(messages.getString(messages.getColumnIndex("status"))),
                            messages.getString(messages.getColumnIndex("body")));

                    break;
                }
                case ATTACHMENT: {
                    String messageId = messages.getString(messages.getColumnIndex("id"));
                    // A null id cannot look up an attachment row, so such a row yields null, and
                    // so does one whose attachment is missing.
                    if (messageId != null) {
                        MessageAttachment attachmentDescriptor = ChatStore.getAttachment(database, messageId);

                        if (attachmentDescriptor != null) {
                            message = ChatMessage.createAttachment(
                                    messages.getString(messages.getColumnIndex("id")),
                                    messages.getInt(messages.getColumnIndex("seqnr")),
                                    messages.getString(messages.getColumnIndex("conversationid")),
                                    messages.getString(messages.getColumnIndex("senderid")),
                                    messages.getString(messages.getColumnIndex("sendername")),
                                    messages.getLong(messages.getColumnIndex("createdon")),
                                    messages.getLong(messages.getColumnIndex("modifiedon")),
                                    messages.getString(messages.getColumnIndex("sound")),
                                    ChatMessage.statusFromValue(messages.getString(messages.getColumnIndex("status"))),
                                    attachmentDescriptor,
                                    messages.getString(messages.getColumnIndex("taskid")));

                        }
                    }

                    break;
                }
                case SYSTEM: {
                    // System messages take no sender id or sender name. Unlike other kinds, they
                    // read the systemtype column.
                    message = ChatMessage.createSystem(
                            messages.getString(messages.getColumnIndex("id")),
                            messages.getInt(messages.getColumnIndex("seqnr")),
                            messages.getString(messages.getColumnIndex("conversationid")),
                            messages.getLong(messages.getColumnIndex("createdon")),
                            messages.getLong(messages.getColumnIndex("modifiedon")),
                            messages.getString(messages.getColumnIndex("sound")),
                            ChatMessage.statusFromValue(messages.getString(messages.getColumnIndex("status"))),
                            messages.getString(messages.getColumnIndex("systemtype")),
                            messages.getString(messages.getColumnIndex("body")));
                    break;
                }
                case CONTROL: {
                    String messageId = messages.getString(messages.getColumnIndex("id"));

                    if (messageId != null) {
                        MessageAttachment attachmentDescriptor = ChatStore.getAttachment(database, messageId);

                        // Unlike attachment messages, a control message is created even when
                        // attachmentDescriptor is null; only a null id yields no message.
                        message = ChatMessage.createControl(
                                messages.getString(messages.getColumnIndex("id")),
                                messages.getInt(messages.getColumnIndex("seqnr")),

                                messages.getString(messages.getColumnIndex("conversationid")),
                                messages.getString(messages.getColumnIndex("senderid")),
                                messages.getString(messages.getColumnIndex("sendername")),
                                messages.getLong(messages.getColumnIndex("createdon")),
                                messages.getLong(messages.getColumnIndex("modifiedon")),

                                messages.getString(messages.getColumnIndex("sound")),
                                ChatMessage.statusFromValue(messages.getString(messages.getColumnIndex("status"))),

                                messages.getString(messages.getColumnIndex("body")),

                                attachmentDescriptor);
                    }
                    break;
                }
            }
        }

        return message;
    }
}
