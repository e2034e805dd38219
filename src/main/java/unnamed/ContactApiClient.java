/*
 * Wraps five authenticated REST calls on profile resources (message delivery methods, contacts,
 * blocking) over HttpURLConnection. Every public method follows one path: check the arguments and
 * the session's bearer token, answering with an error or unauthorized ApiResult before any network
 * I/O; build a URL from baseUrl with Uri.Builder; open the connection, add the auth header,
 * connect and read the status; on 200 turn the body into an ApiResult under a fixed key, otherwise
 * hand off to handleErrorResponse. Exceptions become results through toResult, and close runs in
 * finally. The connection and stream fields are inherited and reassigned on every call.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Special implementation of the API client, for working with contact lists. The implementation
 * is based on the general, generic API client.
 */
public final class ContactApiClient extends HttpApiClient {
	/** Parser for JSON web responses. */
	private ContactJsonParser parser = new ContactJsonParser();
	
	/**
	 * Constructor.
	 * @param environment The environment to use.
	 * @param apiKey The API key to use.
	 */
	public ContactApiClient(String environment, String apiKey) {
		// Both values go straight to the base client; beyond that, this class only sets up its
		// parser field.
		super(environment, apiKey);
	}
	
	/**
	 * Fetches the message delivery methods for the given mobile numbers.
	 * @param data The session data.
	 * @param mobileNumbers The mobile numbers to look up.
	 * @return The result data.
	 */
	public ApiResult fetchMessageDeliveries(Session data, List<String> mobileNumbers) {
		ApiResult result = null;
		
		// early check - the data instance shall be present
		if (data == null) {
			// The checks run in order: a null session is reported first, then an empty number
			// list, and only then a missing token. A caller who gets both the session and the list
			// wrong sees an argument error, not an unauthorized result.
			result = errorResult("data cannot be null");
		} else if (mobileNumbers == null || mobileNumbers.isEmpty()){
			result = errorResult("Mobilenumber list cannot be null or empty");
		} else if (!data.hasBearerToken()) {
			result = unauthorizedResult("Missing access token");
		} else {
			try {
				// The numbers are joined with commas into a single path segment, and appendPath
				// encodes that segment. For example, ["111", "222"] gives
				// .../profile/111%2C222/deliverymethod.
				String url = Uri.parse(baseUrl).buildUpon()
						.appendPath("profile")
						.appendPath(TextUtils.join(",", mobileNumbers))
						.appendPath("deliverymethod")
						.build().toString();
				connection = openGet(url);
				addAuthHeader(connection, data);
				
				// A GET sends no body, so the command is built with null; blockContact passes an
				// empty string to match its empty POST body.
				buildCurlCommand(null);
				
				// trigger the request
				long startTime = System.currentTimeMillis();
				// startTime is taken before connecting, so the logged duration includes connecting
				// and waiting for the status line.
				connection.connect();
				
				// read the response
				int responseCode = connection.getResponseCode();
				// Only 200 counts as success; every other status, including other 2xx codes, goes
				// to handleErrorResponse.
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					inputStream = connection.getInputStream();
					// The whole body is read into a string first, so the same text can be logged
					// and then parsed.
					String jsonResponse = readStream(inputStream);
					logResponse(HttpURLConnection.HTTP_OK, startTime, jsonResponse);
					
					// return a list of parsed data
					JSONObject rootObject = new JSONObject(jsonResponse);
					// The root here is an object, not an array: each key is a number and its
					// string value is the delivery method. Malformed JSON throws and ends up in
					// the catch below.
					List<MessageDelivery> deliveries = ContactJsonParser.parseMessageDeliveries(rootObject);
					
					result = new ApiResult();
					// Callers read the parsed list back under this exact key.
					result.put("messagedeliveries", deliveries);
					break;
					
				default:
					// On errors no body is logged here; the connection and an operation name are
					// passed on for building the result.
					logResponse(responseCode, startTime, null);
					result = handleErrorResponse("getMessageDelivery", responseCode, connection);
					break;
				}
				
			} catch (Exception e) {
				// Any failure, from building the URL through parsing, becomes a result instead of
				// propagating, so callers get no exception.
				result = toResult(e);
			} finally {
				// Runs after success, after a non-200 status and after an exception alike.
				close();
			}
		}
		
		return result;
	}
	
	/**
	 * A null friendId asks for all contacts, while an empty list is rejected, so null and empty
	 * mean different things. Unlike fetchMessageDeliveries, the token is checked before the list.
	 */
	public ApiResult fetchContacts(Session data, List<String> friendId) {
		ApiResult result = null;
		
		// early check - the data instance shall be present
		if (data == null) {
			result = errorResult("data cannot be null.");
		} else if (!data.hasBearerToken()) {
			result = unauthorizedResult("Missing access token");
		} else if(friendId != null && friendId.size() == 0) {
			result = errorResult("userIds cannot be empty, at least one value must be provided");
		} else {
			try {
				String url;
				// With null the URL is .../profile/contacts; with ["a", "b"] it is
				// .../profile/contacts/a%2Cb.
				if(friendId == null) {
					url = Uri.parse(baseUrl).buildUpon()
						.appendPath("profile")
						.appendPath("contacts")
						.build().toString();
				} else {
					url = Uri.parse(baseUrl).buildUpon()
							.appendPath("profile")
							.appendPath("contacts")
							.appendPath(TextUtils.join(",", friendId))
							.build().toString();
				}
				
				connection = openGet(url);
				addAuthHeader(connection, data);
				
				buildCurlCommand(null);
				
				// trigger the request
				long startTime = System.currentTimeMillis();
				connection.connect();
				
				// read the response
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					inputStream = connection.getInputStream();
					String jsonResponse = readStream(inputStream);
					logResponse(HttpURLConnection.HTTP_OK, startTime, jsonResponse);
					
					// return a list of parsed data
					result = new ApiResult();
					// This endpoint answers with an array. parseContacts calls getLong on
					// modified_at, so an entry missing it throws, and the whole list is replaced
					// by the toResult error.
					JSONArray rootArray = new JSONArray(jsonResponse);
					List<Contact> contacts = ContactJsonParser.parseContacts(rootArray);
					result.put("contacts", contacts);
					break;
					
				default:
					logResponse(responseCode, startTime, null);
					result = handleErrorResponse("getInvalidContacts", responseCode, connection);
					break;
				}
				
			} catch (Exception e) {
				result = toResult(e);
			} finally {
				close();
			}
		}
		
		return result;
	}
	
	/**
	 * Blocks one contact with a POST to profile/blocked/{contactId}; success returns an ApiResult
	 * with no entries. The token is checked before the id.
	 */
	public ApiResult blockContact(Session data, String contactId) {
		ApiResult result = null;
		
		// early check - the data instance shall be present
		if (data == null) {
			result = errorResult("data cannot be null.");
		} else if(!data.hasBearerToken()) {
			result = unauthorizedResult("Missing access token");
		} else if(TextUtils.isEmpty(contactId)) {
			result = errorResult("ContactId cannot not be null or empty");
		} else {
			try {
				String url = Uri.parse(baseUrl).buildUpon()
						.appendPath("profile")
						.appendPath("blocked")
						.appendPath(contactId)
						.build().toString();
				
				connection = openPost(url);
				addAuthHeader(connection, data);
				
				buildCurlCommand("");
				
				// write the empty body and trigger the request
				long startTime = System.currentTimeMillis();
				// getOutputStream already opens the connection, so writing zero bytes sends an
				// empty POST body, and the later connect call does nothing further.
				outputStream = connection.getOutputStream();
				outputStream.write("".getBytes("UTF-8"));
				outputStream.close();
				
				connection.connect();
				
				// read the response
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					inputStream = connection.getInputStream();
					// The success body is read only for the log; none of it goes into the result.
					logResponse(HttpURLConnection.HTTP_OK, startTime, readStream(inputStream));
					
					result = new ApiResult();
					break;
					
				default:
					logResponse(responseCode, startTime, null);
					result = handleErrorResponse("Block", responseCode, connection);
					break;
				}
				
			} catch (Exception e) {
				result = toResult(e);
			} finally {
				close();
			}
		}
		
		return result;
	}
	
	/**
	 * Reverses blockContact with a DELETE to the same profile/blocked/{contactId} URL, sending no
	 * body.
	 */
	public ApiResult unblockContact(Session data, String contactId) {
		ApiResult result = null;
		
		// early check - the data instance shall be present
		if (data == null) {
			result = errorResult("data cannot be null.");
		} else if (!data.hasBearerToken()) {
			result = unauthorizedResult("Missing access token");
		} else if(TextUtils.isEmpty(contactId)) {
			result = errorResult("contactId cannot not be null or empty");
		} else {
			try {
				String url = Uri.parse(baseUrl).buildUpon()
						.appendPath("profile")
						.appendPath("blocked")
						.appendPath(contactId)
						.build().toString();
				
				connection = openDelete(url);
				addAuthHeader(connection, data);
				
				buildCurlCommand(null);
				
				// trigger the request
				long startTime = System.currentTimeMillis();
				connection.connect();
				
				// read the response
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					inputStream = connection.getInputStream();
					logResponse(HttpURLConnection.HTTP_OK, startTime, readStream(inputStream));
					
					result = new ApiResult();
					break;
					
				default:
					logResponse(responseCode, startTime, null);
					result = handleErrorResponse("Unblock", responseCode, connection);
					break;
				}
				
			} catch (Exception e) {
				result = toResult(e);
			} finally {
				close();
			}
		}
		
		return result;
	}
	
	/**
	 * Expects a JSON array of ids at profile/blocked and returns them as strings under the key
	 * contactids.
	 */
	public ApiResult getBlockedContacts(Session data) {
		ApiResult result = null;
		
		// early check - the data instance shall be present
		if (data == null) {
			result = errorResult("data cannot be null");
		} else if (!data.hasBearerToken()) {
			result = unauthorizedResult("Missing access token");
		} else {
			try {
				String url = Uri.parse(baseUrl).buildUpon()
						.appendPath("profile")
						.appendPath("blocked")
						.build().toString();
				
				connection = openGet(url);
				addAuthHeader(connection, data);
				
				buildCurlCommand(null);
				
				// trigger the request
				long startTime = System.currentTimeMillis();
				connection.connect();
				
				// read the response
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					inputStream = connection.getInputStream();
					String jsonResponse = readStream(inputStream);
					logResponse(HttpURLConnection.HTTP_OK, startTime, jsonResponse);
					
					result = new ApiResult();
					JSONArray jsonArray = new JSONArray(jsonResponse);
					List<String> contactIds = new ArrayList<String>();
					// An empty array gives an empty list rather than an error.
					for(int i=0; i<jsonArray.length();i++) {
						contactIds.add(jsonArray.getString(i));
					}
					result.put("contactids", contactIds);
					break;
					
				default:
					logResponse(responseCode, startTime, null);
					result = handleErrorResponse("getBlockedContacts", responseCode, connection);
					break;
				}
				
			} catch (Exception e) {
				result = toResult(e);
			} finally {
				close();
			}
		}
		
		return result;
	}
}
