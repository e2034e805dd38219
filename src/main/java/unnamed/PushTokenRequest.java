/*
 * Registers a device push token by sending a JSON PUT to account/pushtoken. registerPushToken
 * checks its inputs and the session token, builds the body, and writes it as UTF-8. HTTP 200
 * counts as success and yields an empty ApiResult; other statuses go to handleErrorResponse and
 * exceptions to toResult.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenRequest extends HttpApiClient {

    public PushTokenRequest(String baseUrl, String userAgent) {
        super(baseUrl, userAgent);
    }

    /**
     * All three string arguments are checked for null or emptiness before the token, so a missing
     * udid is reported even when the token is also missing.
     */
    public final ApiResult registerPushToken(Session session, String pushToken, String platformVersion, String udid) {
        ApiResult result;
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (TextUtils.isEmpty(pushToken)) {
            result = errorResult("Push token cannot not be null or empty");
        } else if (TextUtils.isEmpty(platformVersion)) {
            result = errorResult("Platform Version cannot not be null or empty");
        } else if (TextUtils.isEmpty(udid)) {
            result = errorResult("UDID cannot not be null or empty");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else {
            try {
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("account").appendPath("pushtoken").build();
                String jsonData;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("push_token", pushToken);
                    // The platform name is fixed. The bearer token is sent in the body as well as
                    // through addAuthHeader.
                    jsonObject.put("platform_name", "Android");
                    jsonObject.put("platform_version", platformVersion);
                    jsonObject.put("bearer_token", session.bearerToken);
                    jsonObject.put("udid", udid);

                    jsonData = jsonObject.toString();
                } catch (JSONException e) {
                    // This early return sits inside the outer try, so the finally block still
                    // calls close() even though no connection was opened yet.
                    return toResult(e);
                }

                connection = openJsonPut(uri.toString());
                addAuthHeader(connection, session);
                buildCurlCommand(jsonData);

                long requestStart = System.currentTimeMillis();
                // As with the other writers, the body is written and the stream closed before the
                // response code is read.
                outputStream = connection.getOutputStream();
                outputStream.write(jsonData.getBytes("UTF-8"));
                outputStream.close();
                connection.connect();
                int responseCode = connection.getResponseCode();

                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String responseJson = readStream(inputStream);
                    // The reply body is only logged, never parsed.
                    logResponse(responseCode, requestStart, responseJson);
                    result = new ApiResult();
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("registerPushToken", responseCode, connection);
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
