package com.lanrodex.bobsled.util;

import android.net.Uri;

/**
 * Authority and content URIs of datastore.BobsledProvider. Each path is one that the provider's
 * UriMatcher accepts, so a URI here reaches the table or view the provider maps it to.
 */
public final class DBConstants {

	/**
	 * The provider's authority, as the manifest declares it.
	 */
	public static final String AUTHORITY = "com.lanrodex.bobsled.provider";

	private static final String CONTENT = "content://" + AUTHORITY + "/";

	/** The contacts table ("facebook"). */
	public static final Uri URI_CONTACTS = Uri.parse(CONTENT + "facebook");

	/** Written to the conversation table; read through the last-conversation view. */
	public static final Uri URI_CONVERSATION = Uri.parse(CONTENT + "conversation");

	/** Every row of the conversation table, read and written directly. */
	public static final Uri URI_CHAT_HISTORY = Uri.parse(CONTENT + "chat_history");

	public static final Uri URI_ACCOUNTS = Uri.parse(CONTENT + "accounts");

	/** Key and value pairs per account (account_id, key, value). */
	public static final Uri URI_SETTINGS = Uri.parse(CONTENT + "settings");

	/** Contacts of the accounts that are both active and logged in. */
	public static final Uri URI_LOGGEDIN_ACCOUNTS_CONTACTS = Uri.parse(CONTENT + "loggedin_accounts_contacts");

	/**
	 * Conversations of the accounts that are both active and logged in. The path is spelled as
	 * the provider matches it.
	 */
	public static final Uri URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS = Uri.parse(CONTENT + "loggedin_accounts_coversations");

	/** The last conversation with each contact, for the accounts that are active and logged in. */
	public static final Uri URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS = Uri.parse(CONTENT + "loggedin_accounts_last_conversations");

	private DBConstants() {
	}
}
