/*
 * Sends account operations (create and confirm, password reset, login, link and unlink, logout,
 * profile read and update, balance, and home-country sync) to a server as form-encoded POSTs on
 * endpoints under one base Uri. A single HttpContext with a cookie store is shared by every
 * request, so session cookies set by login carry over to later calls. Request parameters come from
 * per-realm creator objects chosen by the credentials' realm string. Each response is a JSON
 * envelope whose code and msg are checked and whose data is turned into plain maps, lists and
 * scalars. Failures become AuthException codes looked up by HTTP status and message, and several
 * operations run through CredentialsBasedRequestStrategy, which logs in again and retries once
 * when the code is 5.
 */
package com.lanrodex.bobsled.auth.http;

import android.net.Uri;
import android.util.Log;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.AuthUpdatableInfo;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailIdentityCreator;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailNewCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailPrimaryCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailUpdatableCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.email.HttpAuthEmailUpdatableInfoCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookIdentityCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookNewCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookPrimaryCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookUpdatableCredentialsInfoCreator;
import com.lanrodex.bobsled.auth.http.facebook.HttpAuthFacebookUpdatableInfoCreator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provides an implementation of {@link AuthManager} that satisfies the
 * requests over http to a server that supports an HTTP/JSON protocol for
 * authentication.
 */
public class HttpAuthManager implements AuthManager {
	/**
	 * Base address; each operation appends one of the REQUEST_* path segments to it.
	 */
	private final Uri mServer;
	/**
	 * Shared across all requests so cookies from one call, such as a login session, are sent on
	 * the next.
	 */
	private final HttpContext mContext;
	
	/**
	 * Built once by errorCodeMap(); read by codeForHttpResponseException to turn an HTTP status
	 * and reason phrase into an AuthException code.
	 */
	private final Map<Integer, ? extends Map<String, Integer>> mErrorMap;
	/**
	 * The next four maps are keyed by the credentials' realm string ("realm.email" or
	 * "realm.facebook") and differ only in which parameter set they produce: plain, new, parent,
	 * or updatable credentials.
	 */
	private final Map<String, HttpAuthCredentialsInfoCreator> mCredentialsInfoCreatorMap;
	private final Map<String, HttpAuthCredentialsInfoCreator> mNewCredentialsInfoCreatorMap;
	private final Map<String, HttpAuthCredentialsInfoCreator> mParentCredentialsInfoCreatorMap;
	private final Map<String, HttpAuthCredentialsInfoCreator> mUpdatableCredentialsInfoCreatorMap;
	/**
	 * Keyed by the realm of an AuthUpdatableInfo, not of the credentials, so an update can pick a
	 * creator independently.
	 */
	private final Map<String, HttpAuthUpdatableInfoCreator> mUpdatableInfoCreatorMap;
	/**
	 * Keyed by the realm names the server returns ("Email", "FB"), which differ from the
	 * request-side realm strings.
	 */
	private final Map<String, HttpAuthIdentityCreator> mIdentityCreatorMap;
	
	/**
	 * The server Uri is stored as given, and all lookup tables are built here, so every later call
	 * only reads them.
	 */
	public HttpAuthManager(Uri server) {
		mServer = server;
		mContext = new BasicHttpContext();
		// The cookie store is attached to the context rather than to a client because
		// performHttpAuthRequest makes a new DefaultHttpClient per call; only this context
		// outlives each call.
		CookieStore cookie = new BasicCookieStore();
		mContext.setAttribute(ClientContext.COOKIE_STORE, cookie);
		mErrorMap = errorCodeMap();
		mCredentialsInfoCreatorMap = credentialsInfoCreatorMap();
		mNewCredentialsInfoCreatorMap = newCredentialsInfoCreatorMap();
		mParentCredentialsInfoCreatorMap = parentCredentialsInfoCreatorMap();
		mUpdatableCredentialsInfoCreatorMap = updatableCredentialsInfoCreatorMap();
		mUpdatableInfoCreatorMap = updatableInfoCreatorMap();
		mIdentityCreatorMap = identityCreatorMap();
	}
	
	/**
	 * Starts a new account request and returns the server's request_id, which confirm() later
	 * pairs with a confirmation code. The credentials' realm must be present in
	 * mNewCredentialsInfoCreatorMap, because the creator's list is read with size() right away.
	 */
	private String doCreate(AuthCredentials credentials, boolean resendForExistingAccount) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForNewCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 3);
		// "id" set to "generate" marks this as a new request; confirm() sends the returned
		// request_id in the same field instead.
		requestContent.add(new BasicNameValuePair("id", "generate"));
		requestContent.addAll(credentialsInfo);
		// With resend, the server is asked for a new confirmation code for an existing user;
		// without it, the 403 message "User exists - please set resend..." maps to code 3.
		if (resendForExistingAccount == true) {
			requestContent.add(new BasicNameValuePair("resend", "1"));
		}		
		// A "callback" parameter with no value is sent on nearly every request in this class.
		requestContent.add(new BasicNameValuePair("callback", null));
		
		// The home country is sent only when a primary phone account exists and has a country id;
		// otherwise "hc" is left out completely.
		PhoneAccount primAcct = BobsledApp.getAccountManager().getPrimaryPhoneAccount();
		if (primAcct != null && primAcct.getCountryId() != null) {
			requestContent.add(new BasicNameValuePair("hc", primAcct.getCountryId()));
		}
		
		try {
			// A missing request_id throws JSONException, which is rethrown as AuthException 65537
			// like any other malformed content.
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_AUTH), requestContent);
			JSONObject jsonObject = (JSONObject)object;			
			return jsonObject.getString("request_id");
		} catch (JSONException e) {
			throw authExceptionForJSONException(e);
		}
	}
	
	/**
	 * Delegates straight to doCreate with no re-login retry, since no session is expected before
	 * an account exists.
	 */
	public String create(AuthCredentials credentials, boolean resendForExistingAccount) throws IOException, AuthException {
		return doCreate(credentials, resendForExistingAccount);
	}
	
	/**
	 * Completes a create() by posting its request_id with the user's confirmation code to the same
	 * authrequest endpoint. Only success or failure matters: the value of "result" is fetched to
	 * prove the key exists and then discarded.
	 */
	public void confirm(String requestId, String confirmationCode) throws IOException, AuthException {
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(3);
		requestContent.add(new BasicNameValuePair("id", requestId));
		requestContent.add(new BasicNameValuePair("cc", confirmationCode));
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_AUTH), requestContent);
			JSONObject jsonObject = (JSONObject)object;
			jsonObject.getString("result");
		} catch (JSONException e) {
			throw authExceptionForJSONException(e);
		}
	}
	
	/**
	 * Starts a password reset for the credentials and returns the server's request_id; uses the
	 * plain credentials creator, not the new-credentials one.
	 */
	private String doReset(AuthCredentials credentials) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_RESET_PASSWORD), requestContent);
			JSONObject jsonObject = (JSONObject)object;
			return jsonObject.getString("request_id");
		} catch (JSONException e) {
			throw authExceptionForJSONException(e);
		}
	}

	/**
	 * The credentials are final so the anonymous request can capture them; the strategy may run
	 * the request twice if the first attempt fails with code 5.
	 */
	public String reset(final AuthCredentials credentials) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<String>() {
			@Override
			public String run() throws AuthException, IOException {
				return doReset(credentials);
			}
		});
	}
	
	/**
	 * Same as login(credentials, false): the "tos" flag is not sent, so a server answer of "Terms
	 * of service not accepted" maps to code 12.
	 */
	public List<AuthIdentity> login(AuthCredentials credentials) throws IOException, AuthException {
		return login(credentials, false);
	}
	
	/**
	 * Logs in and returns the identities listed in the response's data. The server's cookies are
	 * kept in mContext for later calls. Entries whose realm has no identity creator are dropped,
	 * so the list can be shorter than the server's list or empty.
	 */
	public List<AuthIdentity> login(AuthCredentials credentials, boolean approvedTOS) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 2);
		requestContent.addAll(credentialsInfo);
		// "ar" and "app" are fixed values on every login; "tos" is added only after the caller has
		// approved the terms.
		requestContent.add(new BasicNameValuePair("ar", "1"));
		requestContent.add(new BasicNameValuePair("callback", null));
		requestContent.add(new BasicNameValuePair("app", "bobsled"));
		if (approvedTOS) {
			requestContent.add(new BasicNameValuePair("tos", "1"));
		}
		
		PhoneAccount primAcct = BobsledApp.getAccountManager().getPrimaryPhoneAccount();
		if (primAcct != null && primAcct.getCountryId() != null) {
			requestContent.add(new BasicNameValuePair("hc", primAcct.getCountryId()));
		}
				
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_LOGIN), requestContent);
			
			// If data is not a list of maps, the cast in identitiesListForListInfo throws
			// ClassCastException, which is turned into AuthException 65537 below.
			return identitiesListForListInfo(parseJSONResponse(object));
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	/**
	 * Links siblingCredentials to the account of credentials. The primary account is described by
	 * the parent-credentials creator, the sibling by the plain one, and the two parameter lists
	 * are concatenated in that order into one request.
	 */
	private List<AuthIdentity> doLink(AuthCredentials credentials, AuthCredentials siblingCredentials) throws IOException, AuthException {
		// Create the request content		
		List<NameValuePair> credentialsInfo = infoForParentCredentials(credentials);
		List<NameValuePair> siblingCredentialsInfo = infoForCredentials(siblingCredentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + siblingCredentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.addAll(siblingCredentialsInfo);
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_LINK), requestContent);
			return identitiesListForListInfo(parseJSONResponse(object));
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	public List<AuthIdentity> link(final AuthCredentials credentials, final AuthCredentials siblingCredentials) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<List<AuthIdentity>>() {			
			@Override
			public List<AuthIdentity> run() throws AuthException, IOException {
				return doLink(credentials, siblingCredentials);
			}
		});
	}
	
	/**
	 * Sends the new-credentials parameters to the logout endpoint with "ul"=1. That flag is the
	 * only difference from logout(). The Boolean data is only logged and is not returned.
	 */
	private void doUnlink(AuthCredentials credentials) throws IOException, AuthException {
		// Create the request content		
		List<NameValuePair> credentialsInfo = infoForNewCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 2);
		requestContent.addAll(credentialsInfo);
		requestContent.add(new BasicNameValuePair("ul", "1"));
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_LOGOUT), requestContent);
			// A non-boolean data value fails this cast and becomes AuthException 65537.
			Boolean result = (Boolean)parseJSONResponse(object);
			Log.i("HttpAuthManager", "successfully unlinked " + result);
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}		
	}
	
	public void unlink(final AuthCredentials credentials) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		strategy.executeOperation(new HttpRequest<Void>() {
			@Override
			public Void run() throws AuthException, IOException {
				doUnlink(credentials);
				return null;
			}
		});
	}
	
	/**
	 * Posts to the same endpoint as doUnlink but without "ul". It is not wrapped in the retry
	 * strategy, so a not-logged-in failure (code 5) reaches the caller as is.
	 */
	public void logout(AuthCredentials credentials) throws IOException, AuthException {
		// Create the request content		
		List<NameValuePair> credentialsInfo = infoForNewCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_LOGOUT), requestContent);
			Boolean result = (Boolean)parseJSONResponse(object);
			Log.i("HttpAuthManager", "successfully logged out " + result);
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	/**
	 * Reads the account's identities from the "me" endpoint, sending only the
	 * updatable-credentials parameters.
	 */
	private List<AuthIdentity> doGet(AuthCredentials credentials) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForUpdatableCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_ME), requestContent);
			return identitiesListForListInfo(parseJSONResponse(object));
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	public List<AuthIdentity> get(final AuthCredentials credentials) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<List<AuthIdentity>>() {			
			@Override
			public List<AuthIdentity> run() throws AuthException, IOException {
				return doGet(credentials);
			}
		});
	}
	
	/**
	 * Posts credentials plus the updatable fields to the same "me" endpoint that doGet uses; the
	 * server's reply is the updated identity list, parsed the same way.
	 */
	private List<AuthIdentity> doUpdate(AuthCredentials credentials, AuthUpdatableInfo info) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForUpdatableCredentials(credentials);
		List<NameValuePair> updatableInfo = infoForUpdatableInfo(info);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + updatableInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.addAll(updatableInfo);
		requestContent.add(new BasicNameValuePair("callback", null));		
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_ME), requestContent);
			return identitiesListForListInfo(parseJSONResponse(object));
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	public List<AuthIdentity> update(final AuthCredentials credentials, final AuthUpdatableInfo info) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<List<AuthIdentity>>() {			
			@Override
			public List<AuthIdentity> run() throws AuthException, IOException {
				return doUpdate(credentials, info);
			}
		});
	}
	
	/**
	 * Fetches the balance and returns it scaled to credits. The data must be a JSON string; a JSON
	 * number fails the String cast and becomes AuthException 65537.
	 */
	private String doGetBalance(AuthCredentials credentials) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForUpdatableCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);
		requestContent.add(new BasicNameValuePair("callback", null));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_BALANCE), requestContent);
			String serverValue = (String)parseJSONResponse(object);
			return transformRawValueToCredits(serverValue);
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	/**
	 * Multiplies the balance pulled from the server by 100 to get the number of credits.
	 */
	private String transformRawValueToCredits(String serverValue) {
		// Example: server value "2.5" parses to 2.5f, times 100 is 250.0, and "%1.0f" prints "250"
		// with no decimals; values are rounded to whole credits. Input that is not a number makes
		// Float.valueOf throw NumberFormatException, which is not caught here.
		String ret = serverValue;
		// Convert a string value to a float value
		Float value = Float.valueOf(serverValue);	
		if (value != null) {
			value *= Float.valueOf(100.0f);			
			ret = String.format("%1.0f", value);
		}
		return ret;
	}
	
	public String getBalance(final AuthCredentials credentials) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<String>() {			
			@Override
			public String run() throws AuthException, IOException {
				return doGetBalance(credentials);
			}
		});
	}
	
	/**
	 * Unlike the other "me" requests, this sends only the credentials and "hc" with no "callback"
	 * parameter. It uses the given countryId rather than the primary phone account's.
	 */
	private List<AuthIdentity> doSynchronizeUserHomeCountryIdPreference(AuthCredentials credentials, String countryId) throws IOException, AuthException {
		// Create the request content
		List<NameValuePair> credentialsInfo = infoForUpdatableCredentials(credentials);
		List<NameValuePair> requestContent =
			new ArrayList<NameValuePair>(credentialsInfo.size() + 1);
		requestContent.addAll(credentialsInfo);		
		requestContent.add(new BasicNameValuePair("hc", countryId));
		
		try {
			Object object = performHttpAuthRequest(Uri.withAppendedPath(mServer, REQUEST_ME), requestContent);
			return identitiesListForListInfo(parseJSONResponse(object));
		} catch (ClassCastException e) {
			throw authExceptionForClassCastException(e);
		}
	}
	
	public List<AuthIdentity> synchronizeUserHomeCountryIdPreference(final AuthCredentials credentials, final String countryId) throws IOException, AuthException {
		CredentialsBasedRequestStrategy strategy = new CredentialsBasedRequestStrategy(this, credentials);
		return strategy.executeOperation(new HttpRequest<List<AuthIdentity>>() {			
			@Override
			public List<AuthIdentity> run() throws AuthException, IOException {
				return doSynchronizeUserHomeCountryIdPreference(credentials, countryId);
			}
		});
	}
	
	/**
	 * Core transport for every operation: POSTs requestContent to uri, reads the body, and returns
	 * the envelope's data value unconverted (a JSONObject, JSONArray, string, number, boolean or
	 * JSONObject.NULL). HTTP errors and envelope errors both end up as AuthException through the
	 * same status/message table.
	 */
	private Object performHttpAuthRequest(Uri uri, List<NameValuePair> requestContent) throws AuthException, IOException {
		try {		
			// Cookies are kept across requests in the cookie store of mContext
			HttpClient client = new DefaultHttpClient();
			// The android Uri is converted to java.net.URI for HttpPost; a syntax error here is
			// treated as impossible and raised as AssertionError.
			HttpPost request = new HttpPost(new URI(uri.toString()));	
			// UTF-8 is always supported, so the UnsupportedEncodingException catch below becomes
			// an AssertionError rather than a checked failure.
			UrlEncodedFormEntity content = new UrlEncodedFormEntity(requestContent, HTTP.UTF_8);
			request.setEntity(content);						

			// Execute the request and get the raw response
			String rawResponse;
			// BasicResponseHandler returns the body as a string for 2xx and throws
			// HttpResponseException for a status of 300 or above; the mContext argument is what
			// makes the shared cookies apply.
			try {
				rawResponse = client.execute(request, new BasicResponseHandler(), mContext);
			} finally {
				// Shutting down in finally releases this client's connections even when execute
				// throws; cookies survive because they live in mContext, not in the client.
				client.getConnectionManager().shutdown();
			}
			// Process the raw response
			JSONTokener jsonTokener = new JSONTokener(rawResponse);
			// Everything up to and including the first "(" is skipped, so the JSON object is read
			// from just after it.
			jsonTokener.skipPast(CONTENT_PREFIX);			
			JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();

			int jsonStatusCode = jsonObject.getInt(CONTENT_KEY_STATUSCODE);
			String jsonReasonPhrase = jsonObject.getString(CONTENT_KEY_REASONPHRASE);
			// The envelope carries its own status; a code of 300 or more is raised as the same
			// HttpResponseException type as a real HTTP error. For example {"code":403,"msg":"Not
			// currently logged in"} maps to AuthException code 5.
			if (300 <= jsonStatusCode) {
				throw new HttpResponseException(jsonStatusCode, jsonReasonPhrase);
			}
			return jsonObject.get(CONTENT_KEY_DATA);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		} catch (HttpResponseException e) {
			throw authExceptionForHttpResponseException(e);
		} catch (JSONException e) {
			throw authExceptionForJSONException(e);
		}
	}
	
	/**
	 * Builds the map from HTTP status codes and server error phrases to
	 * authentication framework error codes.
	 * 
	 * @return a map keyed by HTTP status code, whose values map error phrases to error codes.
	 */
	private Map<Integer, ? extends Map<String, Integer>> errorCodeMap() {
		// Keys ending in a space, such as "Invalid address " and "Cannot perform independent
		// validation for ", only match through the prefix scan in codeForHttpResponseException,
		// since the server phrase goes on after them.
		HashMap<String, Integer> badErrCodeMap = new HashMap<String, Integer>(8);
		badErrCodeMap.put("Missing ID parameter in the request",
				1);
		badErrCodeMap.put("Missing required information to generate authentication token",
				2);
		badErrCodeMap.put("Invalid address ",
				2);
		badErrCodeMap.put("Unable to find authentication token",
				6);
		badErrCodeMap.put("Already confirmed", 
				7);
		badErrCodeMap.put("Credentials required to login", 
				2);
		badErrCodeMap.put("Cannot perform independent validation for ",
				10);
		badErrCodeMap.put("Incomplete Request",
				2);
		
		HashMap<String, Integer> forbidErrCodeMap = new HashMap<String, Integer>(6);
		forbidErrCodeMap.put("User exists - please set resend parameter if a new confirmation code is needed.",
				3);
		forbidErrCodeMap.put("Denied authorization - token not recognized",
				8);
		forbidErrCodeMap.put("Denied authorization - mismatch on user",
				8);
		forbidErrCodeMap.put("Denied authorization - mismatch on password", 
				8);
		forbidErrCodeMap.put("Not currently logged in", 
				5);
		forbidErrCodeMap.put("Not logged in as this user",
				5);
		forbidErrCodeMap.put("Terms of service not accepted",
				12);
		
		HashMap<String, Integer> tooManyErrCodeMap = new HashMap<String, Integer>(1);
		tooManyErrCodeMap.put("Too many attempts - please try again later", 
				9);
		
		// "No such user found" is listed under both 500 and 503 with the same code, so either
		// status gives 4.
		HashMap<String, Integer> unexpectedErrCodeMap = new HashMap<String, Integer>(3);
		unexpectedErrCodeMap.put("Unable to process request, please try again later",
				65538);
		unexpectedErrCodeMap.put("Unsupported token based scheme for realm",
				10);		
		unexpectedErrCodeMap.put("No such user found",
				4);
		
		HashMap<String, Integer> unavailErrCodeMap = new HashMap<String, Integer>(2);
		unavailErrCodeMap.put("No such user found",
				4);
		unavailErrCodeMap.put("Unable to authorize - service failure - try again later",
				65538);
		
		// Statuses not listed here (for example 404) have no inner map and always fall back to the
		// default code 11.
		HashMap<Integer, HashMap<String, Integer>> httpErrorCodeMap = new HashMap<Integer, HashMap<String, Integer>>(5);
		httpErrorCodeMap.put(400, badErrCodeMap);
		httpErrorCodeMap.put(403, forbidErrCodeMap);
		httpErrorCodeMap.put(429, tooManyErrCodeMap);
		httpErrorCodeMap.put(500, unexpectedErrCodeMap);
		httpErrorCodeMap.put(503, unavailErrCodeMap);
		return httpErrorCodeMap;
	}
	
	/**
	 * Picks an AuthException code in three steps: an exact match of the reason phrase in the
	 * status's map, then the first key that the phrase starts with, then the default 11. Example:
	 * status 400 with "Invalid address x@y" misses exactly, then starts with "Invalid address ",
	 * giving 2. The prefix scan follows HashMap order, so if two keys were both prefixes of one
	 * phrase, which one wins would not be fixed.
	 */
	private int codeForHttpResponseException(HttpResponseException exception) {
		int returnCode = 11;		
		
		Map<String, Integer> errorMsgCodeMap = mErrorMap.get(exception.getStatusCode());
		if (errorMsgCodeMap != null) {			
			Integer exceptionStatusCode = errorMsgCodeMap.get(exception.getReasonPhrase());
			if (exceptionStatusCode == null) {
				// If exact match not successful, allow prefix matching
				for (Map.Entry<String, Integer> entry : errorMsgCodeMap.entrySet()) {
					if (exception.getReasonPhrase().startsWith(entry.getKey())) {
						exceptionStatusCode = entry.getValue();
						break;
					}
				}
			}
			if (exceptionStatusCode != null) {
				returnCode = exceptionStatusCode.intValue();
			}
		}
		return returnCode;
	}
	
	/**
	 * Path segments appended to mServer, one per server endpoint; REQUEST_LOGOUT serves both
	 * logout and unlink, and REQUEST_ME serves get, update and the country sync.
	 */
	private final static String REQUEST_AUTH = "authrequest";
	private final static String REQUEST_RESET_PASSWORD = "resetpassword";
	private final static String REQUEST_LOGIN = "login";
	private final static String REQUEST_LINK = "linkid";
	private final static String REQUEST_LOGOUT = "logout";
	private final static String REQUEST_ME = "me";
	private final static String REQUEST_BALANCE = "balance";
	
	/**
	 * Marker skipped in the raw body before the JSON envelope is parsed.
	 */
	private final static String CONTENT_PREFIX = "(";
	private final static String CONTENT_KEY_STATUSCODE = "code";
	private final static String CONTENT_KEY_REASONPHRASE = "msg";
	private final static String CONTENT_KEY_DATA = "data";
	
	/**
	 * Realm strings here must equal AuthCredentials.getRealm() values; a realm missing from this
	 * map makes infoForCredentials return null.
	 */
	private Map<String, HttpAuthCredentialsInfoCreator> credentialsInfoCreatorMap() {
		Map<String, HttpAuthCredentialsInfoCreator> result =
			new HashMap<String, HttpAuthCredentialsInfoCreator>(2);
		
		result.put("realm.email", new HttpAuthEmailCredentialsInfoCreator());
		result.put("realm.facebook", new HttpAuthFacebookCredentialsInfoCreator());
		
		return result;
	}
	
	/**
	 * Returns null for an unknown realm; every caller sizes the list straight away, so callers
	 * depend on the realm being mapped.
	 */
	private List<NameValuePair> infoForCredentials(AuthCredentials credentials) {
		List<NameValuePair> result = null;
		HttpAuthCredentialsInfoCreator infoCreator =
			mCredentialsInfoCreatorMap.get(credentials.getRealm());
		if (infoCreator != null) {
			result = infoCreator.httpAuthInfoForCredentials(credentials);
		}
		return result;
	}
	
	/**
	 * The new-credentials creators are used for create, unlink and logout, separate from the plain
	 * ones used by login and reset.
	 */
	private Map<String, HttpAuthCredentialsInfoCreator> newCredentialsInfoCreatorMap() {
		Map<String, HttpAuthCredentialsInfoCreator> result =
			new HashMap<String, HttpAuthCredentialsInfoCreator>(2);
		result.put("realm.email", new HttpAuthEmailNewCredentialsInfoCreator());
		result.put("realm.facebook", new HttpAuthFacebookNewCredentialsInfoCreator());		
		return result;
	}
	
	private List<NameValuePair> infoForNewCredentials(AuthCredentials credentials) {
		List<NameValuePair> result = null;
		HttpAuthCredentialsInfoCreator infoCreator =
			mNewCredentialsInfoCreatorMap.get(credentials.getRealm());
		if (infoCreator != null) {
			result = infoCreator.httpAuthInfoForCredentials(credentials);
		}
		return result;
	}
	
	/**
	 * Parent creators describe the primary account in a link request; the sibling still goes
	 * through the plain creator.
	 */
	private Map<String, HttpAuthCredentialsInfoCreator> parentCredentialsInfoCreatorMap() {
		Map<String, HttpAuthCredentialsInfoCreator> result =
			new HashMap<String, HttpAuthCredentialsInfoCreator>(2);
		result.put("realm.email", new HttpAuthEmailPrimaryCredentialsInfoCreator());
		result.put("realm.facebook", new HttpAuthFacebookPrimaryCredentialsInfoCreator());
		return result;
	}
	
	private List<NameValuePair> infoForParentCredentials(AuthCredentials credentials) {
		List<NameValuePair> result = null;
		HttpAuthCredentialsInfoCreator infoCreator =
			mParentCredentialsInfoCreatorMap.get(credentials.getRealm());
		if (infoCreator != null) {
			result = infoCreator.httpAuthInfoForCredentials(credentials);
		}
		return result;
	}
	
	/**
	 * Updatable-credentials creators serve every "me" and balance request.
	 */
	private Map<String, HttpAuthCredentialsInfoCreator> updatableCredentialsInfoCreatorMap() {
		Map<String, HttpAuthCredentialsInfoCreator> result =
			new HashMap<String, HttpAuthCredentialsInfoCreator>(2);
		result.put("realm.email", new HttpAuthEmailUpdatableCredentialsInfoCreator());
		result.put("realm.facebook", new HttpAuthFacebookUpdatableCredentialsInfoCreator());
		return result;
	}
	
	private List<NameValuePair> infoForUpdatableCredentials(AuthCredentials credentials) {
		List<NameValuePair> result = null;
		HttpAuthCredentialsInfoCreator infoCreator =
			mUpdatableCredentialsInfoCreatorMap.get(credentials.getRealm());
		if (infoCreator != null) {
			result = infoCreator.httpAuthInfoForCredentials(credentials);
		}
		return result;
	}
	
	private Map<String, HttpAuthUpdatableInfoCreator> updatableInfoCreatorMap() {
		Map<String, HttpAuthUpdatableInfoCreator> result =
			new HashMap<String, HttpAuthUpdatableInfoCreator>(2);
		result.put("realm.email", new HttpAuthEmailUpdatableInfoCreator());
		result.put("realm.facebook", new HttpAuthFacebookUpdatableInfoCreator());
		return result;
	}
	
	/**
	 * Looks up the creator by the info object's own realm, which need not match the realm of the
	 * credentials in the same update.
	 */
	private List<NameValuePair> infoForUpdatableInfo(AuthUpdatableInfo info) {
		List<NameValuePair> result = null;
		HttpAuthUpdatableInfoCreator infoCreator =
			mUpdatableInfoCreatorMap.get(info.getRealm());
		if (infoCreator != null) {
			result = infoCreator.httpAuthInfoForUpdatableInfo(info);
		}
		return result;
	}
	
	/**
	 * Keys are the realm names found in server responses, read from "ns" or "realm" in
	 * identityForInfo.
	 */
	private Map<String, HttpAuthIdentityCreator> identityCreatorMap() {
		Map<String, HttpAuthIdentityCreator> result =
			new HashMap<String, HttpAuthIdentityCreator>(2);
		result.put("Email", new HttpAuthEmailIdentityCreator());
		result.put("FB", new HttpAuthFacebookIdentityCreator());		
		return result;
	}
	
	/**
	 * Builds one AuthIdentity from a parsed identity map, or returns null when the realm name is
	 * absent or unmapped; identitiesListForListInfo drops those nulls.
	 */
	private AuthIdentity identityForInfo(Map<String, Object> info) {
		AuthIdentity result = null;
		
		// Look up the identity creator for the realm named in the response
		String humanizedRealm = (String)info.get("ns");
		if (humanizedRealm == null) {
			// Fall back to the "realm" key when "ns" is absent
			humanizedRealm = (String)info.get("realm");
		}		
		HttpAuthIdentityCreator typecast = mIdentityCreatorMap.get(humanizedRealm);
		if (typecast != null) {
			result = typecast.authIdentityForHttpIdentityInfo(info);
		}
		
		return result;
	}
	
	/**
	 * Both malformed-content cases, a wrong type and a JSON parse failure, share code 65537 and
	 * the same message, so callers cannot tell them apart by code.
	 */
	private AuthException authExceptionForClassCastException(ClassCastException exception) {
		return new AuthException(65537, "invalid or incomplete response content", exception);
	}
	
	private AuthException authExceptionForJSONException(JSONException exception) {
		return new AuthException(65537, "invalid or incomplete response content", exception);
	}
	
	/**
	 * Code comes from the status/phrase table; the original exception stays as the cause for its
	 * status and phrase.
	 */
	private AuthException authExceptionForHttpResponseException(HttpResponseException exception) {
		return new AuthException(codeForHttpResponseException(exception), "non 2xx http response", exception);
	}
	
	private Object parseJSONResponse(Object object) {
		return parseJSONObject(object);
	}
	
	/**
	 * Recursively converts org.json values into HashMap, ArrayList and plain scalars.
	 * JSONObject.NULL becomes null, and the map and list parsers drop null values. Example:
	 * {"a":null,"b":[1,null]} becomes a map holding only b=[1].
	 */
	private Object parseJSONObject(Object object) {
		Object result = null;
		if (object instanceof JSONObject) {
			result = parseJSONMap((JSONObject)object);
		} else if (object instanceof JSONArray) {
			result = parseJSONList((JSONArray)object);
		} else if (object == JSONObject.NULL) {
			result = null;
		} else {
			result = object;
		}
		return result;
	}
	
	private Map<String, Object> parseJSONMap(JSONObject map) {
		// Keys are kept as the JSON names; order is not kept, since the result is a HashMap.
		Map<String, Object> result = new HashMap<String, Object>(map.length());
		for (Iterator<?> i = map.keys(); i.hasNext(); ) {
			String mapKey = (String)i.next();
			Object mapValue = map.opt(mapKey);
			Object parsedValue = parseJSONObject(mapValue);
			// remove null values from the map.
			if (parsedValue != null) {
				result.put(mapKey, parsedValue);
			}
		}
		return result;
	}
	
	private List<Object> parseJSONList(JSONArray list) {
		List<Object> result = new ArrayList<Object>(list.length());
		for (int i=0; i < list.length(); i++) {
			// opt(i) never throws for an index in range, and elements dropped as null make the
			// list shorter than the array.
			Object listValue = list.opt(i);
			Object parsedValue = parseJSONObject(listValue);
			// remove null values from the list.
			if (parsedValue != null) {
				result.add(parsedValue);
			}
		}
		return result;
	}
	
	/**
	 * The argument must be a List whose elements are Maps; anything else throws
	 * ClassCastException, which every caller turns into AuthException 65537. Unknown realms are
	 * skipped, so an empty list is a valid result.
	 */
	private List<AuthIdentity> identitiesListForListInfo(Object infoListObject) {
		List<?> infoList = (List<?>)infoListObject;
		List<AuthIdentity> result = new ArrayList<AuthIdentity>(infoList.size());
		for (Object infoObject : infoList) {
			Map<String, Object> info = (Map<String, Object>)infoObject;
			AuthIdentity identity = identityForInfo(info);
			if (identity != null) {
				result.add(identity);
			}
		}
		return result;
	}
	
	/**
	 * One server call, wrapped so a strategy can run it again.
	 */
	private interface HttpRequest<T> { 
		public T run() throws AuthException, IOException;
	}
	
	private interface HttpRequestStrategy {
		<T> T executeOperation(HttpRequest<T> result) throws AuthException, IOException;
	}
	
	/**
	 * Runs an operation and, if it fails with AuthException code 5 (mapped from "Not currently
	 * logged in" and "Not logged in as this user"), logs in with the same credentials and runs it
	 * once more. A second failure, or a failed login, goes to the caller. Any other exception is
	 * not caught, and IOException passes straight through.
	 */
	private static class CredentialsBasedRequestStrategy implements HttpRequestStrategy {
		private final AuthManager mAuthManager;
		private final AuthCredentials mCredentials;
		
		public CredentialsBasedRequestStrategy(AuthManager authManager, AuthCredentials credentials) {
			mAuthManager = authManager;
			mCredentials = credentials;
		}

		@Override
		public <T> T executeOperation(HttpRequest<T> operation) throws AuthException, IOException {
			T result = null;
			try {
				result = operation.run();
			} catch (AuthException e) {
				if (e.getCode() == 5) {
					// Not logged in: log back in, then execute the operation again.
					mAuthManager.login(mCredentials);
					result = operation.run();
				} else {
					throw e;
				}
			}
			return result;
		}
	}
}
