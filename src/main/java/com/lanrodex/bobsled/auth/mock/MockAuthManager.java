/*
 * Stands in for a real AuthManager: it ignores every argument, contacts no server and answers with
 * fixed values. Each operation except getBalance blocks the calling thread for five seconds before
 * returning, so it should only be called from a thread that can wait. Each identity-returning call
 * builds a fresh one-element list holding an authenticated EmailAuthIdentity with voice token
 * "token".
 */
package com.lanrodex.bobsled.auth.mock;

import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.AuthUpdatableInfo;
import com.lanrodex.bobsled.auth.email.EmailAuthIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MockAuthManager implements AuthManager {

	/**
	 * Changing this value changes the delay of all eleven blocking operations at once.
	 */
	private static final long TIMEOUT_MS = 5000;
	
	private void sleep(final long timeout) {
		// An interrupt ends the wait early and is swallowed. Thread.sleep clears the interrupted
		// status when it throws, so callers cannot tell the delay was cut short.
		try { Thread.sleep(timeout); } catch (InterruptedException e) {}
	}
	
	@Override
	public void confirm(final String requestId, final String confirmationCode) throws IOException, AuthException {
		sleep(TIMEOUT_MS);
	}

	@Override
	public String create(final AuthCredentials credentials, final boolean resendForExistingAccount) throws IOException, AuthException {
		sleep(TIMEOUT_MS);
		// Returns the same id on every call, so repeated creates cannot be told apart.
		return "random-id";
	}

	@Override
	public List<AuthIdentity> login(final AuthCredentials credentials) throws IOException, AuthException {
		// The identity and list are built before the delay. A fresh list per call lets callers
		// modify the result without affecting later calls.
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}

	@Override
	public List<AuthIdentity> login(final AuthCredentials credentials, final boolean userApprovedTOS) throws IOException, AuthException {
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}

	@Override
	public List<AuthIdentity> link(final AuthCredentials credentials, final AuthCredentials siblingCredentials) throws IOException, AuthException {
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}

	@Override
	public void unlink(final AuthCredentials credentials) throws IOException, AuthException {
		sleep(TIMEOUT_MS);
	}

	@Override
	public void logout(final AuthCredentials credentials) throws IOException, AuthException {
		sleep(TIMEOUT_MS);
	}

	@Override
	public String reset(final AuthCredentials credentials) throws IOException, AuthException {
		sleep(TIMEOUT_MS);
		// Fixed reply, whatever credentials are given.
		return "reseted";
	}

	@Override
	public List<AuthIdentity> get(final AuthCredentials credentials) throws IOException, AuthException {
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}

	@Override
	public List<AuthIdentity> update(AuthCredentials credentials, AuthUpdatableInfo updatableInfo) throws IOException, AuthException {
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}

	@Override
	public String getBalance(final AuthCredentials credentials) throws IOException, AuthException {
		return "0.0";
	}

	@Override
	public List<AuthIdentity> synchronizeUserHomeCountryIdPreference(final AuthCredentials credentials, final String countryId) throws IOException, AuthException {
		EmailAuthIdentity identity = new EmailAuthIdentity();
		identity.authenticated = true;
		identity.voiceToken = "token";
		List<AuthIdentity> identityInfo = new ArrayList<AuthIdentity>(1);
		identityInfo.add(identity);
		sleep(TIMEOUT_MS);
		return identityInfo;
	}
}
