package com.lanrodex.bobsled.auth;

import java.io.IOException;
import java.util.List;

/**
 * Client for the Bobsled account service. Every call that takes credentials accepts any
 * AuthCredentials, so an implementation must handle each realm it is given. All methods separate
 * two kinds of failure. An AuthException means the service answered with an error. An IOException
 * means the exchange itself failed. confirm takes a plain user ID, not credentials, because the
 * account is not yet usable at that point. login with approvedTos set to true says that the user
 * has approved the terms of service. For link, the first argument is the account that is kept and
 * the second is the one bound to it; swapping them reverses the binding.
 */
public interface AuthManager {

    /**
     * Creates a new account for the specified credentials.
     *
     * @param credentials The user's credentials.
     * @param requestTos A flag indicating whether Bobsled should request a new terms of service document.
     *
     * @return The value returned by the service for the new account.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    String create(AuthCredentials credentials, boolean requestTos)
            throws IOException, AuthException;

    /**
     * Updates a users login credentials or information in the Bobsled Account Management Service
     *
     * @param credentials The user's credentials.
     * @param info New info to update the account.
     *
     * @return The identities of the account to which the info was added.
     * 
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> update(AuthCredentials credentials, AuthUpdatableInfo info)
            throws IOException, AuthException;

    /**
     * Confirms an account based on the provided confirmation code.
     *
     * @param userId The user's ID.
     * @param confirmationCode An arbitrary confirmation code to verify account
     * ownership (in some systems it may be based on a code sent via email)
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    void confirm(String userId, String confirmationCode)
            throws IOException, AuthException;

    /**
     * Obtains the identities associated with this account.
     *
     * @param credentials The user's credentials.
     *
     * @return The user's account identities marked as primary
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> get(AuthCredentials credentials)
            throws IOException, AuthException;

    /**
     *  This is needed to bind one identity to another.
     *
     * @param targetCredentials Actual credentials of the targetted account. They will be validated before the bind happens.
     * @param linkCredentials Credentials of the account that will be bound to the targetCredential account.
     *
     * @return If success, the user's updated list of account
     * identities.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> link(AuthCredentials targetCredentials, AuthCredentials linkCredentials)
            throws IOException, AuthException;

    /**
     * This is needed to unbind two accounts.
     *
     * @param credentials Credentials that should only be bound to an account as an alternate credentials set.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    void unlink(AuthCredentials credentials)
            throws IOException, AuthException;

    /**
     * Resets the account associated with the specified credentials.
     *
     * @param credentials The user's credentials.
     *
     * @return The value returned by the service for the reset account.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    String reset(AuthCredentials credentials)
            throws IOException, AuthException;

    /**
     * Ends a session with Bobsled.
     *
     * @param credentials The user's credentials.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    void logout(AuthCredentials credentials)
            throws IOException, AuthException;

    /**
     * Starts a session with Bobsled.
     *
     * @param credentials The user's credentials.
     *
     * @return The user's account identities marked as primary
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> login(AuthCredentials credentials)
            throws IOException, AuthException;
    
    
    /**
     * Starts a session with Bobsled, saying whether the user has approved the terms of service.
     *
     * @param credentials The user's credentials.
     * @param approvedTos <code>true</code> once the user has approved the terms of service; the request then says so.
     *
     * @return The user's account identities marked as primary
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> login(AuthCredentials credentials, boolean approvedTos)  throws IOException, AuthException;

    /**
     * Synchronize the user's home country preferences with Bobsled.
     *
     * @param credentials The user's credentials.
     * @param userHomeCountryId The two-char code of the home country.
     *
     * @return The updated user's account identities marked as primary
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    List<AuthIdentity> synchronizeUserHomeCountryIdPreference(AuthCredentials credentials, String userHomeCountryId)
            throws IOException, AuthException;

    /**
     * Gets the user's balance info.
     *
     * @param credentials The user's credentials.
     *
     * @return The user's balance info.
     *
     * @throws AuthException If the service responded with an error message.
     * @throws IOException If there was a problem communicating with the service.
     */
    String getBalance(AuthCredentials credentials)
            throws IOException, AuthException;
}
