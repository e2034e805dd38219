/*
 * Holds the outcome of one service call: a ServiceError when the call failed, or a key/value map
 * of parsed fields when it succeeded. Success is defined only by error being null, so a result can
 * succeed with an empty map. The error-kind checks compare the error's code with the codes that
 * HttpApiClient assigns, such as -12 for I/O failures and -16 for rejected credentials.
 */
package unnamed;

import com.obnezo.sdk.data.ServiceError;

import java.util.HashMap;

public final class ApiResult {
    public HashMap<String, Object> data = new HashMap<>();
    public ServiceError error;

    public ApiResult() {
    }

    public ApiResult(ServiceError error) {
        this.error = error;
    }

    public final boolean isSuccess() {
        return error == null;
    }

    public final boolean isError() {
        return error != null;
    }

    public final boolean isNetworkError() {
        return error != null && error.hasCode(-12);
    }

    public final boolean isUnauthorized() {
        return error != null && error.hasCode(-16);
    }

    @Override
    public final String toString() {
        // Only the status and error go into the text; the data map is never printed.
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("ServerResponse[");
        if (error == null) {
            logMessage.append("OK");
        } else {
            logMessage.append("ERROR: ");
            logMessage.append(error);
        }
        logMessage.append("]");
        return logMessage.toString();
    }

    public final String getString(String key) {
        Object object = data.get(key);
        if (object == null) {
            return null;
        }
        // Non-string values are turned into text, so an Integer 42 comes back as "42".
        if (object instanceof String) {
            return (String) object;
        }
        return object.toString();
    }

    public final Object getObject(String key) {
        return data.get(key);
    }

    public final void put(String key, Object value) {
        // Null values are dropped rather than stored, so getString and getObject return null alike
        // for a missing key and a null value.
        if (value != null) {
            data.put(key, value);
        }
    }
}
