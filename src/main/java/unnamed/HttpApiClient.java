/*
 * Provides the HTTP plumbing that the API classes build on: it opens connections for each verb
 * with shared timeouts and User-Agent, reads response bodies, and turns HTTP statuses and
 * exceptions into ApiResult errors. The current request lives in the connection, inputStream and
 * outputStream fields, which subclasses fill and close() releases. Since each request overwrites
 * these fields, an instance handles one request at a time. Error codes are set in a few places:
 * argument errors, exceptions, status codes and parsed OAuth-style error bodies.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obnezo.sdk.data.ServiceError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpApiClient extends JsonHelper {
    /**
     * Hold the request in progress; close() closes both streams and disconnects this connection.
     */
    public HttpURLConnection connection;
    public InputStream inputStream;
    protected String baseUrl;
    protected OutputStream outputStream;
    private String userAgent;

    /**
     * An empty user agent falls back to ClientUtils.userAgent with no Context. The cookie manager
     * is installed process-wide only when none is set yet, so every client in the process shares
     * one cookie store.
     */
    public HttpApiClient(String baseUrl, String userAgent) {
        this.baseUrl = baseUrl;
        if (TextUtils.isEmpty(userAgent)) {
            this.userAgent = ClientUtils.userAgent((Context) null);
        } else {
            this.userAgent = userAgent;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * Stream fields are nulled after closing, so a second call skips them, and close errors are
     * ignored so that cleanup never throws from a finally block.
     */
    public final void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Every request gets a 5-second connect timeout; the read timeout depends on the caller, 30
     * seconds for JSON calls and 180 seconds for content PUTs.
     */
    private void configure(HttpURLConnection urlConnection, int readTimeout) {
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setRequestProperty("User-Agent", userAgent);
    }

    /**
     * Unlike the other open methods, this one also stores the new connection in the connection
     * field.
     */
    public final HttpURLConnection openPost(String urlString) throws MalformedURLException, IOException {
        connection = (HttpURLConnection) new URL(urlString).openConnection();
        configure(connection, 30000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * The cast means a URL that does not open an HTTPS connection throws ClassCastException, which
     * callers catch and map to code -17.
     */
    public final HttpsURLConnection openPut(String urlString, String contentType) throws MalformedURLException, IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(urlString).openConnection();
        configure(urlConnection, 180000);
        urlConnection.setRequestMethod("PUT");
        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    public final HttpURLConnection openJsonPut(String urlString) throws MalformedURLException, IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        configure(urlConnection, 30000);
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf8");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestMethod("PUT");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    public final HttpURLConnection openDelete(String urlString) throws MalformedURLException, IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        configure(urlConnection, 30000);
        urlConnection.setRequestMethod("DELETE");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(false);
        return urlConnection;
    }

    public final HttpURLConnection openGet(String urlString) throws MalformedURLException, IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        configure(urlConnection, 30000);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(false);
        return urlConnection;
    }

    /**
     * Argument problems get code -14, and the connection is never opened.
     */
    public static ApiResult errorResult(String text) {
        return new ApiResult(new ServiceError(-14, text));
    }

    /**
     * Code -16 is the code that isUnauthorized checks.
     */
    public static ApiResult unauthorizedResult(String text) {
        return new ApiResult(new ServiceError(-16, text));
    }

    public static ApiResult exceptionResult(Exception e) {
        return new ApiResult(new ServiceError(-13, e));
    }

    /**
     * Reads to end of stream and joins the lines without their line breaks, so "{\n\"a\":1\n}"
     * becomes "{\"a\":1}". The default charset is used, and input stays open for its owner to
     * close.
     */
    public static String readStream(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(input));
        while (true) {
            String line = rd.readLine();
            if (line == null) {
                return sb.toString();
            }
            sb.append(line);
        }
    }

    /**
     * Must be called before connect(), while request properties can still be changed.
     */
    public static void addAuthHeader(HttpURLConnection urlConnection, Session data) {
        urlConnection.setRequestProperty("Authorization", "Bearer " + data.bearerToken);
    }

    /**
     * The error stream is stored in inputStream so that close() releases it. A missing error body
     * counts as an empty string.
     */
    public final ApiResult handleErrorResponse(String methodName, int responseCode, HttpURLConnection urlConnection) throws IOException {
        ServiceError error;
        InputStream errorStream = urlConnection.getErrorStream();
        inputStream = errorStream;
        String errorData = errorStream != null ? readStream(errorStream) : "";
        switch (responseCode) {
            case 400:
                error = parseServiceError(responseCode, errorData);
                break;
            case 404:
            case 410:
            case 500:
                // For example, a 410 from the transcoder call gives code -11 with the text
                // "TranscodeVideo - " followed by the body.
                error = new ServiceError(-11, responseCode, methodName + " - " + errorData);
                break;
            default:
                // Any other status, such as 403, gives -17 with the text "uploadUrl - Unexpected
                // status code: 403, errorData: ...".
                error = new ServiceError(-17, responseCode, methodName + " - Unexpected status code: " + responseCode + ", errorData: " + errorData);
                break;
        }
        new StringBuilder("handleErrorResponse: ").append(error.toString());
        return new ApiResult(error);
    }

    public static ApiResult uploadFailedResult() {
        return new ApiResult(new ServiceError(-19, "file upload failed"));
    }

    public static ApiResult toResult(Exception e) {
        int errorCode = -17;
        // Order matters: UnsupportedEncodingException is an IOException, so it is tested first to
        // get -13 rather than -12. A JSONException and any unlisted type both end at -17.
        if ((e instanceof SecurityException) || (e instanceof UnsupportedEncodingException) || (e instanceof InvalidKeyException) || (e instanceof NoSuchAlgorithmException)) {
            errorCode = -13;
        } else if (e instanceof IOException) {
            errorCode = -12;
        } else if (e instanceof JSONException) {
            errorCode = -17;
        }
        return new ApiResult(new ServiceError(errorCode, e));
    }

    private static ServiceError parseServiceError(int statusCode, String responseMessage) {
        String errorDescription = null;
        int errorCode = -1;
        try {
            // A body that is not JSON leaves errorCode at -1 and the description null, so the
            // result falls through to -11. optInt gives 0 when "error_code" is absent.
            JSONObject o = new JSONObject(responseMessage);
            errorDescription = o.optString("error");
            errorCode = o.optInt("error_code");
        } catch (JSONException e) {
        }
        // A 400 whose body carries error_code 56 becomes -18, ahead of the OAuth error names
        // below.
        if (56 == errorCode) {
            return new ServiceError(-18, statusCode, responseMessage);
        }
        // The standard OAuth 2.0 error names are reported as unauthorized (-16), the code that
        // isUnauthorized checks.
        if ("invalid_request".equals(errorDescription) || "invalid_client".equals(errorDescription) || "invalid_grant".equals(errorDescription) || "unauthorized_client".equals(errorDescription) || "unsupported_grant_type".equals(errorDescription)) {
            return new ServiceError(-16, statusCode, responseMessage);
        }
        return new ServiceError(-11, statusCode, responseMessage);
    }

    /**
     * responseTime is the request's start time, not a duration: a start of 1000 ms and a current
     * time of 1250 ms give "in 250 ms". A value of 0 or less leaves the timing out.
     */
    protected final void logResponse(int statusCode, long responseTime, String responseMessage) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Response ").append(statusCode);
        if (responseTime > 0) {
            logMessage.append(" in ").append(System.currentTimeMillis() - responseTime).append(" ms");
        }
        if (connection != null) {
            logMessage.append(" to ").append(connection.getRequestMethod()).append(" from url ").append(connection.getURL());
        }
        if (!TextUtils.isEmpty(responseMessage)) {
            logMessage.append(", ").append(responseMessage);
        }
    }

    public final String buildCurlCommand(String payload) {
        String curlCommand = "ERROR: BUILDING FAILED";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("curl");
            sb.append(" -X " + connection.getRequestMethod());
            sb.append(" '").append(connection.getURL()).append("'");
            if (payload != null) {
                sb.append(" -d '");
                sb.append(payload);
                sb.append("'");
            }
            Map<String, List<String>> requestProperties = connection.getRequestProperties();
            if (requestProperties != null && requestProperties.size() > 0) {
                for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()) {
                    String key = entry.getKey();
                    // Header entries with an empty key or an empty value are left out of the
                    // command.
                    if (!TextUtils.isEmpty(key)) {
                        for (String value : entry.getValue()) {
                            if (!TextUtils.isEmpty(value)) {
                                sb.append(" -H '").append(key).append(": ").append(value).append("'");
                            }
                        }
                    }
                }
            }
            curlCommand = sb.toString();
            return curlCommand;
        } catch (Exception e) {
            return "ERROR: BUILDING FAILED";
        }
    }
}
