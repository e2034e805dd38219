package com.lanrodex.bobsled.account;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An account of the user: an email or Facebook sign-in, or the phone's own contacts. AccountManager
 * keeps one per AccountId.
 */
public interface Account {

    @Nonnull
    AccountId getId();

    /**
     * Active accounts are the ones the account server reports for the signed-in user.
     */
    boolean isActive();

    void setActive(boolean active);

    boolean isLoggedIn();

    void setLoggedIn(boolean loggedIn);

    /**
     * When the account was last marked logged in, in ms since the epoch; 0 if never.
     */
    long getLastLoggedInTimestamp();

    /**
     * The token the voice SDK logs in with, as the account server issued it.
     */
    @Nullable
    String getVoiceToken();

    /**
     * The user name of the account's alias SIP URI ("x_42" for "sip:x_42@host"), which the other
     * side of a call sees; null when the account server gave no alias.
     */
    @Nullable
    String getAlias();
}
