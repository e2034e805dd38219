/*
 * Reads and writes contact rows and per-number message-delivery rows in the SQLite store supplied
 * by StorageDatabase, converting rows to objects through toContact and toDelivery. Each query
 * method appends to the list the caller passes in and returns that same list. Multi-row writes run
 * inside one transaction, and each item is added to the caller's result list only when its own
 * write succeeds. Contact saves go through upsertContact, which tries an update first and falls
 * back to an insert. loadConversationMembers joins contacts to conversation rows and attaches them
 * to Conversation objects the caller already holds.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class ContactDeliveryDao {
    StorageDatabase dbHelper;
    /**
     * SQL statements and WHERE fragments picked by array position, so changing an index or
     * reordering entries changes which statement every caller runs.
     */
    String[] queries;

    ContactDeliveryDao(StorageDatabase dbHelper) {
        this.dbHelper = dbHelper;
        String[] sqlArray = new String[17];
        this.queries = sqlArray;
        sqlArray[0] = "userid = ?";
        this.queries[1] = "userid = ? AND modifiedon < ?";
        this.queries[2] = "SELECT COUNT(*) FROM contacts";
        this.queries[3] = "SELECT * FROM contacts WHERE userid=?";
        this.queries[4] = "SELECT * FROM contacts WHERE userid!=?";
        this.queries[5] = "SELECT * FROM contacts ltb INNER JOIN convcontacts rtb  ON ltb.userid = rtb.ccuserid %1$s  ORDER BY rtb.ccconversationid";
        this.queries[6] = "SELECT * FROM contacts ltb INNER JOIN convcontacts rtb  ON ltb.userid = rtb.ccuserid WHERE rtb.ccconversationid =?";
        this.queries[7] = "SELECT * FROM msgdeliveries WHERE mobilenumber=?";
        this.queries[8] = "SELECT * FROM msgdeliveries";
        this.queries[9] = "SELECT mobilenumber FROM msgdeliveries WHERE refreshedon >=?";
        this.queries[10] = "SELECT mobilenumber FROM msgdeliveries WHERE refreshedon <?";
        this.queries[11] = "SELECT DISTINCT userid FROM contacts WHERE mobilenumber IS NOT NULL AND mobilenumber!='' AND modifiedon <?";
        this.queries[12] = "SELECT DISTINCT userid FROM contacts WHERE mobilenumber IS NOT NULL AND mobilenumber!='' AND modifiedon >=?";
        this.queries[13] = "userid = ?";
        this.queries[14] = "userid IN (?)";
        this.queries[15] = "SELECT * FROM contacts WHERE mobilenumber=?";
        this.queries[16] = "SELECT * FROM contacts WHERE userid!=? AND userid IN (SELECT ccuserid FROM convcontacts WHERE ccismember=1)";
    }

    /**
     * Both tables are emptied in one transaction, so either both deletes take effect or neither
     * does; true is returned whenever no exception escapes.
     */
    final boolean clearAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("contacts", null, null);
            db.delete("msgdeliveries", null, null);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    final List<MessageDelivery> getAllDeliveries(List<MessageDelivery> deliveries) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(this.queries[8], null);
        while (cursor.moveToNext()) {
            deliveries.add(toDelivery(cursor));
        }
        cursor.close();
        return deliveries;
    }

    /**
     * A null or empty deliveryVias list leaves the clause and arguments null, so every
     * msgdeliveries row is returned; otherwise the IN condition gets one bound argument per type,
     * taken from getValue().
     */
    final List<String> getNumbersByDeliveryVia(List<DeliveryType> deliveryVias, List<String> numbers) {
        String clause = null;
        String[] args = null;
        if (deliveryVias != null && deliveryVias.size() > 0) {
            StringBuilder clauseBuilder = new StringBuilder();
            StorageDatabase.appendInClause(clauseBuilder, "deliveryvia", deliveryVias.size());
            clause = clauseBuilder.toString();
            args = new String[deliveryVias.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = deliveryVias.get(i).getValue();
            }
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query("msgdeliveries", null, clause, args, null, null, null);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(cursor.getColumnIndex("mobilenumber")));
        }
        cursor.close();
        return numbers;
    }

    /**
     * Splits rows on refreshedon: for timeStamp 1000, a row refreshed at exactly 1000 is returned
     * when reverseComparison is false (>=) and excluded when it is true (<).
     */
    final List<String> getMobileNumbersByRefresh(long timeStamp, boolean reverseComparison, List<String> numbers) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(this.queries[reverseComparison ? 10 : 9], new String[]{Long.toString(timeStamp)});
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(cursor.getColumnIndex("mobilenumber")));
        }
        cursor.close();
        return numbers;
    }

    final List<MessageDelivery> saveDeliveries(List<MessageDelivery> deliveries, List<MessageDelivery> results) {
        boolean success;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            Iterator<MessageDelivery> it = deliveries.iterator();
            while (it.hasNext()) {
                MessageDelivery delivery = it.next();
                // A null entry counts as a failed write and is left out of results, but it does
                // not abort the transaction for the other entries.
                if (delivery == null) {
                    success = false;
                } else {
                    values.clear();
                    values.put("mobilenumber", delivery.mobileNumber);
                    values.put("deliveryvia", delivery.deliveryVia.getValue());
                    values.put("refreshedon", Long.valueOf(delivery.refreshedOn));
                    // replace deletes any conflicting row and inserts a new one; it returns the
                    // new row id, or -1 on failure, so only a positive id counts as saved.
                    success = db.replace("msgdeliveries", null, values) > 0;
                }
                if (success) {
                    results.add(delivery);
                }
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passes false to upsertContact, so an existing row is overwritten only when its stored
     * modifiedon is older than the incoming contact's.
     */
    final List<Contact> saveContacts(List<Contact> contacts, List<Contact> results) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (Contact contact : contacts) {
                if (upsertContact(db, contact, values, false)) {
                    results.add(contact);
                }
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passes true to upsertContact, so the row matching the user id is overwritten whatever its
     * stored modifiedon.
     */
    final boolean saveContact(Contact contact) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            boolean success = upsertContact(db, contact, values, true);
            db.setTransactionSuccessful();
            return success;
        } finally {
            db.endTransaction();
        }
    }

    final boolean setBlocked(String userId, boolean blocked) {
        boolean success = true;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("blocked", Integer.valueOf(blocked ? 1 : 0));
            // No matching user id means zero rows updated, which is reported as failure.
            if (db.update("contacts", values, this.queries[13], new String[]{userId}) <= 0) {
                success = false;
            }
            // The transaction is committed only on success; on failure endTransaction rolls it
            // back.
            if (success) {
                db.setTransactionSuccessful();
            }
            return success;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole blocked set: every contact is unblocked first, then only the listed ids
     * are blocked. A null or empty list leaves everyone unblocked.
     */
    final boolean setBlockedUsers(List<String> userIds) {
        boolean success = true;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("blocked", 0);
            db.update("contacts", values, null, null);
            if (userIds != null && userIds.size() > 0) {
                values.put("blocked", 1);
                // one placeholder per user id
                StringBuilder placeholders = new StringBuilder();
                String[] args = new String[userIds.size()];
                for (int i = 0; i < args.length; i++) {
                    placeholders.append(i == 0 ? "?" : ", ?");
                    args[i] = String.valueOf(userIds.get(i));
                }
                // For ids [a, b] this runs with "userid IN (?, ?)" and args {"a", "b"}.
                boolean res = db.update("contacts", values, "userid IN (" + placeholders + ")", args) > 0;
                if (res) {
                    db.setTransactionSuccessful();
                } else {
                    // When none of the listed ids match a row, the transaction is left
                    // uncommitted, so the reset of all blocked flags above is rolled back too and
                    // false is returned.
                    success = res;
                }
            } else {
                db.setTransactionSuccessful();
            }
            return success;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every contact except userId. With memberContacts it keeps only contacts that have
     * ccismember=1 in at least one convcontacts row. A null userId returns the list unchanged.
     */
    final List<Contact> getContacts(String userId, List<Contact> contactList, boolean memberContacts) {
        if (userId != null) {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            Cursor cursor = null;
            String[] args = {userId};
            if (memberContacts) {
                cursor = db.rawQuery(this.queries[16], args);
            } else {
                cursor = db.rawQuery(this.queries[4], args);
            }
            while (cursor.moveToNext()) {
                contactList.add(toContact(cursor));
            }
            cursor.close();
        }
        return contactList;
    }

    /**
     * Adds contacts to each passed Conversation's contacts list, and adds their ids as members
     * where the join row marks ccismember as 1. Only conversations in the passed list are filled;
     * an empty list returns before any query.
     */
    final void loadConversationMembers(List<Conversation> conversations, boolean forContacts) {
        if (conversations.size() == 0) {
            return;
        }
        String[] conversationIds = new String[conversations.size()];
        // Maps each id to its Conversation; if two conversations share an id, the later one wins
        // and the earlier receives no contacts.
        HashMap<String, Conversation> conversationsMap = new HashMap<>();
        int idx = 0;
        for (Conversation conv : conversations) {
            conversationsMap.put(conv.conversationId, conv);
            conversationIds[idx] = conv.conversationId;
            idx++;
        }
        // Shares one Contact instance across all conversations that contain the same user, so each
        // row is converted at most once per call.
        HashMap<String, Contact> contacts = new HashMap<>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        StringBuilder whereClauseBuilder = new StringBuilder();
        // When forContacts is true, the query is narrowed in SQL to the given conversation ids;
        // otherwise every join row is read and filtered below through conversationsMap.
        if (forContacts && conversationIds.length > 0) {
            whereClauseBuilder.append(" WHERE ");
            StorageDatabase.appendInClause(whereClauseBuilder, "rtb.ccconversationid", conversationIds.length);
        }
        // The format call puts the WHERE text, or an empty string, into the %1$s slot of the join
        // query. Binding arguments are passed only when that WHERE text was added, so their count
        // matches its placeholders.
        Cursor cursor = db.rawQuery(String.format(this.queries[5], whereClauseBuilder.toString()), (forContacts && conversationIds.length > 0) ? conversationIds : null);
        Conversation conversation = null;
        while (cursor.moveToNext()) {
            String conversationId = cursor.getString(cursor.getColumnIndex("ccconversationid"));
            if (conversationsMap.containsKey(conversationId)) {
                String contactId = cursor.getString(cursor.getColumnIndex("userid"));
                Contact contact = null;
                if (contacts.containsKey(contactId)) {
                    contact = contacts.get(contactId);
                } else {
                    contact = toContact(cursor);
                    contacts.put(contact.userId, contact);
                }
                // Rows come ordered by ccconversationid, so the map lookup runs again only when a
                // new group of rows begins.
                if (conversation == null || !conversationId.equals(conversation.conversationId)) {
                    conversation = conversationsMap.get(conversationId);
                }
                conversation.contacts.add(contact);
                boolean isMember = cursor.getInt(cursor.getColumnIndex("ccismember")) == 1;
                if (isMember) {
                    conversation.addMember(contact.userId);
                }
            }
        }
        cursor.close();
    }

    /**
     * Update-then-insert: with overrideModifiedOn false the update matches only when the stored
     * modifiedon is older. For a stored value of 100, an incoming 150 updates the row, while an
     * incoming 100 or 90 updates nothing and an insert is tried instead.
     */
    private boolean upsertContact(SQLiteDatabase db, Contact contact, ContentValues values, boolean overrideModifiedOn) {
        String[] args;
        String whereClause;
        values.clear();
        values.put("userid", contact.userId);
        values.put("firstname", contact.firstName);
        values.put("lastname", contact.lastName);
        values.put("mobilenumber", contact.mobileNumber);
        values.put("avatarurl", contact.avatarUrl);
        values.put("modifiedon", Long.valueOf(contact.modifiedOn));
        values.put("country", contact.country);
        values.put("language", contact.language);
        values.put("email", contact.email);
        if (overrideModifiedOn) {
            args = new String[]{contact.userId};
            whereClause = this.queries[0];
        } else {
            args = new String[]{contact.userId, Long.toString(contact.modifiedOn)};
            whereClause = this.queries[1];
        }
        boolean updated = db.update("contacts", values, whereClause, args) > 0;
        // When no row was updated, the result depends only on the insert attempt.
        if (!updated) {
            updated = insertContact(db, values);
        }
        return updated;
    }

    /**
     * Any exception from insertOrThrow, such as a constraint failure, is turned into false rather
     * than passed to the caller.
     */
    private static boolean insertContact(SQLiteDatabase db, ContentValues values) {
        try {
            long id = db.insertOrThrow("contacts", null, values);
            return id != -1;
        } catch (Exception e) {
            return false;
        }
    }

    static MessageDelivery toDelivery(Cursor cursor) {
        return new MessageDelivery(cursor.getString(cursor.getColumnIndex("mobilenumber")), MessageDelivery.parseDeliveryVia(cursor.getString(cursor.getColumnIndex("deliveryvia"))), cursor.getLong(cursor.getColumnIndex("refreshedon")));
    }

    /**
     * The blocked column maps to true only when it holds 1; any other stored value reads as false.
     */
    static Contact toContact(Cursor cursor) {
        return new Contact(cursor.getString(cursor.getColumnIndex("userid")), cursor.getString(cursor.getColumnIndex("firstname")), cursor.getString(cursor.getColumnIndex("lastname")), cursor.getString(cursor.getColumnIndex("mobilenumber")), cursor.getString(cursor.getColumnIndex("avatarurl")), cursor.getLong(cursor.getColumnIndex("modifiedon")), cursor.getInt(cursor.getColumnIndex("blocked")) == 1, cursor.getString(cursor.getColumnIndex("country")), cursor.getString(cursor.getColumnIndex("language")), cursor.getString(cursor.getColumnIndex("email")));
    }
}
