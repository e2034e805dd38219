/*
 * Calls the place search endpoints: getPlaces searches around a coordinate with an optional text
 * query, and getPlaceDetail fetches one place by reference. Both check the session and token, then
 * GET a URI under search/places with the auth header, and on HTTP 200 parse the reply with
 * PlaceParser. Other statuses go to handleErrorResponse, exceptions go to toResult, and close()
 * runs in each finally block.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaceRequest extends HttpApiClient {

    /**
     * Only parsePlaces needs this instance; getPlaceDetail calls the static parsePlace.
     */
    private PlaceParser placeParser = new PlaceParser();

    public PlaceRequest(String baseUrl, String userAgent) {
        super(baseUrl, userAgent);
    }

    public final ApiResult getPlaces(Session session, double lat, double lng, String query) {
        ApiResult result;
        if (session == null) {
            result = errorResult("Data cannot be null");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else {
            try {
                // Coordinates are always sent as String.valueOf text, e.g. lat 52.5 and lng 13.4
                // give "lat=52.5&lng=13.4". No range check is made.
                Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().appendPath("search").appendPath("places")
                        .appendQueryParameter("lat", String.valueOf(lat)).appendQueryParameter("lng", String.valueOf(lng));
                // A null or empty query is left out rather than sent empty.
                if (query != null && query.length() != 0)
                    uriBuilder.appendQueryParameter("query", query);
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
                    // The reply must be a JSON array; one bad entry makes the whole call fail
                    // through toResult.
                    result.put("places", placeParser.parsePlaces(jsonArray));
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("getPlaces", responseCode, connection);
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

    public final ApiResult getPlaceDetail(Session session, String placeRef) {
        ApiResult result;
        if (session == null) {
            result = errorResult("Data cannot be null");
        } else if (!session.hasBearerToken()) {
            result = unauthorizedResult("Missing access token");
        } else if (TextUtils.isEmpty(placeRef)) {
            result = errorResult("referenceId cannot be null or empty");
        } else {
            // The reference becomes a single path segment after "places".
            Uri uri = Uri.parse(baseUrl).buildUpon().appendPath("search").appendPath("places").appendPath(placeRef).build();
            try {
                connection = openGet(uri.toString());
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
                    // This reply is a single place object rather than an array.
                    result.put("place", PlaceParser.parsePlace(new JSONObject(jsonData)));
                    break;
                default:
                    logResponse(responseCode, requestStart, null);
                    result = handleErrorResponse("getPlaceDetail", responseCode, connection);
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
