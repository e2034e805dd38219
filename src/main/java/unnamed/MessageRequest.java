/*
 * Wraps the conversation message endpoints: listing, sending text, sending attachments with or
 * without a thumbnail, and deleting. Each public method follows the same sequence: validate the
 * arguments and token into an early error result, build the URI (and a JSON body for sends), open
 * the connection through inherited helpers, add the auth header, and record a curl-style trace. It
 * then reads and logs the reply. A 200 reply is parsed with the shared MessageParser, any other
 * status goes to handleErrorResponse, exceptions go to toResult, and close() runs in each finally
 * block. The three send methods all POST to the same conversations/{id}/messages path and return
 * the echoed message.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageRequest extends HttpApiClient {

    /**
     * One parser instance is reused for every call made on this client.
     */
    private MessageParser messageParser = new MessageParser();

    public MessageRequest(String baseUrl, String userAgent) {
        super(baseUrl, userAgent);
    }

    public final ApiResult getMessages(Session session, String conversationId, boolean skipUpdateInbox,
                                       long since, long before, int limit) {
        ApiResult result;
        // Validation order only decides which message is returned; here a missing conversation id
        // is reported before a missing token.
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (TextUtils.isEmpty(conversationId)) {
            result = errorResult("conversationId cannot be null or empty");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else {
            try {
                Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().
                        appendPath("conversations").appendPath(conversationId).appendPath("messages");
                // A negative since or before, or a non-positive limit, leaves that parameter out.
                // For example, since=1000, before=-1, limit=0 and skipUpdateInbox=false give
                // "?since=1000&skip_inbox_update=false".
                if (since >= 0L)
                    uriBuilder.appendQueryParameter("since", String.valueOf(since));
                if (before >= 0L)
                    uriBuilder.appendQueryParameter("before", String.valueOf(before));
                if (limit > 0)
                    uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
                // Unlike the other parameters, this flag is sent on every call.
                uriBuilder.appendQueryParameter("skip_inbox_update", skipUpdateInbox ? "true" : "false");
                connection = openGet(uriBuilder.build().toString());
                addAuthHeader(connection, session);
                buildCurlCommand(null);

                long requestStart = System.currentTimeMillis();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    result = new ApiResult();
                    JSONArray jsonArray = new JSONArray(jsonData);
                    // Malformed elements in the reply are dropped by the parser rather than
                    // failing the whole call.
                    result.put("messages", messageParser.parseMessageArray(jsonArray));
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("getConversationMessages", responseCode, connection);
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

    public final ApiResult sendMessage(Session session, String conversation, String message,
                                       String stickerId, String reference) {
        ApiResult result;
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else if (TextUtils.isEmpty(conversation)) {
            result = errorResult("conversationId cannot be null or empty");
        } else if (TextUtils.isEmpty(message)) {
            result = errorResult("body cannot be null or empty");
        } else {
            // The JSON body is built before any connection exists, so a JSONException returns
            // early with nothing opened.
            String messageJson;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("body", message);
                // The stickerId argument is sent under "notification_sound". Empty optional values
                // are left out of the body entirely.
                if (!TextUtils.isEmpty(stickerId))
                    jsonObject.put("notification_sound", stickerId);
                if (!TextUtils.isEmpty(reference))
                    jsonObject.put("client_ref", reference);
                messageJson = jsonObject.toString();
            } catch (JSONException e) {
                return toResult(e);
            }
            try {
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("conversations")
                        .appendPath(conversation).appendPath("messages").build();
                connection = openPost(uri.toString());
                addAuthHeader(connection, session);
                buildCurlCommand(messageJson);

                // Timing starts before the upload, so the logged duration includes writing the
                // body.
                long requestStart = System.currentTimeMillis();
                // getOutputStream implicitly connects, so the later connect() call is ignored by
                // HttpURLConnection. The body is written as UTF-8 bytes and the stream closed
                // before getResponseCode reads the reply.
                outputStream = connection.getOutputStream();
                outputStream.write(messageJson.getBytes("UTF-8"));
                outputStream.close();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    // Shares parseSentMessage with both attachment sends, so all three return the
                    // server's copy of the message under "message".
                    result = parseSentMessage(jsonData);
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("sendMessage", responseCode, connection);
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

    public final ApiResult sendAttachment(Session data, String conversation, String type, String caption,
                                          String url, String stickerId, String reference) {
        ApiResult result;
        // Here the token is checked last, after every argument check, unlike in sendMessage and
        // deleteMessage.
        if (data == null) {
            result = errorResult("data cannot be null");
        } else if (TextUtils.isEmpty(conversation)) {
            result = errorResult("conversationId cannot not be null or empty");
        } else if (TextUtils.isEmpty(type)) {
            result = errorResult("contentType cannot not be null or empty");
        } else if (TextUtils.isEmpty(url)) {
            result = errorResult("url cannot be null or empty");
        } else if (!data.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else {
            String messageJson;
            try {
                JSONObject message = new JSONObject();
                JSONObject attachment = new JSONObject();

                attachment.put("url", url);
                attachment.put("content_type", type);

                // The attachment body also carries the conversation id under "id", alongside the
                // same id in the path.
                message.put("id", conversation);
                message.put("attachment", attachment);

                // The caption goes out as the message "body" and is omitted when empty, so an
                // attachment message can have no text.
                if (!TextUtils.isEmpty(caption))
                    message.put("body", caption);
                if (!TextUtils.isEmpty(stickerId))
                    message.put("notification_sound", stickerId);
                if (!TextUtils.isEmpty(reference))
                    message.put("client_ref", reference);
                messageJson = message.toString();
            } catch (JSONException e) {
                return toResult(e);
            }
            try {
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("conversations")
                        .appendPath(conversation).appendPath("messages").build();
                connection = openPost(uri.toString());
                addAuthHeader(connection, data);
                buildCurlCommand(messageJson);

                long requestStart = System.currentTimeMillis();
                outputStream = connection.getOutputStream();
                outputStream.write(messageJson.getBytes("UTF-8"));
                outputStream.close();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    result = parseSentMessage(jsonData);
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("sendAttachment", responseCode, connection);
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

    public final ApiResult sendThumbnailAttachment(Session session, String conversationId, String type,
                                                   String url, String thumbnailUrl, String stickerId,
                                                   String clientRefId) {
        ApiResult result;
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (TextUtils.isEmpty(conversationId)) {
            result = errorResult("conversationId cannot not be null or empty");
        } else if (TextUtils.isEmpty(type)) {
            result = errorResult("contentType cannot not be null or empty");
        } else if (TextUtils.isEmpty(url)) {
            result = errorResult("url cannot be null or empty");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else {
            String messageJson;
            try {
                JSONObject message = new JSONObject();
                JSONObject attachment = new JSONObject();

                attachment.put("url", url);
                attachment.put("content_type", type);
                // This key is put unconditionally, but org.json removes a key whose value is null.
                // A null thumbnailUrl therefore leaves "thumbnail_url" out of the attachment.
                attachment.put("thumbnail_url", thumbnailUrl);

                message.put("id", conversationId);
                message.put("attachment", attachment);

                if (!TextUtils.isEmpty(stickerId))
                    message.put("notification_sound", stickerId);
                if (!TextUtils.isEmpty(clientRefId))
                    message.put("client_ref", clientRefId);
                messageJson = message.toString();
            } catch (JSONException e) {
                return toResult(e);
            }
            try {
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("conversations")
                        .appendPath(conversationId).appendPath("messages").build();
                connection = openPost(uri.toString());
                addAuthHeader(connection, session);
                buildCurlCommand(messageJson);

                long requestStart = System.currentTimeMillis();
                outputStream = connection.getOutputStream();
                outputStream.write(messageJson.getBytes("UTF-8"));
                outputStream.close();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    result = parseSentMessage(jsonData);
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    // Errors are reported under the same "sendAttachment" label that
                    // sendAttachment uses.
                    result = handleErrorResponse("sendAttachment", responseCode, connection);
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

    public final ApiResult deleteMessage(Session session, String conversationId, String messageId) {
        ApiResult result;
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else if (TextUtils.isEmpty(conversationId)) {
            result = errorResult("conversationId cannot not be null or empty");
        } else if (TextUtils.isEmpty(messageId)) {
            result = errorResult("messageId cannot not be null or empty");
        } else {
            try {
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("conversations").appendPath(conversationId)
                        .appendPath("messages").appendPath(messageId).build();
                // A DELETE on the message's own path; no body is written.
                connection = openDelete(uri.toString());
                addAuthHeader(connection, session);
                buildCurlCommand(null);

                long requestStart = System.currentTimeMillis();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // The reply body is read and logged but not parsed; success is an empty
                    // ApiResult.
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    result = new ApiResult();
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("deleteMessage", responseCode, connection);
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
     * Turns a send reply into the sent message. parseMessageObject returns null when the body
     * cannot be built into a message; setting the status then throws, and the calling method's
     * catch turns that into a result through toResult.
     */
    private ApiResult parseSentMessage(String jsonData) throws JSONException {
        ApiResult result = new ApiResult();
        JSONObject jsonObject = new JSONObject(jsonData);
        ChatMessage response = messageParser.parseMessageObject(jsonObject);
        // Overrides the RECEIVED status that the parser always assigns.
        response.status = MessageStatus.SENT;
        result.put("message", response);
        return result;
    }
}
