/*
 * Backs a content provider with one SQLite database that holds contacts, conversations, accounts
 * and settings, plus views that pick the newest conversation per contact and filter rows to
 * logged-in accounts. Each incoming URI is matched to an integer code, and the code selects both
 * the table or view used and the set of URIs notified after a successful write. DBHelper creates
 * the schema on a fresh install and steps an older database forward version by version. During
 * applyBatch, notifications are collected instead of sent and are then delivered once the batch
 * ends. The two notification fields are shared between the batch and the write methods and are
 * guarded by the provider's monitor.
 */
package com.lanrodex.bobsled.datastore;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lanrodex.bobsled.account.AccountType;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BobsledProvider extends ContentProvider {
	
	private static final String TAG = BobsledProvider.class
	.getSimpleName();
	/**
	 * The file name the helper opens; changing it makes existing installs start with a new, empty
	 * database.
	 */
	private static final String DB_NAME = "boblsed.db";
	/**
	 * Raising this triggers onUpgrade with the old number, which only acts on versions 1 to 5, so
	 * a new version needs its own branch and step.
	 */
	private static final int DB_VERSION = 6;
	private static final String TABLE_CONTACTS = "facebook";
	private static final String TABLE_CONVERSATION = "conversation";
	private static final String TABLE_ACCOUNTS = "accounts";
	private static final String TABLE_SETTINGS = "settings";
	private static final String VIEW_LAST_CONVERSATION = "last_conversations";
	private static final String VIEW_LOGGEDIN_ACCOUNTS_CONTACTS = "loggedin_accounts_contacts";
	private static final String VIEW_LOGGEDIN_ACCOUNTS_CONVERSATIONS = "loggedin_accounts_conversations";
	private static final String VIEW_LOGGEDIN_ACCOUNTS_LAST_CONVERSATION = "loggedin_accounts_last_conversation";
	
	/**
	 * Filled by String.format during the 1-to-3 migration: uid and time are placed inside quotes,
	 * and the conversation type is placed as a bare number.
	 */
	private static final String INSERT_QUERY = "insert into conversation (uid,type,currenttime) values ('%s',%s,'%s')";
	
	/**
	 * These initializers run before the CONTENT_* fields are declared, but those fields are
	 * compile-time int constants and are inlined, so the matcher and maps see their real values.
	 */
	private static final UriMatcher sUriMatcher = uriMatcher();
	private static final Map<Integer, String> sTableMap = tableMap();
	/**
	 * Keyed by URI code; codes with no entry, such as chat history and the logged-in views, send
	 * no notifications when written through.
	 */
	private static final Map<Integer, Set<Uri>> sNotificationUris = tableNotificationUris();

	private static final int CONTENT_CONTACTS = 1;
	private static final int CONTENT_CONVERSATION = 2;
	private static final int CONTENT_CHAT_HISTORY = 3;
	private static final int CONTENT_ACCOUNTS = 4;
	private static final int CONTENT_SETTINGS = 5;
	
	private static final int CONTENT_LOGGEDIN_ACCOUNTS_CONTACTS = 6;
	private static final int CONTENT_LOGGEDIN_ACCOUNTS_CONVERSATIONS = 7;
	private static final int CONTENT_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS = 8;
	
	private DBHelper dbhelper;
	
	/**
	 * Set only inside the synchronized applyBatch and read inside the synchronized
	 * sendNotification(Uri), so both are accessed under the same lock.
	 */
	private boolean mApplyingBatch;
	/**
	 * Holds the URIs collected during a batch; it is a set, so a URI touched by many operations is
	 * notified once, and it is null outside a batch.
	 */
	private Set<Uri> mDelayedNotifications;
	
	@Override
	public boolean onCreate() {
		Log.setupInContext(getContext());
		Log.d(TAG, "Provider OnCreate");
		dbhelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * An unmatched URI gives a null table name; any exception from the database call is caught and
	 * logged, and the method returns 0 with no notification.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int count = 0;
		try {
			int code = sUriMatcher.match(uri);
			count = db.delete(sTableMap.get(code), selection, selectionArgs);
			// Notifications are sent only when rows actually changed, so a delete that matches
			// nothing does not wake observers.
			if (0 != count) {
				sendNotification(code);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to delete uri", e);
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Uri u = null;
		try {
			int code = sUriMatcher.match(uri);
			long i = db.insert(sTableMap.get(code), null, initialValues);
			// The insert returns -1 on failure; only a real row id is appended to the request URI
			// and returned, and otherwise the method returns null.
			if (-1 != i) {
				u = ContentUris.withAppendedId(uri, i);
				sendNotification(code);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to insert uri", e);
		}

		return u;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentResolver cr = getContext().getContentResolver();
		
		Cursor cursor = null;
		// The code is matched outside the try so the table choice can be checked below; a failed
		// query leaves the cursor null and the method returns null.
		int code = sUriMatcher.match(uri);
		try {
			String tableName = sTableMap.get(code);
			
			// Conversations are read through the last-conversation view
			if(CONTENT_CONVERSATION == code) {
				tableName = VIEW_LAST_CONVERSATION;
			}
			
			cursor = db.query(tableName, projection, selection,
					selectionArgs, null, null, sortOrder);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to query uri", e);
		}
		
		if(null != cursor) {
			// The cursor watches the requested URI, so it refreshes when sendNotification later
			// notifies that same URI from one of the code sets.
			cursor.setNotificationUri(cr, uri);
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int count = 0;
		try {
			int code = sUriMatcher.match(uri);
			count = db
					.update(sTableMap.get(code), values, where, whereArgs);
			if (0 != count) {
				sendNotification(code);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to update uri", e);
		}
		return count;
	}

	/**
	 * Synchronized, so a write from another thread that tries to notify blocks on
	 * sendNotification(Uri) until the batch finishes and then notifies directly.
	 */
	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// The operations run through this provider's insert, update and delete on the same thread;
		// while this flag is set, their notifications go into the set below.
		mApplyingBatch = true;
        mDelayedNotifications = new HashSet<Uri>();
        
		ContentProviderResult[] result;
		
		try {
			result = super.applyBatch(operations);
		}
		catch (OperationApplicationException e) {
            throw e;
        }
		finally {
			// The flag is cleared before flushing so the calls below notify right away instead of
			// adding to the set being iterated. The finally also runs when the batch fails, so
			// changes already applied are still announced.
			mApplyingBatch = false;
            for (Uri notificationUri : mDelayedNotifications) {
            	// Each collected URI is matched back to a code, and that code's whole set is
            	// notified instead of the URI alone; a URI whose code has no set sends nothing.
            	int code = sUriMatcher.match(notificationUri);
        		sendNotification(code);
            }
            mDelayedNotifications = null;
        }
		
		return result;
	}
	
	/**
	 * Expands one code into every URI whose data can change with it; for example, a contact write
	 * notifies the conversation URIs too, because the conversation views join contacts.
	 */
	private void sendNotification(int code) {
		Set<Uri> uris = sNotificationUris.get(code);
		if(null != uris) {
			for(Uri uri : uris) {
				sendNotification(uri);
			}
		}
	}
	
	private synchronized void sendNotification(Uri uri) {
		if (mApplyingBatch) {
			mDelayedNotifications.add(uri);
		}
		else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
	
	private void sendNotification(Uri uri, long id) {
        if (mApplyingBatch) 
        	sendNotification(uri);
        else 
        	sendNotification(ContentUris.withAppendedId(uri, id));
	}

	/**
	 * Creates the schema for new installs and migrates older databases; any step that throws
	 * during an upgrade is wrapped in a RuntimeException, which aborts opening the database.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private static final String OUTGOING_CALL = "Outgoing Call";
		
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			Log.d(TAG, "DBHelper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "OnCreate");
			
			createAccountsTable(db);
			
			createContactsTable(db);
			
			createConversationTable(db);
			
			createSettingsTable(db);
			
			createLastConversationView(db);
			
			createLoggedInAccountsContactsView(db);
			createLoggedInAccountsChatHistoryView(db);
			createLoggedInAccountsLastConverstationsView(db);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int fromVesion, int toVesion) {
			
			try {
				// Each branch runs the remaining steps in order up to version 6. Version 1 goes
				// through 3 by building the version-3 conversation table and filling it from
				// history, then drops the old history tables. A fromVersion outside 1 to 5 changes
				// nothing.
				if(fromVesion == 1) {
					createConversationTableV3(db);
					upgradeDatabaseFrom1To3(db);
					db.execSQL("DROP TABLE IF EXISTS history");
					db.execSQL("DROP TABLE IF EXISTS chat_history");
					
					upgradeDatabaseTo4(db);
					upgradeDatabaseTo5(db);
					upgradeDatabaseTo6(db);
				}
				else if(fromVesion == 2) {
					upgradeDatabaseFrom2To3(db);
					
					upgradeDatabaseTo4(db);
					upgradeDatabaseTo5(db);
					upgradeDatabaseTo6(db);
				}
				else if(fromVesion == 3) {
					upgradeDatabaseTo4(db);
					upgradeDatabaseTo5(db);
					upgradeDatabaseTo6(db);
				}
				else if(fromVesion == 4) {
					upgradeDatabaseTo5(db);
					upgradeDatabaseTo6(db);
				}
				else if(fromVesion == 5) {
					upgradeDatabaseTo6(db);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
			
		}
		
		/**
		 * Adds sender_id, then replaces every contact of type 3 and its conversations with one
		 * conversation row per chat_history message. After that it drops chat_history.
		 */
		private void upgradeDatabaseFrom2To3(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer("ALTER TABLE conversation ADD ");
			query.append("sender_id TEXT ");
			db.execSQL(query.toString());
			
			// The cursor reads chat_history, which the deletes below do not touch, so its rows are
			// still there to copy after type-3 data is cleared.
			String sql = "SELECT chat_id, sender_id, message, currenttime from chat_history order by currenttime DESC";
			Cursor cursor = db.rawQuery(sql, null);
			try {
			
			db.execSQL("DELETE FROM conversation WHERE uid IN (SELECT uid FROM facebook WHERE type = 3)".toString());
			db.execSQL("delete from facebook where type = 3".toString());
			
			int size = cursor.getCount();
			if(null != cursor && cursor.getCount() > 0) {
				for (int i = 0; i < size; i++) {
					cursor.moveToPosition(i);
					
					String chat_id = cursor.getString(cursor
							.getColumnIndex("chat_id"));
					
					String sender_id = cursor.getString(cursor
							.getColumnIndex("sender_id"));
					
					String message = cursor.getString(cursor
							.getColumnIndex("message"));
					
					String currenttime = cursor
							.getString(cursor
									.getColumnIndex("currenttime"));
					
					// The values are bound as arguments, so message text with quotes is stored as
					// written; every copied row gets conversation type 3.
					String insertQuery = "insert into conversation (uid,type,last_mess,sender_id,currenttime) values (?,3,?,?,?)";
					
					db.execSQL(insertQuery, new Object[]{chat_id,
									message, sender_id, currenttime});

				}
			}
			
			} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			}
			
			db.execSQL("DROP TABLE IF EXISTS chat_history");
		}
		
		/**
		 * Adds a type column to contacts with default 1, then writes one conversation row per
		 * history row into the newly created version-3 conversation table.
		 */
		private void upgradeDatabaseFrom1To3(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer("ALTER TABLE facebook ADD ");
			query.append("type INTEGER default 1");
			db.execSQL(query.toString());
						
			
			String sql = "SELECT facebook_id, inComing, currenttime, missed from history";
			Cursor cursor = db.rawQuery(sql, null);
			try {
			
			int size = cursor.getCount();
			if(null != cursor && cursor.getCount() > 0) {
				for (int i = 0; i < size; i++) {
					cursor.moveToPosition(i);
					
					String uid = cursor.getString(cursor
							.getColumnIndex("facebook_id"));
					
					String type = cursor.getString(cursor
							.getColumnIndex("inComing"));
					
					// Example: inComing "outgoing call" gives 2, because the match ignores case;
					// otherwise missed = 1 gives 0, and missed = 0 keeps 1.
					int converType = 1;
					
					String time = cursor
							.getString(cursor
									.getColumnIndex("currenttime"));

					// Converts the stored time text to epoch milliseconds written as a decimal
					// string. Text Date cannot parse throws, which onUpgrade's catch rethrows, so
					// the whole upgrade fails.
					Date date = new Date(time);
					time = date.getTime()+"";
					
					if(null != type && type.equalsIgnoreCase(OUTGOING_CALL)) {
						converType = 2;
					}
					else {
						int missed = cursor
								.getShort(cursor
										.getColumnIndex("missed"));
						if(1 == missed) {
							converType = 0;
						}
					}
					
					System.out.println("Upgrade Time "+time);

					String insertQuery = String
							.format(INSERT_QUERY, uid,
									converType,
									time);
					db.execSQL(insertQuery);

				}
			}
			
			} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			}
		}
		
		/**
		 * Creates accounts with a placeholder row, then gives contacts and conversations an
		 * account_id defaulting to 1. On the fresh accounts table the placeholder receives _id 1,
		 * so existing rows point to that account.
		 */
		private void upgradeDatabaseTo4(SQLiteDatabase db) {
			createAccountsTable(db);
			
			addFakeUserToAccountsTable(db);
			
			addFakeUserToContactsTable(db);
			
			addFakeUserToConversationsTable(db);
			
			createSettingsTable(db);
			
			createLastConversationView(db);
		}
		
		/**
		 * Remaps stored account types 1 and 4 to the AccountType values, in that order, and then
		 * adds the active and logged_in columns.
		 */
		private void upgradeDatabaseTo5(SQLiteDatabase db) {
			
			int fromType[] = new int[]{1, 4};
			int toType[] = new int[]{AccountType.Facebook.toInt(), AccountType.Email.toInt()};
			
			for(int i = 0; i < fromType.length; i++){
				StringBuffer query = new StringBuffer("UPDATE accounts SET type = "+Integer.toString(toType[i])+" WHERE type = "+Integer.toString(fromType[i]));
				db.execSQL(query.toString());
			}
			
			StringBuffer addActiveQuery = new StringBuffer("ALTER TABLE accounts ADD ");
			addActiveQuery.append("active INTEGER default 0");
			// The accounts table built in step 4 already has these columns, so the ALTER only runs
			// when the column is absent; adding an existing column would throw and fail the
			// upgrade.
			if(!hasColumn(db, TABLE_ACCOUNTS, "active"))
				db.execSQL(addActiveQuery.toString());
			
			StringBuffer addLoggedInQuery = new StringBuffer("ALTER TABLE accounts ADD ");
			addLoggedInQuery.append("logged_in INTEGER default 0");
			if(!hasColumn(db, TABLE_ACCOUNTS, "logged_in"))
				db.execSQL(addLoggedInQuery.toString());
		}
		
		private boolean hasColumn(SQLiteDatabase db, String table, String column) {
			// LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
			// getColumnIndex returns -1 exactly when the column is missing.
			Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
			try {
				return c.getColumnIndex(column) != -1;
			} finally {
				c.close();
			}
		}
		
		/**
		 * The three views use CREATE VIEW IF NOT EXISTS, so this step does nothing for views that
		 * already exist.
		 */
		private void upgradeDatabaseTo6(SQLiteDatabase db) {
			createLoggedInAccountsContactsView(db);
			createLoggedInAccountsChatHistoryView(db);
			createLoggedInAccountsLastConverstationsView(db);
		}
		
		private void createContactsTable(SQLiteDatabase db) {

			StringBuffer query = new StringBuffer("create table facebook(");
			query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
			query.append("account_id INTEGER default 1, ");
			query.append("uid TEXT, ");
			query.append("name TEXT, ");
			query.append("online TEXT, ");
			query.append("status TEXT, ");
			query.append("imageurl TEXT, ");
			query.append("pic TEXT, ");
			query.append("isFavorite INTEGER default 0, ");
			query.append("isdeleted INTEGER default 0, ");
			query.append("type INTEGER default 1);");
			db.execSQL(query.toString());
		}
		
		/**
		 * Used only when upgrading from version 1. It has no account_id column, which
		 * upgradeDatabaseTo4 adds afterwards.
		 */
		private void createConversationTableV3(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"create table conversation(");
			query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
			query.append("uid TEXT , ");
			query.append("type INTEGER , ");
			query.append("is_new bool default false , ");
			query.append("last_mess TEXT , ");
			query.append("sender_id TEXT,");
			query.append("currenttime TEXT ); ");
			db.execSQL(query.toString());
		}
		
		private void createConversationTable(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"create table conversation(");
			query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
			query.append("account_id INTEGER default 1, ");
			query.append("uid TEXT , ");
			query.append("type INTEGER , ");
			query.append("is_new INTEGER default 0, ");
			query.append("last_mess TEXT , ");
			query.append("sender_id TEXT,");
			query.append("currenttime TEXT ); ");
			db.execSQL(query.toString());
		}
		
		private void createAccountsTable(SQLiteDatabase db) {

			StringBuffer query = new StringBuffer("CREATE TABLE accounts(");
			query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
			query.append("uid TEXT, ");
			query.append("type INTEGER default 1, ");
			query.append("active INTEGER default 0, ");
			query.append("logged_in INTEGER default 0);");
			db.execSQL(query.toString());
		}
		
		private void createSettingsTable(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"CREATE TABLE settings(");
			query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
			query.append("account_id INTEGER default 1, ");
			query.append("key TEXT,");
			query.append("value TEXT ); ");
			db.execSQL(query.toString());
		}
		
		/**
		 * The inner query keeps the highest conversation _id for each uid and account pair that
		 * has a matching contact. That row is then joined to its contact's details; for example,
		 * rows 5 and 9 for the same uid and account produce only row 9.
		 */
		private void createLastConversationView(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"CREATE VIEW IF NOT EXISTS ");
			query.append(VIEW_LAST_CONVERSATION+" AS SELECT ");
			query.append("conversation._id AS _id, ");
			query.append("conversation.account_id AS account_id, ");
			query.append("conversation.uid AS uid, ");
			query.append("conversation.type AS type, ");
			query.append("conversation.is_new AS is_new, ");
			query.append("conversation.last_mess AS last_mess, ");
			query.append("conversation.sender_id AS sender_id, ");
			query.append("conversation.currenttime AS currenttime, ");
			query.append("facebook.name AS name, ");
			query.append("facebook.online AS online, ");
			query.append("facebook.status AS status, ");
			query.append("facebook.imageurl AS imageurl, ");
			query.append("facebook.pic AS pic, ");
			query.append("facebook.isFavorite AS isFavorite, ");
			// The contact's type is renamed to info_type so it does not clash with the
			// conversation's own type column.
			query.append("facebook.type AS info_type");
			query.append(" FROM conversation, facebook, (SELECT ");
			query.append(" MAX(c._id) id FROM conversation c, facebook f WHERE f.account_id = c.account_id AND f.uid = c.uid GROUP BY c.uid, c.account_id) temp ");
			// currenttime is TEXT, so this ordering compares strings; epoch-millisecond strings of
			// equal length still sort in time order.
			query.append(" WHERE conversation._id = temp.id AND conversation.account_id = facebook.account_id AND conversation.uid = facebook.uid ORDER BY conversation.currenttime DESC");
			db.execSQL(query.toString());
		}

		private void addFakeUserToAccountsTable(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer("INSERT INTO accounts (uid,type) VALUES ('_fakeUserId_', 1)");
			db.execSQL(query.toString());
		}
		
		private void addFakeUserToContactsTable(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer("ALTER TABLE facebook ADD ");
			query.append("account_id INTEGER default 1");
			db.execSQL(query.toString());
		}
		
		private void addFakeUserToConversationsTable(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer("ALTER TABLE conversation ADD ");
			query.append("account_id INTEGER default 1");
			db.execSQL(query.toString());
		}
		
		/**
		 * Only rows whose account has both active and logged_in nonzero pass the filter, so
		 * changing either flag changes what the view returns.
		 */
		private void createLoggedInAccountsContactsView(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"CREATE VIEW IF NOT EXISTS ");
			query.append(VIEW_LOGGEDIN_ACCOUNTS_CONTACTS+" AS SELECT ");
			query.append("c.* FROM "+TABLE_CONTACTS+" c, "+TABLE_ACCOUNTS+" a WHERE c.account_id = a._id AND a.active <>  0 AND a.logged_in <>  0");
			db.execSQL(query.toString());
		}
		
		private void createLoggedInAccountsChatHistoryView(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"CREATE VIEW IF NOT EXISTS ");
			query.append(VIEW_LOGGEDIN_ACCOUNTS_CONVERSATIONS+" AS SELECT ");
			query.append("c.* FROM "+TABLE_CONVERSATION+" c, "+TABLE_ACCOUNTS+" a WHERE c.account_id = a._id AND a.active <>  0 AND a.logged_in <>  0");
			db.execSQL(query.toString());
		}
		
		private void createLoggedInAccountsLastConverstationsView(SQLiteDatabase db) {
			StringBuffer query = new StringBuffer(
					"CREATE VIEW IF NOT EXISTS ");
			query.append(VIEW_LOGGEDIN_ACCOUNTS_LAST_CONVERSATION+" AS SELECT ");
			query.append("lc.* FROM "+VIEW_LAST_CONVERSATION+" lc, "+TABLE_ACCOUNTS+" a WHERE lc.account_id = a._id AND a.active <>  0 AND a.logged_in <>  0");
			db.execSQL(query.toString());
		}
	}
	
	/**
	 * A URI that matches none of these paths yields NO_MATCH (-1), which has no entry in either
	 * map.
	 */
	private static UriMatcher uriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(DBConstants.AUTHORITY,
				"facebook", CONTENT_CONTACTS);
		uriMatcher.addURI(DBConstants.AUTHORITY, "conversation",
				CONTENT_CONVERSATION);
		uriMatcher.addURI(DBConstants.AUTHORITY, "chat_history",
				CONTENT_CHAT_HISTORY);
		uriMatcher.addURI(DBConstants.AUTHORITY, "accounts", CONTENT_ACCOUNTS);
		uriMatcher.addURI(DBConstants.AUTHORITY, "settings", CONTENT_SETTINGS);
		uriMatcher.addURI(DBConstants.AUTHORITY, "loggedin_accounts_contacts", CONTENT_LOGGEDIN_ACCOUNTS_CONTACTS);
		uriMatcher.addURI(DBConstants.AUTHORITY, "loggedin_accounts_coversations", CONTENT_LOGGEDIN_ACCOUNTS_CONVERSATIONS);
		uriMatcher.addURI(DBConstants.AUTHORITY, "loggedin_accounts_last_conversations", CONTENT_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS);
		return uriMatcher;
	}

	private static Map<Integer, String> tableMap() {
		HashMap<Integer, String> tableMap = new HashMap<Integer, String>();
		tableMap.put(CONTENT_CONTACTS, TABLE_CONTACTS);
		tableMap.put(CONTENT_CONVERSATION, TABLE_CONVERSATION);
		// Chat history and conversation share one table, so writes through either code change the
		// same rows.
		tableMap.put(CONTENT_CHAT_HISTORY, TABLE_CONVERSATION);
		tableMap.put(CONTENT_ACCOUNTS, TABLE_ACCOUNTS);
		tableMap.put(CONTENT_SETTINGS, TABLE_SETTINGS);
		tableMap.put(CONTENT_LOGGEDIN_ACCOUNTS_CONTACTS, VIEW_LOGGEDIN_ACCOUNTS_CONTACTS);
		tableMap.put(CONTENT_LOGGEDIN_ACCOUNTS_CONVERSATIONS, VIEW_LOGGEDIN_ACCOUNTS_CONVERSATIONS);
		tableMap.put(CONTENT_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS, VIEW_LOGGEDIN_ACCOUNTS_LAST_CONVERSATION);
		return Collections.unmodifiableMap(tableMap);
	}

	/**
	 * Each set lists the URIs whose results can change when the keyed table is written; the
	 * accounts entry includes the logged-in views because they filter on account flags.
	 */
	private static Map<Integer, Set<Uri>> tableNotificationUris() {
		Map<Integer, Set<Uri>> uris = new HashMap<Integer, Set<Uri>>();

		Set<Uri> contactTableUris = new HashSet<Uri>();
		contactTableUris.add(DBConstants.URI_CONTACTS);
		contactTableUris.add(DBConstants.URI_CHAT_HISTORY);
		contactTableUris.add(DBConstants.URI_CONVERSATION);
		contactTableUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS);
		contactTableUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS);
		contactTableUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS);
		uris.put(CONTENT_CONTACTS, Collections.unmodifiableSet(contactTableUris));

		Set<Uri> conversationTableUris = new HashSet<Uri>();
		conversationTableUris.add(DBConstants.URI_CONVERSATION);
		conversationTableUris.add(DBConstants.URI_CHAT_HISTORY);
		conversationTableUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS);
		conversationTableUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS);
		uris.put(CONTENT_CONVERSATION, Collections.unmodifiableSet(conversationTableUris));
		
		Set<Uri> accountUris = new HashSet<Uri>();
		accountUris.add(DBConstants.URI_ACCOUNTS);
		accountUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS);
		accountUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS);
		accountUris.add(DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS);
		uris.put(CONTENT_ACCOUNTS, Collections.unmodifiableSet(accountUris));
		
		// Settings changes are not joined into any view, so only the settings URI is notified.
		Set<Uri> accountSettingsUris = new HashSet<Uri>();
		accountSettingsUris.add(DBConstants.URI_SETTINGS);
		uris.put(CONTENT_SETTINGS, Collections.unmodifiableSet(accountSettingsUris));
		
		return Collections.unmodifiableMap(uris);
	}

}
