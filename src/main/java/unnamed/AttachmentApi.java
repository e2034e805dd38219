/*
 * Runs the attachment HTTP calls against the service host. requestUploadUrl GETs an upload URL and
 * an object URL, uploadBytes and uploadStream PUT content to a given upload URL, and
 * transcodeVideo POSTs a media URL to a conversation. Each method first checks its arguments and
 * returns an ApiResult error without touching the network, then does one request through the
 * shared connection and stream fields of HttpApiClient. Every path ends in close() in a finally
 * block, and exceptions become error results through toResult instead of being thrown.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.data.VideoTranscodeData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentApi extends HttpApiClient {
    public AttachmentApi(String host, String userAgent) {
        super(host, userAgent);
    }

    public final ApiResult requestUploadUrl(Session data, String extention, String contentType) {
        if (null == data) {
            return errorResult("data cannot be null.");
        }
        if (TextUtils.isEmpty(extention)) {
            return errorResult("extention cannot not be null or empty");
        }
        if (TextUtils.isEmpty(contentType)) {
            return errorResult("contentType cannot not be null or empty");
        }
        try {
            // Uri.Builder encodes each part, so extension "jpg" and content type "image/jpeg" give
            // baseUrl/system/upload/url?extension=jpg&content_type=image%2Fjpeg.
            String url = Uri.parse(baseUrl).buildUpon().appendPath("system").appendPath("upload").appendPath("url").appendQueryParameter("extension", extention).appendQueryParameter("content_type", contentType).build().toString();
            connection = openGet(url);
            // Headers have to be set before connect(); after that, HttpURLConnection rejects
            // changes to request properties.
            addAuthHeader(connection, data);
            // Reads the connection field, so it has to follow openGet, which only returns the
            // connection and does not store it.
            buildCurlCommand(null);
            long timeStart = System.currentTimeMillis();
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case 200:
                    inputStream = connection.getInputStream();
                    String responseMessage = readStream(inputStream);
                    logResponse(responseCode, timeStart, responseMessage);
                    JSONObject object = new JSONObject(responseMessage);
                    String uploadUrl = JsonHelper.optString("upload_url", object, false);
                    String objectUrl = JsonHelper.optString("object_url", object, false);
                    ApiResult result = new ApiResult();
                    // Callers look these values up under the lowercase keys "uploadurl" and
                    // "objecturl".
                    result.put("uploadurl", uploadUrl);
                    result.put("objecturl", objectUrl);
                    return result;
                default:
                    logResponse(responseCode, timeStart, null);
                    // The status code and error body are mapped to a ServiceError in
                    // handleErrorResponse, for example 404 to code -11.
                    return handleErrorResponse("uploadUrl", responseCode, connection);
            }
        } catch (Exception e) {
            // The exception type picks the code, for example an IOException from a dropped
            // connection gives -12, which isNetworkError reports.
            return toResult(e);
        } finally {
            close();
        }
    }

    public final ApiResult uploadBytes(Session data, String uploadUrl, String contentType, byte[] binary) {
        if (null == data) {
            return errorResult("data cannot be null");
        }
        if (binary == null || binary.length == 0) {
            return errorResult("Binary data cannot be null or empty.");
        }
        if (TextUtils.isEmpty(contentType)) {
            return errorResult("mimeType cannot be null or empty");
        }
        if (TextUtils.isEmpty(uploadUrl)) {
            return errorResult("uploadUrl cannot be null or empty");
        }
        // Only the presence of a bearer token is checked; no Authorization header is added to this
        // PUT.
        if (!data.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }
        try {
            // kept local; the shared connection field is not replaced here
            HttpsURLConnection uploadConnection = openPut(uploadUrl, contentType);
            buildCurlCommand(null);
            long timeStart = System.currentTimeMillis();
            // getOutputStream opens the connection itself, so no connect() call is needed;
            // getResponseCode then finishes the request.
            outputStream = new DataOutputStream(uploadConnection.getOutputStream());
            outputStream.write(binary);
            outputStream.flush();
            int responseCode = uploadConnection.getResponseCode();
            switch (responseCode) {
                case 200:
                    inputStream = uploadConnection.getInputStream();
                    String responseMessage = readStream(inputStream);
                    logResponse(responseCode, timeStart, responseMessage);
                    return new ApiResult();
                default:
                    logResponse(responseCode, timeStart, null);
                    // Any status other than 200 gives the generic upload failure (-19), and the
                    // error body is not read.
                    return uploadFailedResult();
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    public final ApiResult uploadStream(Session data, String uploadUrl, String contentType, InputStream stream, long transferSize) {
        if (null == data) {
            return errorResult("data cannot be null");
        }
        // The caller keeps ownership of stream: it is read to the end here but never closed.
        if (stream == null) {
            return errorResult("Inputstream cannot be null");
        }
        if (TextUtils.isEmpty(contentType)) {
            return errorResult("mimeType cannot be null or empty");
        }
        if (TextUtils.isEmpty(uploadUrl)) {
            return errorResult("uploadUrl cannot be null or empty");
        }
        if (!data.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }
        try {
            connection = openPut(uploadUrl, contentType);
            // With a known length the body is streamed with a fixed Content-Length instead of
            // being buffered in memory first; a size of 0 or less keeps the default behavior. This
            // must happen before getOutputStream is called.
            if (transferSize > 0) {
                // The long overload exists only from KitKat on, so older releases fall back to the
                // int version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    connection.setFixedLengthStreamingMode(transferSize);
                } else {
                    connection.setFixedLengthStreamingMode((int) transferSize);
                }
            }
            buildCurlCommand(null);
            long timeStart = System.currentTimeMillis();
            outputStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedInputStream reader = new BufferedInputStream(stream);
            // Copies in 2048-byte chunks until read returns -1; a 5000-byte stream is written as
            // 2048, 2048 and 904 bytes.
            byte[] buffer = new byte[2048];
            while (true) {
                int count = reader.read(buffer);
                if (-1 == count) {
                    break;
                }
                outputStream.write(buffer, 0, count);
            }
            // The buffered stream may still hold the last partial chunk, which has to be sent
            // before the response code is read.
            outputStream.flush();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case 200:
                    inputStream = connection.getInputStream();
                    logResponse(responseCode, timeStart, readStream(inputStream));
                    return new ApiResult();
                default:
                    logResponse(responseCode, timeStart, null);
                    return uploadFailedResult();
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    public final ApiResult transcodeVideo(Session data, String conversationId, String mediaUrl) {
        if (null == data) {
            return errorResult("data cannot be null");
        }
        if (TextUtils.isEmpty(mediaUrl)) {
            return errorResult("Url cannot not be null or empty");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return errorResult("conversationId cannot not be null or empty");
        }
        try {
            // appendPath encodes conversationId, so the request goes to
            // baseUrl/conversations/{id}/messages/transcoder.
            String url = Uri.parse(baseUrl).buildUpon().appendPath("conversations").appendPath(conversationId).appendPath("messages").appendPath("transcoder").build().toString();
            String payString = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("media_url", mediaUrl);
                payString = payload.toString();
            } catch (JSONException e) {
                // A JSON failure here is reported through exceptionResult as -13, not through
                // toResult, which would give -17.
                return exceptionResult(e);
            }
            connection = openPost(url);
            addAuthHeader(connection, data);
            buildCurlCommand(payString);
            long timeStart = System.currentTimeMillis();
            // The body is written and its stream closed before connect(); by then getOutputStream
            // has already connected, so connect() has nothing left to do.
            outputStream = connection.getOutputStream();
            outputStream.write(payString.getBytes("UTF-8"));
            outputStream.close();
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case 200:
                    inputStream = connection.getInputStream();
                    String responseMessage = readStream(inputStream);
                    logResponse(responseCode, timeStart, responseMessage);
                    ApiResult duplicateResult = new ApiResult();
                    JSONObject responseObject = new JSONObject(responseMessage);
                    // getString and getJSONObject throw when a field is missing, and toResult
                    // turns that into an error with code -17.
                    JobState jobIdValue = VideoTranscodeData.parseStatus(responseObject.getString("status"));
                    VideoTranscodeData transcodeData = new VideoTranscodeData(jobIdValue);
                    // Only a PROCESSING job produces data, stored under "videotranscodedata" with
                    // the response id and the message and conversation ids from its data object.
                    if (jobIdValue == JobState.PROCESSING) {
                        transcodeData.source = responseObject.getString("id");
                        JSONObject dataObject = responseObject.getJSONObject("data");
                        transcodeData.message = dataObject.getString("message_id");
                        transcodeData.warning = dataObject.getString("conversation_id");
                        duplicateResult.put("videotranscodedata", transcodeData);
                        return duplicateResult;
                    }
                    // Any other job status gives an error result carrying a default ServiceError.
                    return new ApiResult(new ServiceError());
                default:
                    logResponse(responseCode, timeStart, null);
                    return handleErrorResponse("TranscodeVideo", responseCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }
}
