package unnamed;

import android.net.Uri;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.server.MWServerError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a message with other request values (timestamp, location, etc) to the server and returns the
 * matches found for it.
 */
public class MatchRequest extends HttpClientBase {

    private static final String TAG = MatchRequest.class.getSimpleName();

    private MatchParser parser;

    /**
     * Create an instance of {@link MatchRequest}
     * 
     * @param baseUrl The base URL of the web service to be used.
     * @param apiKey API KEY.
     */
    public MatchRequest(String baseUrl, String apiKey) {
        super(baseUrl, apiKey);
        parser = new MatchParser();
    }

    /**
     * Fetches for a message the associated response matches from the backend.
     * It returns the result in a {@link ResponseData} object.
     * 
     * @param msg a {@link com.obnezo.mw.sdk.data.MWMessage}.
     * @param lat current latitude, or -1 if unknown.
     * @param lon current longitude, or -1 if unknown.
     * @return an {@link ResponseData} object
     *         containing the HTTP response code and a List of MWMatches.
     */
    public ResponseData fetchMatches(MWMessage msg, double lat, double lon) {

        ResponseData evntData = null;
        // Every catch branch overwrites this value before it is used.
        int evntCode = -13;
        String evntMessage = null;
        Exception evntException = null;

        // A null message returns code -15 without any network call.
        if (msg == null) {
            evntData = new ResponseData(-15, "message cannot be null.");
            return evntData;
        }

        try {
            // create the request URL
            String urlStr = baseUrl + "magicwords/magicwords";

            // add request parameters
            Uri.Builder uriBuilder = Uri.parse(urlStr).buildUpon();

            // appendQueryParameter encodes each value, so the message text may contain any
            // characters.
            uriBuilder.appendQueryParameter("msg", msg.body);
            if (msg.conversationId != null) {
                uriBuilder.appendQueryParameter("conversation_id",
                        msg.conversationId);
            }
            if (msg.id != null) {
                uriBuilder.appendQueryParameter("message_id", msg.id);
            }
            // Location is sent only when both coordinates differ from -1; if either one is -1,
            // neither is sent.
            if (lat != -1 && lon != -1) {
                uriBuilder.appendQueryParameter("lat", String.valueOf(lat));
                uriBuilder.appendQueryParameter("lng", String.valueOf(lon));
            }

            // -1 means the message has no timestamp, and the parameter is left out.
            if (msg.createdOn != -1L) {
                uriBuilder.appendQueryParameter("message_timestamp",
                        String.valueOf(msg.createdOn));
            }
            if (msg.userId != null) {
                uriBuilder.appendQueryParameter("user_id", msg.userId);
            }

            uriBuilder.appendQueryParameter("dev_type", "android");
            uriBuilder.appendQueryParameter("api_key", apiKey);

            urlStr = uriBuilder.build().toString();

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // Kept in the field so that disconnect in the finally block can close it on every
            // path.
            this.connection = conn;

            // connect to the server and get the result code
            connection.connect();

            // Blocks until the status line arrives. An I/O failure here ends in the catch block
            // with code -11.
            int respCode = connection.getResponseCode();
            switch (respCode) {
                case HttpURLConnection.HTTP_OK:// 200
                    // get the server response via its input stream
                    inputStream = connection.getInputStream();
                    // parse the result and build the MWMatch list
                    String responseStr = readStream(inputStream);

                    // A malformed body throws JSONException, which the catch block turns into code
                    // -12.
                    evntData = processMatchServerResponse(responseStr);

                    break;
                default:
                    // check if it is a known error from the backend
                    switch (respCode) {
                        // These statuses produce a ResponseData carrying an MWServerError, and
                        // that constructor sets code 400 whatever the HTTP status was. The error
                        // body is read and discarded.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_CREATED:
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        case HttpURLConnection.HTTP_CONFLICT:
                        case HttpURLConnection.HTTP_GONE:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                            inputStream = connection.getErrorStream();
                            if (inputStream != null) {
                                readStream(inputStream);
                            }
                            MWServerError serverError = new MWServerError(respCode);
                            evntData = new ResponseData(serverError);
                            break;
                        }
                        default:
                            inputStream = connection.getErrorStream();
                            evntMessage = "processMessage - Unexpected response code: "
                                    + respCode;
                            // Any other status, for example 404, gives code -12 with the status in
                            // the message.
                            evntData = new ResponseData(-12, evntMessage);
                            break;
                    }
                    break;
            }

        }
        catch (Exception e) {
            // Code mapping: -13 for security, encoding and key errors; -11 for other I/O errors;
            // -12 for JSON and anything else. UnsupportedEncodingException is an IOException, so
            // it has to be tested before the IOException branch.
            if (e instanceof SecurityException || //
                    e instanceof UnsupportedEncodingException ||//
                    e instanceof InvalidKeyException ||//
                    e instanceof NoSuchAlgorithmException) {
                evntCode = -13;
            }
            else if (e instanceof IOException) {
                evntCode = -11;
            }
            else if (e instanceof JSONException) {
                evntCode = -12;
            }
            else {
                // set a general error
                evntCode = -12;
            }
            evntException = e;

            evntData = new ResponseData(evntCode, evntException);
        }
        finally {
            // Runs after both success and failure, closing the stream and the connection.
            disconnect();
        }

        return evntData;
    }

    /**
     * Handles the response from the server.
     * 
     * @param result the string representation of the result.
     * @return a ResponseData object.
     * @throws JSONException if there was an unexpected response
     */
    private ResponseData processMatchServerResponse(String result) throws JSONException {

        ResponseData evt = new ResponseData();
        List<MWMatch> matches;

        JSONObject jResult = new JSONObject(result);
        String msgId = getRequiredString("message_id", jResult);
        JSONArray jMatches = jResult.getJSONArray("matches");
        matches = MatchParser.parseMatches(msgId, jMatches);

        evt.extras.put("mw_matches", matches);

        return evt;
    }

}
