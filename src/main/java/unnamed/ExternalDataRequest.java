/*
 * Fetches per-number profile data from a "profile/external" endpoint and turns the JSON reply into
 * a list of ExternalData. getExternalData validates its inputs, then opens a GET through inherited
 * HttpApiClient helpers. On HTTP 200 it hands the parsed body to parseExternalData; any other
 * status goes to handleErrorResponse and any exception to toResult. The connection and stream are
 * held in inherited fields, and close() in the finally block runs after every attempt that reaches
 * the try.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalDataRequest extends HttpApiClient {

    /**
     * Fixed path segment placed between "external" and the number list in every request from this
     * instance.
     */
    private String externalId;

    public ExternalDataRequest(String baseUrl, String externalId, String userAgent) {
        super(baseUrl, userAgent);
        this.externalId = externalId;
    }

    public final ApiResult getExternalData(Session session, List<String> msisdnList) {
        ApiResult result;
        // Checks run in order: a null session, then a missing token (reported as unauthorized),
        // then an empty list. A null session with an empty list therefore reports only the first
        // error.
        if (session == null) {
            result = errorResult("data cannot be null");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else if (msisdnList == null || msisdnList.size() == 0) {
            result = errorResult("Mobile number list cannot be null or empty");
        } else {
            try {
                // All numbers travel in one path segment, e.g. ["111","222"] becomes the single
                // segment built from "111,222".
                Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("profile")
                        .appendPath("external").appendPath(externalId).appendPath(TextUtils.join(",", msisdnList)).build();
                connection = openGet(uri.toString());
                addAuthHeader(connection, session);
                buildCurlCommand(null);

                long requestStart = System.currentTimeMillis();
                connection.connect();
                int responseCode = connection.getResponseCode();

                // Only 200 counts as success; any other code, including other 2xx codes, is
                // handled as an error.
                switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    String jsonData = readStream(inputStream);
                    logResponse(responseCode, requestStart, jsonData);
                    JSONObject jsonObject = new JSONObject(jsonData);
                    List<ExternalData> externalDataList = parseExternalData(jsonObject);
                    result = new ApiResult();
                    result.put("externaldata", externalDataList);
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("getExternalData", responseCode, connection);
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

    private static List<ExternalData> parseExternalData(JSONObject jsonObject) throws JSONException {
        List<ExternalData> externalDataList = new ArrayList<>();
        // One timestamp is taken before the loop, so every entry from the same reply carries the
        // same time.
        long currentTime = System.currentTimeMillis();
        Iterator<String> keysIterator = jsonObject.keys();
        while (keysIterator.hasNext()) {
            String mobile = keysIterator.next();
            ExternalData externalData = new ExternalData(mobile, currentTime);
            // A key whose value fails hasValue still yields an entry, just with no attributes
            // copied in from the reply.
            if (hasValue(jsonObject, mobile)) {
                JSONObject attrJsonObject = jsonObject.getJSONObject(mobile);
                jsonToMap(attrJsonObject, externalData.attributes);
            }
            externalDataList.add(externalData);
        }
        return externalDataList;
    }
}
