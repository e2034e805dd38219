package com.lanrodex.bobsled.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthIdentity;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthIdentity;
import com.lanrodex.bobsled.util.DBConstants;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * AccountManager keeps track of the different accounts in the system
 * {@see Account}. Also sends notifications if any of them changes its
 * state. And provides the basic interface to access the accounts for
 * other modules.
 */
@ThreadSafe
public class AccountManager extends Observable {
    /**
     * Log tag; UpdateCountryTask also uses it.
     */
    private static final String TAG = AccountManager.class.getSimpleName();
    
    /**
     * Preference keys for the master account id. setMasterAccount always writes or removes both
     * keys together.
     */
    private static final String KEY_PRIMARY_ACCOUNT_ID = "primary_account_id";
    private static final String KEY_PRIMARY_ACCOUNT_TYPE = "primary_account_type";
    
    private final Context mContext;
    /**
     * Keyed through AccountIdComparator, so keys with the same type and id count as one account.
     * Guarded by synchronizing on this map itself.
     */
    private final Map<AccountId, Account> mAccounts;
    /**
     * Two-way cache between account ids and account table row ids. Both maps are always filled
     * together.
     */
    private final Map<AccountId, Long> mAccountsDatabaseIds;
    private final Map<Long, AccountId> mAccountIds;

    /**
     * A single thread runs database writes one at a time, in the order they were submitted.
     * waitForPendingAccountSaves depends on that order.
     */
    private final ExecutorService mExecutor;

    /**
     * Compares instances of {@see AccountId} class.
     */
    @ThreadSafe
    private static class AccountIdComparator implements Comparator<AccountId> {
        @Override
        public int compare(AccountId lhs, AccountId rhs) {
            // Sorts by type in enum declaration order (Email, Facebook, Phone), then by id. For
            // example, (Email, "b") comes before (Facebook, "a").
            return lhs.type.equals(rhs.type) ?
                lhs.id.compareTo(rhs.id) :
                lhs.type.compareTo(rhs.type);
            
        }
    }

    /**
     * Compares instances of {@see Account} class based on account ids.
     */
    @ThreadSafe
    private static class AccountComparator implements Comparator<Account> {
        /**
         * In a TreeSet this makes two accounts with equal ids count as one element.
         */
        private final AccountIdComparator mIdComparator;

        public AccountComparator() {
            mIdComparator = new AccountIdComparator();
        }

        @Override
        public int compare(Account lhs, Account rhs) {
            return mIdComparator.compare(lhs.getId(), rhs.getId());
        }
    }

    /**
     * Compares the last logged in time stamps for {@see Account} instances.
     */
    @ThreadSafe
    private static class LastLoggedInComparator implements Comparator<Account> {
        @Override
        public int compare(Account lhs, Account rhs) {
            // Ascending by last login time, so Collections.max picks the account that logged in
            // most recently.
            final Long lhsTimestamp = lhs.getLastLoggedInTimestamp();
            final long rhsTimestamp = rhs.getLastLoggedInTimestamp();
            return lhsTimestamp.compareTo(rhsTimestamp);
        }
    }

    public interface AccountSelector {
        boolean matches(@Nonnull Account account);
    }

    @ThreadSafe
    public static class DefaultAccountSelector implements AccountSelector {
        @Nullable private final AccountType mType;
        @Nullable private final String mId;
        @Nullable private final Boolean mActive;
        @Nullable private final Boolean mLoggedIn;

        public DefaultAccountSelector(@Nullable AccountType type, @Nullable String id, @Nullable Boolean active, @Nullable Boolean loggedIn) {
            mType = type;
            mId = id;
            mActive = active;
            mLoggedIn = loggedIn;
        }

        public DefaultAccountSelector(@Nullable AccountType type, @Nullable Boolean active, @Nullable Boolean loggedIn) {
            this(type, null, active, loggedIn);
        }

        public DefaultAccountSelector(@Nonnull AccountType type) {
            this(type, null, null, null);
        }

        @Override
        public boolean matches(Account account) {
            boolean matches = true;
            
            if (mType != null && matches) {
                matches = mType.equals(account.getId().type);
            }
            
            if (mId != null && matches) {
                matches = mId.equals(account.getId().id);
            }
            
            if (mActive != null && matches) {
                matches = mActive == account.isActive();
            }
            
            if (mLoggedIn != null && matches) {
                matches = mLoggedIn == account.isLoggedIn();
            }
            
            return matches;
        }
    }

    /**
     * Creates new instance of AccountManager.
     * @param context Applcation context object
     */
    public AccountManager(Context context) {
        // Keeps the application context so the manager never holds a shorter-lived Context.
        mContext = context.getApplicationContext();
        mAccounts = new TreeMap<AccountId, Account>(new AccountIdComparator());
        mAccountsDatabaseIds = new ConcurrentHashMap<AccountId, Long>();
        mAccountIds = new ConcurrentHashMap<Long, AccountId>();

        mExecutor = Executors.newSingleThreadExecutor();

        // Loads stored accounts first. Otherwise setupPhoneAccount would not find a stored phone
        // account and would create a new one.
        loadAccounts();
        setupPhoneAccount();
    }
    
    /**
     * Maps the id's type to the matching account class. Returns null for an unhandled type, and
     * for a Phone id other than the single fixed PhoneAccount id. The new account is not
     * registered in the manager.
     */
    public static Account newAccount(AccountId accountId) {
        Account account = null;
        switch (accountId.type) {
        case Email:
            account = new EmailAccount(accountId.id);
            break;
        case Facebook:
            account = new FacebookAccount(accountId.id);
            break;
        case Phone:
            account = new PhoneAccount();
            if (!account.getId().equals(accountId)) {
                account = null;
            }
            break;
        default:
            Log.e(TAG, "Unknown account type: " + accountId.type);
            break;
        }
        
        return account;
    }

    /**
     * Rebuilds all caches from the account table. An unknown stored type makes AccountType.fromInt
     * throw, and the whole load stops.
     */
    final void loadAccounts() {
        mAccounts.clear();
        mAccountsDatabaseIds.clear();
        mAccountIds.clear();
        
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor cursor = resolver.query(DBConstants.URI_ACCOUNTS,
                null,    // columns
                null,    // selection
                null,    // selection args
                null     // order by
                );
        
        if (cursor == null)
            throw new IllegalStateException("Invalid sql query.");

        // Reads all ids and closes the cursor before building any account, because
        // readFromDatabase runs its own queries on the same resolver.
        final List<AccountId> ids = new LinkedList<AccountId>();
        
        if (cursor.moveToFirst()) {
            do {
                final Long dbRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                final String id = cursor.getString(cursor.getColumnIndex("uid"));
                final int type = cursor.getInt(cursor.getColumnIndex("type"));
                final AccountId accountId = new AccountId(id, AccountType.fromInt(type));
                ids.add(accountId);
                mAccountsDatabaseIds.put(accountId, dbRowId);
                mAccountIds.put(dbRowId, accountId);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        for (AccountId accountId : ids) {
            final Account account = newAccount(accountId);
            if (account != null) {
                if (account instanceof AbstractPersistentAccount) {
                    final AbstractPersistentAccount persistentAccount =
                            (AbstractPersistentAccount) account;
                    persistentAccount.readFromDatabase(mContext.getContentResolver());
                }
                // Each account loaded here also queues a write back to the database and notifies
                // observers.
                setAccount(account);
            }
        }
    }

    /**
     * Makes sure a phone account exists. An existing one is kept as it is.
     */
    private void setupPhoneAccount() {
        final AccountId accountId = PhoneAccount.newId();
        Account account = getAccount(accountId);
        if (account == null) {
            account = newAccount(accountId);
            setAccount(account);
        }
    }

    private void saveAccountAsync(final AbstractPersistentAccount account) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                account.writeToDatabase(mContext.getContentResolver());
            }
        });
    }

    /**
     * Method waits until all pending account modification operations have
     * complited. This function should only be used in testing or debugging!
     * It suspends current thread until all pending account save operations
     * have finished.
     * 
     * @param timeout max wait time in ms
     * @return true if not timeout occured
     */
    boolean waitForPendingAccountSaves(long timeout) throws InterruptedException {
        final AtomicBoolean syncFlag = new AtomicBoolean(false);
        
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Setting the flag and notifying under the same monitor as the waiter keeps the
                // notify from slipping in between the waiter's check and its wait.
                synchronized (syncFlag) {
                    syncFlag.set(true);
                    syncFlag.notifyAll();
                }
            }
        });
        
        synchronized (syncFlag) {
            if (!syncFlag.get()) {
                syncFlag.wait(timeout);
            }
        }
        
        return syncFlag.get();
    }

    /**
     * Adds or replaces existing account in the manager.
     * @param account Account to add/replace
     */
    public void setAccount(@Nonnull Account account) {
        // The map update and the save are queued under the lock, so saves of the same id keep the
        // order of these calls.
        synchronized (mAccounts) {
            mAccounts.put(account.getId(), account);
            if (account instanceof AbstractPersistentAccount) {
                saveAccountAsync((AbstractPersistentAccount) account);
            }
            setChanged();
        }
        // Observers are called outside the lock, so they can call back into the manager without
        // holding mAccounts.
        notifyObservers();
    }

    /**
     * Returns -1 for a null id or when no row exists. A miss is not cached, so the next call
     * queries again.
     */
    public long getAccountDatabaseId(@Nullable AccountId accountId) {
        long result = -1l;
        
        if (accountId == null) {
            result = -1l;
        } else {
            Long databaseId = mAccountsDatabaseIds.get(accountId);
            if (databaseId == null) {
                final Cursor cursor = mContext.getContentResolver().query(
                        DBConstants.URI_ACCOUNTS,
                        null, // columns
                        "type = ? AND uid = ?", //selection
                        new String[] {accountId.type.toSqlString(), accountId.id}, // args
                        null // order by
                    );
                
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
                        // Fills both directions so later lookups either way skip the database.
                        mAccountsDatabaseIds.put(accountId, databaseId);
                        mAccountIds.put(databaseId, accountId);
                    }
                    cursor.close();
                }
            }
            result = (databaseId != null) ? databaseId : -1l;
        }
        return result;
    }
    
    @Nullable
    public AccountId getAccountIdForDatabaseId(long databaseId) {
        AccountId accountId = mAccountIds.get(databaseId);
        if (accountId == null) {
            final Uri uri = ContentUris.withAppendedId(DBConstants.URI_ACCOUNTS, databaseId);
            
            final Cursor cursor = mContext.getContentResolver().query(uri, 
                    null, // columns
                    null, // selection
                    null, // selection args
                    null  // order by
                );
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String id = cursor.getString(cursor.getColumnIndex("uid"));
                    final int type = cursor.getInt(cursor.getColumnIndex("type"));
                    accountId = new AccountId(id, AccountType.fromInt(type));
                    mAccountsDatabaseIds.put(accountId, databaseId);
                    mAccountIds.put(databaseId, accountId);
                }
                cursor.close();
            }
        }
        return accountId;
    }
    
    public long getAccountDatabaseId(@Nullable Account account) {
        return (account == null) ?
                getAccountDatabaseId((AccountId)null) :
                getAccountDatabaseId(account.getId());
    }

    @Nullable
    public Account getAccount(long databaseId) {
        return getAccount(getAccountIdForDatabaseId(databaseId));
    }

    /**
     * Tries to find existing account object in the manager.
     * @param accountId id of the account, type and string id
     * @return account object or null if there is no existing account
     */
    @Nullable
    public Account getAccount(AccountId accountId) {
        synchronized (mAccounts) {
            return mAccounts.get(accountId);
        }
    }
    
    /**
     * Gets existing or creates new account from database.
     * @param accountId type and id of new account
     * @return old or new user account
     */
    @Nonnull
    public Account getOrCreateAccount(AccountId accountId) {
        Account account = getAccount(accountId);
        if (account == null) {
            account = newAccount(accountId);
        }
        return account;
    }

    /**
     * Returns an unmodifiable copy taken under the lock. It does not change when the manager
     * changes later, but the Account objects in it are shared. Iteration order is unspecified.
     */
    public Set<Account> getAccounts() {
        synchronized (mAccounts) {
            return Collections.unmodifiableSet(new HashSet<Account>(mAccounts.values()));
        }
    }

    public Set<Account> getAccounts(@Nonnull AccountSelector selector) {
        synchronized (mAccounts) {
            // The result is sorted by account id.
            Set<Account> accounts = new TreeSet<Account>(new AccountComparator());
            for (Map.Entry<AccountId, Account> curr : mAccounts.entrySet()) {
                if (selector.matches(curr.getValue())) {
                    accounts.add(curr.getValue());
                }
            }
            return Collections.unmodifiableSet(accounts);
        }
    }

    public Set<Account> getAccounts(@Nullable AccountType type) {
        return (type == null)
                ? getAccounts()
                : getAccounts(new DefaultAccountSelector(type));
    }

    public Set<Account> getActiveAccounts() {
        return getAccounts(new DefaultAccountSelector(null, null, Boolean.TRUE, null));
    }

    public Set<Account> getLoggedInAccounts() {
        return getAccounts(new DefaultAccountSelector(null, null, null, Boolean.TRUE));
    }

    /**
     * Method returns a primary account of the specified class.
     * This method prefers accounts in following order:
     * - active and logged in, logged in most recently
     * - active, logged in most recently
     * - any account of the type that was logged in most recently
     * 
     * @param type account type
     * @return account of the corresponding type or null
     */
    @Nullable
    public Account getPrimaryAccount(AccountType type) {
        // Holds the lock across all three queries so they all see the same set of accounts. The
        // nested getAccounts calls take the same monitor again, which Java allows.
        synchronized (mAccounts) {
            Account result = null;
            final LastLoggedInComparator loggedInTimestampComparator = new LastLoggedInComparator();
            Set<Account> accounts;
            
            // try active logged in accounts first
            accounts = getAccounts(new DefaultAccountSelector(type, Boolean.TRUE, Boolean.TRUE));
            if (accounts.size() > 0) {
                result = Collections.max(accounts, loggedInTimestampComparator);
            } else {
                // try active accounts
                accounts = getAccounts(new DefaultAccountSelector(type, Boolean.TRUE, null));
                if (accounts.size() > 0) {
                    result = Collections.max(accounts, loggedInTimestampComparator);
                } else {
                    // fall back to any account of this type
                    accounts = getAccounts(type);
                    if (accounts.size() > 0) {
                        result = Collections.max(accounts, loggedInTimestampComparator);
                    }
                }
            }
            return result;
        }
    }

    /**
     * @return primary Facebook account
     */
    @Nullable
    public FacebookAccount getPrimaryFacebookAccount() {
        // The cast holds when every Facebook-typed account in the manager is a FacebookAccount, as
        // newAccount creates them.
        return (FacebookAccount) getPrimaryAccount(AccountType.Facebook);
    }

    /**
     * @return primary email account
     */
    @Nullable
    public EmailAccount getPrimaryEmailAccount() {
        return (EmailAccount) getPrimaryAccount(AccountType.Email);
    }
    
    /**
     * Method returns primary phone account
     * @return primary phone account.
     */
    @Nullable
    public PhoneAccount getPrimaryPhoneAccount() {
        return (PhoneAccount) getPrimaryAccount(AccountType.Phone);
    }

    /**
     * @return primary account id or null if no primary account id is set.
     */
    @Nullable
    public AccountId getPrimaryAccountId() {
        // Reads what setMasterAccount wrote. A type of -1 means no master account is set.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final int restoredType = prefs.getInt(KEY_PRIMARY_ACCOUNT_TYPE, -1);
        final String restoredId = prefs.getString(KEY_PRIMARY_ACCOUNT_ID, KEY_PRIMARY_ACCOUNT_ID);

        return (restoredType >= 0 && restoredId != null) ?
                new AccountId(restoredId, AccountType.fromInt(restoredType)) :
                null;
    }

    /**
     * Return an email associated with primary account.
     * @return primary email or null if neither primary email nor
     *            Facebook accounts exist.
     */
    @Nullable
    public String getPrimaryEmail() {
        String email = null;
        
        // A primary email account wins even when it is not logged in. Facebook is used only when
        // no email account exists.
        EmailAccount emailAccount = getPrimaryEmailAccount();
        if (emailAccount != null) {
            email = emailAccount.getEmail();
        } else {
            FacebookAccount fbAccount = getPrimaryFacebookAccount();
            email = (fbAccount != null) ?
                    fbAccount.getUserEmail() :
                    null;
        }
        
        return email;
    }

    /**
     * Marks the account with specified id primary.
     * This primary account id will be written to shared prefs.
     * 
     * @param accountId id of the account or null.
     * If null is specified, then the current master account id
     * will be removed from shared settings.
     */
    public void setMasterAccount(AccountId accountId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = prefs.edit();
        
        if (accountId == null) {
            editor.remove(KEY_PRIMARY_ACCOUNT_TYPE);
            editor.remove(KEY_PRIMARY_ACCOUNT_ID);
        } else {
            editor.putInt(KEY_PRIMARY_ACCOUNT_TYPE, accountId.type.toInt());
            editor.putString(KEY_PRIMARY_ACCOUNT_ID, accountId.id);
        }
        
        // commit writes synchronously. Observers are notified even when the stored value did not
        // change.
        editor.commit();

        setChanged();
        notifyObservers();
    }

    public void setMasterAccount(Account account) {
        if (account == null) {
            setMasterAccount((AccountId)null);
        } else {
            setMasterAccount(account.getId());
        }
    }

    /**
     * @return master account or null if no master account is set
     */
    @Nullable
    public Account getMasterAccount() {
        Account result = null;
        
        AccountId accountId = getPrimaryAccountId();
        if (accountId != null) {
            result = getAccount(accountId);
        }
        
        return result;
    }

    /**
     * This method is intended to synchronize information about
     * accounts with server-side information.
     * 
     * All accounts with identities not present in argument will
     * be turned into inactive accounts.
     * @param identities list of identities for user accounts
     */
    public void updateAccountsFromIdentities(List<AuthIdentity> identities) {
        // Every account whose id is not collected here ends up inactive, including the phone
        // account, whose id is never added. An empty list therefore deactivates every account.
        final Set<AccountId> activeIds = new HashSet<AccountId>();
        
        for (AuthIdentity identity : identities) {
            if (identity instanceof EmailAuthIdentity) {
                EmailAuthIdentity emailIdentity = (EmailAuthIdentity) identity;
                AccountId accountId = EmailAccount.newId(emailIdentity.email);
                // Identity fields that are null leave the account's current values as they are.
                EmailAccount emailAccount = (EmailAccount) getOrCreateAccount(accountId);
                // The email account changes active state only when the identity carries an
                // authenticated flag; otherwise it keeps its previous state.
                if (emailIdentity.authenticated != null) {
                    emailAccount.setActive(emailIdentity.authenticated);
                }
                if (emailIdentity.authenticated != null) {
                    emailAccount.setConfirmed(emailIdentity.authenticated);
                }
                if (emailIdentity.voiceToken != null) {
                    emailAccount.setVoiceToken(emailIdentity.voiceToken);
                }
                if (emailIdentity.billable != null) {
                    emailAccount.setBillable(emailIdentity.billable);
                }
                if (emailIdentity.requestId != null) {
                    emailAccount.setRequestId(emailIdentity.requestId);
                }
                if (emailIdentity.sipUri != null) {
                    emailAccount.setSipUri(emailIdentity.sipUri);
                }
                if (emailIdentity.baseSipUri != null) {
                    emailAccount.setBaseSipUri(emailIdentity.baseSipUri);
                }
                if (emailIdentity.aliasSipUri != null) {
                    emailAccount.setAliasSipUri(emailIdentity.aliasSipUri);
                }
                if (emailIdentity.homeCountryId != null) {
                    emailAccount.setHomeCountryId(emailIdentity.homeCountryId);
                }
                activeIds.add(accountId);
                // Registers the account, which may be new from getOrCreateAccount, and queues its
                // save before the phone account is updated.
                setAccount(emailAccount);
                PhoneAccount primaryPhone = getPrimaryPhoneAccount();
                if (primaryPhone != null) {
                    String emailHomeCountryID = emailAccount.getHomeCountryId();
                    if (emailHomeCountryID != null) {
                        Log.e("CNTRY", "Setting Primary account (from email) country Id to " + emailHomeCountryID);
                        // Copies the home country to the primary phone account. When both kinds of
                        // identity are present, the last one in the list sets it.
                        primaryPhone.setCountryId(emailHomeCountryID);
                        setAccount(primaryPhone);                        
                    }
                }
            } else if (identity instanceof FacebookAuthIdentity) {
                FacebookAuthIdentity fbIdentity = (FacebookAuthIdentity) identity;
                AccountId accountId = FacebookAccount.newId(fbIdentity.id);
                FacebookAccount fbAccount = (FacebookAccount) getOrCreateAccount(accountId);
                // Any Facebook identity returned by the server makes its account active, whether
                // or not it is authenticated.
                fbAccount.setActive(true);
                if (fbIdentity.name != null) {
                    fbAccount.setFullUserName(fbIdentity.name);
                }
                if (fbIdentity.email != null) {
                    fbAccount.setUserEmail(fbIdentity.email);
                }
                if (fbIdentity.link != null) {
                    fbAccount.setProfileUrl(fbIdentity.link);
                }
                if (fbIdentity.authenticated != null) {
                    fbAccount.setConfirmed(fbIdentity.authenticated);
                }
                if (fbIdentity.voiceToken != null) {
                    fbAccount.setVoiceToken(fbIdentity.voiceToken);
                }
                if (fbIdentity.email != null) {
                    fbAccount.setUserEmail(fbIdentity.email);    
                }
                if (fbIdentity.accessToken != null) {
                    fbAccount.setToken(fbIdentity.accessToken);    
                }
                if (fbIdentity.accessExpires != null) {
                    fbAccount.setTokenExpirationTime(fbIdentity.accessExpires);    
                }
                if (fbIdentity.sipUri != null) {
                    fbAccount.setSipUri(fbIdentity.sipUri);
                }
                if (fbIdentity.baseSipUri != null) {
                    fbAccount.setBaseSipUri(fbIdentity.baseSipUri);
                }
                if (fbIdentity.aliasSipUri != null) {
                    fbAccount.setAliasSipUri(fbIdentity.aliasSipUri);
                }
                if (fbIdentity.homeCountryId != null) {
                    fbAccount.setHomeCountryId(fbIdentity.homeCountryId);
                }
                activeIds.add(accountId);
                setAccount(fbAccount);
                PhoneAccount primaryPhone = getPrimaryPhoneAccount();
                if (primaryPhone != null) {
                    String fbHomeCountry = fbAccount.getHomeCountryId();
                    if (fbHomeCountry != null) {
                        Log.e("CNTRY", "Setting Primary account (from fb) country Id to " + fbHomeCountry);
                        primaryPhone.setCountryId(fbHomeCountry);
                        setAccount(primaryPhone);
                    }
                }
            }
        }

        // mark all other accounts inactive
        for (Account account : getAccounts()) {
            if (!activeIds.contains(account.getId())) {
                account.setActive(false);
                setAccount(account);
            }
        }
    }
    
    /**
     * Send async update country Id task to backend via Auth Manager
     * 
     * @param homeCountry -  newly updated country id
     */
    public void updateUserHomeCountryOnServer(String homeCountry) {
        // Falls back to Facebook when the email account is missing or not logged in. The Facebook
        // account's login state is not checked.
        Account primaryAccount = getPrimaryEmailAccount();
        // if there is no logged in primary email account, try fb...
        if (primaryAccount == null || !primaryAccount.isLoggedIn()) {
            primaryAccount = getPrimaryFacebookAccount();
        }

        // Null when neither account exists. The null is still passed to the task.
        AuthCredentials creds = credentialsForAccount(primaryAccount);
        UpdateCountryTask task = new UpdateCountryTask(creds, homeCountry);
        task.execute();
    }

    /**
     * AsyncTask used to update country on server.
     */
    public static class UpdateCountryTask extends AsyncTask<Void, Void, Void> {
        private AuthCredentials mCredentials;
        private String mCountryId;

        public UpdateCountryTask(AuthCredentials credentials, String countryId) {
            mCredentials = credentials;
            mCountryId = countryId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "Starting updating country on server");
            AuthCredentials tmpCredentials;
            String tmpCountryId;
            // Copies the fields under the task's monitor before the remote call runs on the
            // background thread.
            synchronized (this) {
                tmpCredentials = mCredentials;
                tmpCountryId = mCountryId;
            }

            final Injector injector = BobsledApp.getInjector();
            final AuthManager authManager = injector.getInstance(AuthManager.class);
            try {
                authManager.synchronizeUserHomeCountryIdPreference(tmpCredentials, tmpCountryId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * @param accountManager manager used to resolve account database ids
     * @param accounts list of accounts
     * @param accountIdColumnName SQL column to be used for account index
     * @return string containing SQL filter expression for specified accounts.
     */
    public static String compileAcountsSqlWhereStatement(
            final AccountManager accountManager,
            final Collection<Account> accounts, 
            final String accountIdColumnName) {
        
        // For column "account_id" and accounts with row ids 3 and 7 this gives "(account_id = 3 OR
        // account_id = 7)". An account without a row adds "= -1", and an empty collection gives
        // "()". Each account may cost one database query.
        final StringBuilder filter = new StringBuilder();
        for (Account account : accounts) {
            if (filter.length() > 0) {
                filter.append(" OR ");
            }
            final long dbId = accountManager.getAccountDatabaseId(account);
            filter.append(accountIdColumnName + " = " + dbId);
        }
        return "(" + filter.toString() + ")";
    }

    /**
     * Method fetches user identities from the ident server via Auth Manager.
     * @param credentials AuthCredentials for Auth Manager to use.
     * @return identity list from AuthIdentity manager or null in case of errors.
     */
    static @Nullable List<AuthIdentity> fetchIdentities(AuthCredentials credentials) {
        List<AuthIdentity> result = null;
        
        try {
            final Injector injector = BobsledApp.getInjector();
            final AuthManager authManager = injector.getInstance(AuthManager.class);
            // Blocks until login returns. Only IOException and AuthException become null; any
            // other exception reaches the caller.
            result = authManager.login(credentials);
        } catch (IOException e) {
            Log.e(TAG, "Failed to receive voice token for facebook user", e);
        } catch (AuthException e) {
            Log.e(TAG, "Failed to receive voice token for facebook user", e);
        }
        
        return result;
    }

    /**
     * Method preparing AuthCredentials object for passed account
     * @param account 
     * @return credentials for AuthManager
     */
    public static @Nullable AuthCredentials credentialsForAccount(Account account) {
        AuthCredentials credentials = null;
        if(account != null) {
            if (account instanceof EmailAccount) {
                final EmailAccount emailAccount = (EmailAccount) account;
                credentials = new EmailAuthCredentials(emailAccount.getEmail(), emailAccount.getPassword());
            } else if (account instanceof FacebookAccount) {
                final FacebookAccount fbAccount = (FacebookAccount) account;
                credentials = new FacebookAuthCredentials(fbAccount.getUserId(), fbAccount.getToken(),
                        fbAccount.getTokenExpirationTime());
            }
        }
        
        return credentials;
    }

    /**
     * Method fetches user identities from the ident server via Auth Manager.
     * @return identity list from AuthIdentity manager or null in case of errors.
     */
    static @Nullable List<AuthIdentity> fetchIdentities() {
        List<AuthIdentity> result = null;
        
        // Uses the master account stored in preferences, not getPrimaryAccount. Returns null when
        // no master is set or the master is a phone account.
        final Account account = BobsledApp.getAccountManager().getMasterAccount();
        final AuthCredentials credentials = credentialsForAccount(account);
        if (credentials != null) {
            result = fetchIdentities(credentials);
        }
            
        return result;
    }

    /**
     * This method does communication outside of the device with
     * the server and may take a decent time to complite.
     * 
     * @return true if identity server responded to the request
     */
    public static boolean updateAccountsFromIdentityServer() {
        final List<AuthIdentity> identities = fetchIdentities();
        boolean result = false;
        
        // Null means there were no credentials or the request failed. In that case no account is
        // changed.
        if (identities == null) {
            result = false;
        } else {
            final AccountManager accountManager = BobsledApp.getAccountManager();
            accountManager.updateAccountsFromIdentities(identities);
            result = true;
        }
        
        return result;
    }
}
