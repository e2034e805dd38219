/*
 * Result of a server call as built by MatchRequest: a status code, an optional message, exception
 * or server error, and an extras map that carries the parsed matches under "mw_matches" on
 * success.
 */
package unnamed;

import com.obnezo.mw.sdk.server.MWServerError;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * The result of a request to the server.
 *
 */
public final class ResponseData {

    public int code;
    public String message;
    public Exception exception;
    public MWServerError serverError;
    public HashMap<String, Object> extras;

    /**
     * Success result with code 200. extras is filled afterwards by the caller.
     */
    public ResponseData() {
        this.extras = new HashMap<String, Object>();
        code = HttpURLConnection.HTTP_OK;
    }

    public ResponseData(int code, String message) {
        extras = new HashMap<String, Object>();
        this.code = code;
        this.message = message;
    }

    public ResponseData(int code, Exception e) {
        extras = new HashMap<String, Object>();
        this.code = code;
        this.message = e.getMessage();
        this.exception = e;
    }

    /**
     * Any server error gets code 400, whatever the HTTP status was. MatchRequest passes 401, 403,
     * 500 and others here alike.
     */
    public ResponseData(MWServerError se) {
        extras = new HashMap<String, Object>();
        code = HttpURLConnection.HTTP_BAD_REQUEST;
        message = se.toString();
        serverError = se;
    }

    /**
     * Examples: "ResponseData[200]" with no message, or "ResponseData[-15, message cannot be
     * null.]".
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ResponseData[").append(code);
        if (message != null) {
            sb.append(", ").append(message);
        }
        sb.append("]");
        return sb.toString();
    }
}
