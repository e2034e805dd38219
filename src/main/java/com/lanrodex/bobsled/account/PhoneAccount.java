/*
 * Represents the single local phone account, which always uses one fixed id. It is pinned as
 * active and logged in, because its setters are overridden to ignore changes. Only the country id
 * is stored.
 */
package com.lanrodex.bobsled.account;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class PhoneAccount extends AbstractPersistentAccount {
    public static final String ACCOUNT_ID = "com.lanrodex.bobsled.account.phone.default.id";

    private static final String KEY_COUNTRY_ID = "country_id";

    public static AccountId newId() {
        return new AccountId(ACCOUNT_ID, AccountType.Phone);
    }

    public PhoneAccount() {
        super(newId());

        // The overridden setters do nothing, so these super calls are what write true into the
        // inherited stored state.
        super.setActive(true);
        super.setLoggedIn(true);
    }

    @Nullable
    public String getUserId() {
        return getId().id;
    }

    @Nullable
    public String getCountryId() {
        return getString(KEY_COUNTRY_ID);
    }

    public void setCountryId(@Nullable String countryId) {
        putString(KEY_COUNTRY_ID, countryId);
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        // can't log out from local contact list
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void setActive(boolean active) {
        // can't make local contacts active/inactive
    }
}
