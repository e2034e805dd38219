/*
 * Wraps the server's conversation endpoints as blocking HTTP calls that return an ApiResult
 * instead of throwing. Every public method runs the same sequence: check the Session and
 * arguments, build an optional JSON body, build the URL from baseUrl, open the connection, add the
 * auth header, log a curl-style command, write the body, connect, then branch on the status code.
 * Only HTTP 200 is read and turned into entries in the result's data map. Any other code goes to
 * handleErrorResponse, and an exception anywhere becomes exceptionResult. Each request stores its
 * connection and streams in inherited fields that close() releases in every finally, so a second
 * call started on the same instance before the first returns would overwrite them. Conversation
 * objects from several endpoints all come from the shared parseConversation.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HttpApiClient for connection helpers, logging and the result builders used below; the
 * only state it adds is the two parsers.
 */
public final class ConversationApiClient extends HttpApiClient {

	private ContactJsonParser contactSerializer;
	/**
	 * Used only by parseConversation to turn a "latest_message" object into a ChatMessage.
	 */
	private MessageParser messageParser;

	/**
	 * Passes the base URL and app key to the superclass; baseUrl is later parsed as the root of
	 * every endpoint path built here.
	 */
	public ConversationApiClient(String apiBaseUrl, String appKey) {
		super(apiBaseUrl, appKey);
		contactSerializer = new ContactJsonParser();
		messageParser = new MessageParser();
	}

	/**
	 * Create 1v1 or group conversation
	 *
	 * @param auth auth token
	 * @param contacts id or phone number of recipients
	 * @param topic optional for 1v1; required for group
	 * @return on success, data map will contain "conversation"
	 */
	public final ApiResult createConversation(Session auth, List<Contact> contacts, String topic) {
		// The null check must come before hasBearerToken so that call never runs on null. A
		// missing token goes through unauthorizedResult rather than errorResult, so it can be told
		// apart from bad arguments.
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		// A null list counts as zero recipients, so null and empty lists both fail the next check.
		int size = (contacts != null) ? contacts.size() : 0;
		if (size == 0)
			return errorResult("At least one userId or mobileNumber must be provided");
		// One contact makes a 1v1 conversation, which may omit the topic; two or more make a
		// group, which must have one. Example: three contacts with topic "" return this error
		// before any network work.
		if (size >= 2 && (topic == null || topic.length() == 0))
			return errorResult("Topic cannot be empty in a group conversation");

		String data;
		try {
			JSONObject object = new JSONObject();
			// The body is {"contacts": [...]} built by ContactJsonParser. "topic" is added only
			// when it is non-empty, so a 1v1 with a null topic sends just the contacts.
			object.put("contacts", ContactJsonParser.toContactsJson(contacts));

			if (!TextUtils.isEmpty(topic))
				object.put("topic", topic);

			data = object.toString();

		} catch (JSONException e) {
			// JSON errors return here, before a connection is opened, so nothing needs closing
			// yet.
			return toResult(e);
		}

		try {
			// Gives baseUrl with "conversations" added as one more path segment.
			String url = Uri.parse(baseUrl).buildUpon().appendPath("conversations").build().toString();
			connection = openPost(url);
			addAuthHeader(connection, auth);
			// Logs the request with its body before anything is sent.
			buildCurlCommand(data);

			// The start time is taken before the upload, so the time passed to logResponse covers
			// writing, server time and, on success, reading the body.
			long start = System.currentTimeMillis();
			// The body must be written and its stream closed before getResponseCode. Once the
			// response has been asked for, HttpURLConnection no longer accepts writes to the
			// request.
			outputStream = connection.getOutputStream();
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
                case HttpURLConnection.HTTP_OK: {
                    // The body is read only on 200. It must be a JSON object for the new
                    // conversation, which goes through parseConversation and is stored under
                    // "conversation".
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    JSONObject obj = new JSONObject(resultData);
                    result.put("conversation", parseConversation(obj));
                    return result;
                }
				// Any other status is treated as an error, including other 2xx codes such as 201
				// or 204. The response body is not read here.
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("createConversation", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			// Runs on every path after the try starts, including the returns inside the switch.
			close();
		}
	}

	/**
	 * Add contacts to conversation
	 *
	 * @param auth auth token
	 * @param conversationId id of conversation
	 * @param contacts id or phone number of the contacts to add
	 * @return on success, data map will contain "conversation"
	 */
	public final ApiResult addMembers(Session auth, String conversationId, List<Contact> contacts) {
		// Same guard order as createConversation: session, then token, then arguments.
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot be null or empty");
		// There is no topic rule here; any non-empty list is accepted, and a null list is rejected
		// rather than counted as zero.
		if (contacts == null || contacts.size() == 0)
			return errorResult("At least one contact must be provided");

		String data;
		try {
			JSONObject object = new JSONObject();
			object.put("contacts", ContactJsonParser.toContactsJson(contacts));

			data = object.toString();

		} catch (JSONException e) {
			return toResult(e);
		}

		try {
			// Example: conversationId "c42" gives baseUrl/conversations/c42/members. appendPath
			// encodes the id, so a '/' inside it stays within one segment.
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .appendPath("members")
                    .build()
                    .toString();
			connection = openPost(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(data);

			long start = System.currentTimeMillis();
			outputStream = connection.getOutputStream();
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    JSONObject obj = new JSONObject(resultData);
                    // On success the server's updated conversation is parsed and returned, not the
                    // contacts that were sent.
                    result.put("conversation", parseConversation(obj));
                    return result;
                }
				default:
					logResponse(statusCode, start, null);
					// The label passed for error handling is not the method's own name.
					return handleErrorResponse("addContactsToConversation", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Add a conversation to favorites
	 *
	 * @param auth auth
	 * @param conversationId id of the conversation to be added to favorites
	 * @return on success, data map will contain "conversationids"
	 */
	public final ApiResult addFavorite(Session auth, String conversationId) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot be null or empty");

		try {
			// Same URL as removeFavorite. Only the HTTP method picks the action: POST here adds,
			// DELETE there removes. Example: baseUrl/conversations/favorites/c42.
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath("favorites")
                    .appendPath(conversationId)
                    .build()
                    .toString();
			connection = openPost(url);
			addAuthHeader(connection, auth);
			// There is no request body, so null is logged and no output stream is opened before
			// connect.
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    // The 200 body must be a JSON array. Each element is read with getString and
                    // kept in array order under "conversationids".
                    JSONArray arr = new JSONArray(resultData);
                    List<Object> ids = new ArrayList<Object>();
                    for (int i = 0, len = arr.length(); i < len; i++) {
                        ids.add(arr.getString(i));
                    }
                    result.put("conversationids", ids);
                    return result;
                }
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("addConversationToFavorites", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Remove a conversation from favorites
	 *
	 * @param auth auth token
	 * @param conversationId id of the conversation to be removed from favorites
	 * @return on success, data map will contain "conversationid" if the server returned one
	 */
	public final ApiResult removeFavorite(Session auth, String conversationId) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot be null or empty");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath("favorites")
                    .appendPath(conversationId)
                    .build()
                    .toString();
			// DELETE on the same path that addFavorite sends its POST to.
			connection = openDelete(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    // The body must be a JSON array even when only one id comes back; an object
                    // body throws and ends in exceptionResult.
                    JSONArray arr = new JSONArray(resultData);
                    List<Object> ids = new ArrayList<Object>();
                    for (int i = 0, len = arr.length(); i < len; i++) {
                        ids.add(arr.getString(i));
                    }
                    // Only the first id is kept, so ["c42","c7"] stores "c42". An empty array
                    // leaves "conversationid" out of the result, so callers must check that the
                    // key exists.
                    if (ids.size() > 0) {
                        result.put("conversationid", ids.get(0));
                    }
                    return result;
                }
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("removeConversationFromFavorites", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Get favorite conversations
	 *
	 * @param auth auth token
	 * @return on success, data map will contain "favorites"
	 */
	public final ApiResult getFavorites(Session auth) {
		// Needs only a session; there is no id argument to check.
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath("favorites")
                    .build()
                    .toString();
			connection = openGet(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    // An empty array gives an empty list under "favorites" rather than a missing
                    // key.
                    JSONArray arr = new JSONArray(resultData);
                    List<Object> ids = new ArrayList<Object>();
                    for (int i = 0, len = arr.length(); i < len; i++) {
                        ids.add(arr.getString(i));
                    }
                    result.put("favorites", ids);
                    return result;
                }
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("getFavorites", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Get a conversation by id
	 *
	 * @param auth auth token
	 * @param conversationId id of the conversation to be returned
	 * @return on success, data map will contain "conversation"
	 */
	public final ApiResult getConversation(Session auth, String conversationId) {
		if (auth == null)
			return errorResult("data cannot be null");
		// Here the id is checked before the token, so a call missing both reports the id error
		// first. The order of these checks varies between methods.
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot not be null or empty");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();
			connection = openGet(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();

			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					// Parsed by the same routine used for create, add members, topic and avatar
					// updates, so every Conversation is built the same way.
					JSONObject obj = new JSONObject(resultData);
					Conversation conv = parseConversation(obj);

					ApiResult result = new ApiResult();
					result.put("conversation", conv);
					return result;
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("getConversation", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Delete a conversation by id
	 *
	 * @param auth auth token
	 * @param conversationId id of the conversation to be deleted
	 */
	public final ApiResult deleteConversation(Session auth, String conversationId) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot not be null or empty");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		try {
			// Same URL as getConversation. Only the DELETE method makes this a deletion.
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();
			connection = openDelete(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();

			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					// The body is read and logged but not parsed. Success returns a new ApiResult
					// with nothing put into it.
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					return new ApiResult();
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("deleteConversation", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Leave a conversation
	 *
	 * @param auth auth token
	 * @param conversationId id of conversation to leave
	 */
	public final ApiResult leaveConversation(Session auth, String conversationId) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot not be null or empty");

		try {
			// The path ends in members/me instead of a user id, so the caller never passes which
			// member is removed. Example: baseUrl/conversations/c42/members/me.
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .appendPath("members")
                    .appendPath("me")
                    .build()
                    .toString();
			connection = openDelete(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					// As with delete, the body is only read for the log.
					return new ApiResult();
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("leaveConversation", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Get conversations, at most 100 per request.
	 *
	 * @param auth      Session
	 * @param timestamp if not negative, returns only conversations since that time
	 * @param offset the number of conversations to skip (for pagination)
	 * @return on success, data map will contain "conversations"
	 */
	public final ApiResult getConversations(Session auth, long timestamp, int offset) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		// Offset 0 is the first page. A negative offset is rejected before any URL is built.
		if (offset < 0)
			return errorResult("Offset cannot be smaller then " + 0);

		try {
			Uri.Builder build = Uri
                    .parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations");

			// A negative timestamp such as -1 leaves out "since" and asks for all conversations. A
			// value of 0 or more is sent unchanged.
			if (timestamp >= 0)
				build.appendQueryParameter("since", String.valueOf(timestamp));

			int count = -1;
			if (count >= 0) // before isn't used in getConversations()
				build.appendQueryParameter("before", String.valueOf(count));

			// The page size is fixed at 100, so a caller moving to the next page adds 100 to
			// offset. Example: timestamp 1000 and offset 200 give
			// conversations?since=1000&limit=100&offset=200.
			build.appendQueryParameter("limit", String.valueOf(100));
			build.appendQueryParameter("offset", String.valueOf(offset));

			String url = build.build().toString();
			connection = openGet(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {

					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					List<Conversation> convs = new ArrayList<Conversation>();
					// Each element must be an object. One malformed conversation throws, and the
					// whole call then fails rather than skipping that entry.
					JSONArray arr = new JSONArray(resultData);
					for (int i = 0, len = arr.length(); i < len; i++) {
						JSONObject obj = arr.getJSONObject(i);
						Conversation conv = parseConversation(obj);
						convs.add(conv);
					}

					ApiResult result = new ApiResult();
					// The list keeps the server's order and may be empty.
					result.put("conversations", convs);
					return result;
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("getConversations", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Get conversation members
	 *
	 * @param auth auth token
	 * @param conversationId id of conversation
	 * @param cursor ids of the members to return, joined into the path; all members if empty
	 * @return on success, data map will contain "contacts"
	 */
	public final ApiResult getMembers(Session auth, String conversationId, List<String> cursor) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot be null or empty");

		try {
			Uri.Builder builder = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .appendPath("members");
			// A null cursor throws here; being inside the try, that ends in exceptionResult. An
			// empty list requests all members.
			if (cursor.size() > 0) {
				// Example: ids ["u1","u2"] are joined to "u1,u2" and appended as one encoded
				// segment after "members".
				builder.appendPath(TextUtils.join(",", cursor));
			}

			String url = builder.build().toString();
			connection = openGet(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(null);

			long start = System.currentTimeMillis();
			connection.connect();

			int statusCode = connection.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    JSONArray arr = new JSONArray(resultData);
                    // ContactJsonParser turns the array into Contact objects, stored under
                    // "contacts".
                    List<Contact> contacts = ContactJsonParser.parseContacts(arr);
                    result.put("contacts", contacts);
                    return result;
                }
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("getMembers", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * Updates conversation topic
	 *
	 * @param auth auth token
	 * @param conversationId conversationId of conversation whose topic will be updated
	 * @param topic new topic
	 * @return on success, data map will contain "conversation"
	 */
	public final ApiResult updateTopic(Session auth, String conversationId, String topic) {
		if (auth == null)
			return errorResult("data cannot be null");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");
		// The topic is checked before conversationId, so a call missing both reports the topic
		// error.
		if (TextUtils.isEmpty(topic))
			return errorResult("topic cannot not be null or empty");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot not be null or empty");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();
			// Built inside the outer try, so a JSONException returns from the inner catch while
			// the finally still calls close(), before any connection was opened.
			String data;
			try {
				JSONObject object = new JSONObject();
				object.put("topic", topic);

				data = object.toString();
			} catch (JSONException e) {
				return toResult(e);
			}

			// PUT with a JSON body to the conversation's own path. setTyping, updateNotification
			// and updateAvatar PUT to the same URL and differ only in the field the body carries,
			// here {"topic":"..."}.
			connection = openJsonPut(url);
			addAuthHeader(connection, auth);
			buildCurlCommand(data);

			long start = System.currentTimeMillis();
			outputStream = connection.getOutputStream();
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
			connection.connect();

			int statusCode = connection.getResponseCode();

			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					ApiResult result = new ApiResult();
					JSONObject obj = new JSONObject(resultData);
					// Unlike setTyping and updateNotification, the updated conversation is parsed
					// back and returned.
					result.put("conversation", parseConversation(obj));
					return result;
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("updateTopic", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	/**
	 * send is-typing indication about the current user for a conversation
	 *
	 * @param auth auth token
	 * @param isTyping - true if user is typing
	 */
	public final ApiResult setTyping(Session auth, String conversationId, boolean isTyping) {
		if (auth == null)
			return errorResult("data cannot be null.");
		if (TextUtils.isEmpty(conversationId))
			return errorResult("conversationId cannot not be null or empty");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();

			String data;
			try {
				JSONObject object = new JSONObject();
				// Sent as a JSON boolean, e.g. {"is_typing":true}. False is sent as well, so this
				// one call both starts and stops the indication.
				object.put("is_typing", isTyping);
				data = object.toString();
			} catch (JSONException e) {
				return toResult(e);
			}

			connection = openJsonPut(url);
			addAuthHeader(connection, auth);

			buildCurlCommand(data);

			long start = System.currentTimeMillis();
			outputStream = connection.getOutputStream();
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
			connection.connect();

			int statusCode = connection.getResponseCode();

			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					// Nothing is parsed back; success returns an empty ApiResult.
					return new ApiResult();
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("setTyping", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}


	/**
	 * Updates conversation notification settings
	 *
	 * @param auth auth token
	 * @param conversationId conversationId of conversation whose notification settings will be
	 * updated
	 * @param muteUntil the time until notifications are muted, must not be negative
	 */
	public final ApiResult updateNotification(Session auth, String conversationId,
            long muteUntil) {
		if (auth == null)
			return errorResult("data cannot be null.");
		// A plain null-or-empty check, equivalent to TextUtils.isEmpty used elsewhere.
		if (conversationId == null || conversationId.length() == 0)
			return errorResult("conversationId cannot not be null or empty");
		// Same as muteUntil < 0, so 0 is accepted.
		if (muteUntil <= -1L)
			return errorResult("muteUntil must be >= 0");
		if (!auth.hasBearerToken())
			return unauthorizedResult("Missing access token");

		try {
			String url = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();

			String data;
			try {
				JSONObject object = new JSONObject();
				if (!TextUtils.isEmpty(null)) {
					object.put("notification_sound", null);
				}
				// The time goes out as a JSON string, not a number: muteUntil 1500 gives
				// {"mute_until":"1500"}.
				object.put("mute_until", Long.toString(muteUntil));

				data = object.toString();
			} catch (JSONException e) {
				return toResult(e);
			}

			connection = openJsonPut(url);
			addAuthHeader(connection, auth);

			buildCurlCommand(data);

			long start = System.currentTimeMillis();
			outputStream = connection.getOutputStream();
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
			connection.connect();

			int statusCode = connection.getResponseCode();

			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					inputStream = connection.getInputStream();
					String resultData = readStream(inputStream);
					logResponse(statusCode, start, resultData);
					// No conversation is parsed back from the response.
					return new ApiResult();
				}
				default:
					logResponse(statusCode, start, null);
					return handleErrorResponse("updateNotification", statusCode, connection);
			}
		} catch (Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

    /**
     * Updates conversation avatar url
     *
     * @param auth auth token
     * @param conversationId conversationId of conversation whose change will be updated
     * @param url new url
     * @return on success, data map will contain "conversation"
     */
    public final ApiResult updateAvatar(Session auth, String conversationId, String url) {
        if (auth == null)
            return errorResult("data cannot be null.");
        // Checked in this order: the avatar URL, then conversationId, then the token.
        if (url == null || url.length() == 0)
            return errorResult("url cannot not be null or empty");
        if (conversationId == null || conversationId.length() == 0)
            return errorResult("conversationId cannot not be null or empty");
        if (!auth.hasBearerToken())
            return unauthorizedResult("Missing access token");

        try {
            // The request URL is kept in targetUrl because the parameter url holds the avatar
            // address that goes into the body.
            String targetUrl = Uri.parse(baseUrl).buildUpon()
                    .appendPath("conversations")
                    .appendPath(conversationId)
                    .build()
                    .toString();

            String data;
            try {
                JSONObject object = new JSONObject();
                // Body example: {"avatar_url":"<the url argument>"}.
                object.put("avatar_url", url);

                data = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            connection = openJsonPut(targetUrl);
            addAuthHeader(connection, auth);
            buildCurlCommand(data);

            long start = System.currentTimeMillis();
            outputStream = connection.getOutputStream();
            outputStream.write(data.getBytes("UTF-8"));
            outputStream.close();
            connection.connect();

            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK: {
                    inputStream = connection.getInputStream();
                    String resultData = readStream(inputStream);
                    logResponse(statusCode, start, resultData);
                    ApiResult result = new ApiResult();
                    JSONObject obj = new JSONObject(resultData);
                    // The server's updated conversation is parsed and returned under
                    // "conversation".
                    result.put("conversation", parseConversation(obj));
                    return result;
                }
                default:
                    logResponse(statusCode, start, null);
                    return handleErrorResponse("updateAvatar", statusCode, connection);
            }
        } catch (Exception e) {
            return exceptionResult(e);
        } finally {
            close();
        }
    }

    /**
     * Builds one Conversation from a server object. created_at, modified_at and unread_count are
     * read with getLong and getInt, so a missing one throws JSONException, which the calling
     * method turns into exceptionResult.
     */
    private Conversation parseConversation(JSONObject obj) throws JSONException {
        final String conversationId = getNonEmptyString("id", obj);
        ChatMessage latestMessage = null;
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves latestMessage null.
        if (!obj.isNull("latest_message")) {
            latestMessage = messageParser.parseMessageObject(obj.getJSONObject("latest_message"));
        }

        final boolean isMuted = optBoolean("is_muted", obj);
        String soundUrl = null;
        // The sound is read only when the key exists; otherwise soundUrl stays null.
        if (obj.has("notification_sound"))
            soundUrl = optString("notification_sound", obj, true);

        String tmp = JsonHelper.optString("type", obj, false);

        // Only the exact string "group" marks a group. A missing type or any other value gives
        // false.
        boolean isGroup = tmp != null && tmp.equals("group");

        final Conversation conv = new Conversation(
                conversationId,
                optString("topic", obj, true),
                JsonHelper.optString("owner_id", obj, false),
                obj.getLong("created_at"),
                obj.getLong("modified_at"),
                JsonHelper.optString("avatar_url", obj, false),
                latestMessage,

                isGroup,
                soundUrl);

        // Mute and unread values taken from the server response are set with SyncState.SYNCED.
        conv.setMuted(isMuted, SyncState.SYNCED);
        conv.setUnread(obj.getInt("unread_count"), SyncState.SYNCED);

        // "members" is optional. When it is absent, no members are added; each element is read as
        // a string user id.
        JSONArray memberIds = obj.optJSONArray("members");
        if (memberIds != null) {
            for (int j = 0, mc = memberIds.length(); j < mc; j++) {
                String userId = memberIds.getString(j);
                conv.addMember(userId);
            }
        }

        // When present, the value must be an object. It maps each user id to a read time:
        // {"u1":1700} calls setReadTime("u1", 1700). Keys are visited in whatever order the
        // iterator gives.
        if (obj.has("members_read_up_to")) {
            JSONObject membersReadUpTo = obj.getJSONObject("members_read_up_to");
            Iterator<String> it = membersReadUpTo.keys();
            while (it.hasNext()) {
                String key = it.next();
                long timestamp = Long.valueOf(membersReadUpTo.getLong(key));
                conv.setReadTime(key, timestamp);
            }
        }

        // The fields after the constructor are set on the same object before it is returned, so
        // callers get it complete.
        return conv;
    }
}
