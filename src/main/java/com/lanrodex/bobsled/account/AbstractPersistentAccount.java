package com.lanrodex.bobsled.account;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanrodex.bobsled.util.DBConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An account kept in BobsledProvider: one row of the accounts table (uid, type and the active and
 * logged_in flags) and, in the settings table, one key/value row per property under that row's
 * _id. Subclasses keep their own fields as properties through putString/getString and friends.
 * Setters change only this object; AccountManager.setAccount writes it back.
 */
@ThreadSafe
public abstract class AbstractPersistentAccount implements Account {
    private static final String TAG = AbstractPersistentAccount.class.getSimpleName();

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_UID = "uid";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_ACTIVE = "active";
    private static final String COLUMN_LOGGED_IN = "logged_in";
    private static final String COLUMN_ACCOUNT_ID = "account_id";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    private static final String KEY_CONFIRMED = "confirmed";
    private static final String KEY_VOICE_TOKEN = "voice_token";
    private static final String KEY_SIP_URI = "sip_uri";
    private static final String KEY_BASE_SIP_URI = "base_sip_uri";
    private static final String KEY_ALIAS_SIP_URI = "alias_sip_uri";
    private static final String KEY_HOME_COUNTRY_ID = "home_country_id";
    private static final String KEY_LAST_LOGGED_IN = "last_logged_in";

    @Nonnull private final AccountId mId;

    @GuardedBy("this") private boolean mActive;
    @GuardedBy("this") private boolean mLoggedIn;
    /**
     * A key may map to null: the property was set to null and is stored that way.
     */
    @GuardedBy("this") private final Map<String, String> mProperties = new HashMap<String, String>();

    protected AbstractPersistentAccount(@Nonnull AccountId id) {
        mId = id;
    }

    @Override
    @Nonnull
    public AccountId getId() {
        return mId;
    }

    @Override
    public synchronized boolean isActive() {
        return mActive;
    }

    @Override
    public synchronized void setActive(boolean active) {
        mActive = active;
    }

    @Override
    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Logging in also stamps the time, which getPrimaryAccount uses to prefer the latest login.
     */
    @Override
    public void setLoggedIn(boolean loggedIn) {
        synchronized (this) {
            mLoggedIn = loggedIn;
        }
        if (loggedIn) {
            putLong(KEY_LAST_LOGGED_IN, System.currentTimeMillis());
        }
    }

    @Override
    public long getLastLoggedInTimestamp() {
        return getLong(KEY_LAST_LOGGED_IN, 0);
    }

    /**
     * Whether the account server reports the account as confirmed (authenticated).
     */
    public boolean isConfirmed() {
        return getBoolean(KEY_CONFIRMED, false);
    }

    public void setConfirmed(boolean confirmed) {
        putBoolean(KEY_CONFIRMED, confirmed);
    }

    @Override
    @Nullable
    public String getVoiceToken() {
        return getString(KEY_VOICE_TOKEN);
    }

    public void setVoiceToken(@Nullable String voiceToken) {
        putString(KEY_VOICE_TOKEN, voiceToken);
    }

    public void setSipUri(@Nullable String sipUri) {
        putString(KEY_SIP_URI, sipUri);
    }

    public void setBaseSipUri(@Nullable String baseSipUri) {
        putString(KEY_BASE_SIP_URI, baseSipUri);
    }

    @Nullable
    public String getAliasSipUri() {
        return getString(KEY_ALIAS_SIP_URI);
    }

    public void setAliasSipUri(@Nullable String aliasSipUri) {
        putString(KEY_ALIAS_SIP_URI, aliasSipUri);
    }

    @Override
    @Nullable
    public String getAlias() {
        String alias = getAliasSipUri();
        if (alias != null) {
            int colon = alias.indexOf(':');
            if (colon >= 0) {
                alias = alias.substring(colon + 1);
            }
            int at = alias.indexOf('@');
            if (at >= 0) {
                alias = alias.substring(0, at);
            }
        }
        return alias;
    }

    /**
     * The two letter id of the home country the account server holds for the user.
     */
    @Nullable
    public String getHomeCountryId() {
        return getString(KEY_HOME_COUNTRY_ID);
    }

    public void setHomeCountryId(@Nullable String homeCountryId) {
        putString(KEY_HOME_COUNTRY_ID, homeCountryId);
    }

    protected synchronized void putString(@Nonnull String key, @Nullable String value) {
        mProperties.put(key, value);
    }

    @Nullable
    protected synchronized String getString(@Nonnull String key) {
        return mProperties.get(key);
    }

    protected void putBoolean(@Nonnull String key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    /**
     * defaultValue when the property was never set or is stored as null.
     */
    protected boolean getBoolean(@Nonnull String key, boolean defaultValue) {
        String value = getString(key);
        return (value != null) ? Boolean.parseBoolean(value) : defaultValue;
    }

    protected void putLong(@Nonnull String key, long value) {
        putString(key, Long.toString(value));
    }

    /**
     * defaultValue when the property was never set, is null or is not a number.
     */
    protected long getLong(@Nonnull String key, long defaultValue) {
        String value = getString(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Property " + key + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    /**
     * Replaces the flags and properties with what the database holds for this account. Leaves the
     * object as it is when the account has no row yet.
     */
    void readFromDatabase(@Nonnull ContentResolver resolver) {
        final Cursor accountCursor = resolver.query(DBConstants.URI_ACCOUNTS,
                null,
                COLUMN_TYPE + " = ? AND " + COLUMN_UID + " = ?",
                new String[] {mId.type.toSqlString(), mId.id},
                null);
        if (accountCursor == null) {
            return;
        }
        long rowId = -1;
        boolean active = false;
        boolean loggedIn = false;
        if (accountCursor.moveToFirst()) {
            rowId = accountCursor.getLong(accountCursor.getColumnIndex(COLUMN_ID));
            active = accountCursor.getInt(accountCursor.getColumnIndex(COLUMN_ACTIVE)) != 0;
            loggedIn = accountCursor.getInt(accountCursor.getColumnIndex(COLUMN_LOGGED_IN)) != 0;
        }
        accountCursor.close();
        if (rowId < 0) {
            return;
        }

        final Map<String, String> properties = new HashMap<String, String>();
        final Cursor settingsCursor = resolver.query(DBConstants.URI_SETTINGS,
                new String[] {COLUMN_KEY, COLUMN_VALUE},
                COLUMN_ACCOUNT_ID + " = ?",
                new String[] {Long.toString(rowId)},
                null);
        if (settingsCursor != null) {
            while (settingsCursor.moveToNext()) {
                properties.put(settingsCursor.getString(0), settingsCursor.getString(1));
            }
            settingsCursor.close();
        }

        synchronized (this) {
            mActive = active;
            mLoggedIn = loggedIn;
            mProperties.clear();
            mProperties.putAll(properties);
        }
    }

    /**
     * Writes the account row (inserting it the first time) and replaces the account's settings
     * rows with the current properties, in one batch.
     */
    void writeToDatabase(@Nonnull ContentResolver resolver) {
        final ContentValues accountValues = new ContentValues();
        final Map<String, String> properties;
        synchronized (this) {
            accountValues.put(COLUMN_UID, mId.id);
            accountValues.put(COLUMN_TYPE, mId.type.toInt());
            accountValues.put(COLUMN_ACTIVE, mActive ? 1 : 0);
            accountValues.put(COLUMN_LOGGED_IN, mLoggedIn ? 1 : 0);
            properties = new HashMap<String, String>(mProperties);
        }

        long rowId = -1;
        final Cursor cursor = resolver.query(DBConstants.URI_ACCOUNTS,
                new String[] {COLUMN_ID},
                COLUMN_TYPE + " = ? AND " + COLUMN_UID + " = ?",
                new String[] {mId.type.toSqlString(), mId.id},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
            cursor.close();
        }

        if (rowId < 0) {
            final Uri uri = resolver.insert(DBConstants.URI_ACCOUNTS, accountValues);
            if (uri != null) {
                rowId = ContentUris.parseId(uri);
            }
        } else {
            resolver.update(DBConstants.URI_ACCOUNTS, accountValues,
                    COLUMN_ID + " = ?", new String[] {Long.toString(rowId)});
        }
        if (rowId < 0) {
            Log.e(TAG, "Failed to store account " + mId);
            return;
        }

        final String accountId = Long.toString(rowId);
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(properties.size() + 1);
        operations.add(ContentProviderOperation.newDelete(DBConstants.URI_SETTINGS)
                .withSelection(COLUMN_ACCOUNT_ID + " = ?", new String[] {accountId})
                .build());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            operations.add(ContentProviderOperation.newInsert(DBConstants.URI_SETTINGS)
                    .withValue(COLUMN_ACCOUNT_ID, rowId)
                    .withValue(COLUMN_KEY, property.getKey())
                    .withValue(COLUMN_VALUE, property.getValue())
                    .build());
        }
        try {
            resolver.applyBatch(DBConstants.AUTHORITY, operations);
        } catch (Exception e) {
            Log.e(TAG, "Failed to store the settings of account " + mId, e);
        }
    }
}
