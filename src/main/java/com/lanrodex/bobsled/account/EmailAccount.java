/*
 * Models an email-keyed account whose id pairs the address with the Email type. Password, request
 * id, billable flag and balance are kept as string or boolean values under fixed keys, through the
 * inherited put and get helpers.
 */
package com.lanrodex.bobsled.account;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class EmailAccount extends AbstractPersistentAccount {
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_BILLABLE = "billable";
    private static final String KEY_BALANCE = "balance";

    /**
     * The constructor builds its id here as well, so an account and an id made for a lookup of the
     * same address are built the same way.
     */
    public static AccountId newId(@Nonnull String email) {
        return new AccountId(email, AccountType.Email);
    }

    public EmailAccount(@Nonnull String email) {
        super(newId(email));
    }

    @Nullable
    public String getEmail() {
        return getId().id;
    }

    public void setPassword(@Nullable String password) {
        putString(KEY_PASSWORD, password);
    }

    @Nullable
    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public void setRequestId(@Nullable String requestId) {
        putString(KEY_REQUEST_ID, requestId);
    }

    @Nullable
    public String getRequestId() {
        return getString(KEY_REQUEST_ID);
    }

    public void setBillable(boolean billable) {
        putBoolean(KEY_BILLABLE, billable);
    }

    public boolean getBillable() {
        // An account with no stored billable value counts as billable, because the default passed
        // is true.
        return getBoolean(KEY_BILLABLE, true);
    }

    public void setBalance(@Nullable String balanced) {
        putString(KEY_BALANCE, balanced);
    }

    @Nullable
    public String getBalance() {
        return getString(KEY_BALANCE);
    }
}
