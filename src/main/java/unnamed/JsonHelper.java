package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject convenience methods.
 */
public class JsonHelper {
    /**
     * Get String for given key. Throws JSONException if value not present.
     */
    public static String getNonEmptyString(String key, JSONObject jsonObject)
        throws JSONException {
        if (jsonObject.isNull(key)) {
            throw new JSONException("Value bound to key " + key
                + " cannot be null or key itself is missing");
        }
        String value = jsonObject.getString(key);
        if (value.length() == 0) {
            throw new JSONException("Value bound to key " + key + " cannot be empty");
        }
        return value;
    }

    /**
     * Get String for given key. Throws JSONException if value not present.
     */
    public static String getString(String key, JSONObject jsonObject,
                            boolean trim) throws JSONException {
        if (jsonObject.isNull(key)) {
            throw new JSONException("Value bound to key " + key
                + " cannot be null or key itself is missing");
        }
        String value = jsonObject.getString(key);
        return (trim) ? value.trim() : value;
    }

    /**
     * Get String for given key. Return null if value not present.
     */
    public static String optString(String key, JSONObject jsonObject,
                            boolean trim) throws JSONException {
        String value = null;
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            value = jsonObject.getString(key);
            if (trim) {
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Get boolean for given key. Return false if value not present.
     */
    public static boolean optBoolean(String key, JSONObject jsonObject) throws JSONException {
        boolean value = false;
        if (jsonObject.isNull(key)) {
            return value;
        } else {
            value = jsonObject.getBoolean(key);
        }
        return value;
    }

    /**
     * Tells if the JSONObject passed has a valid value for the given key
     */
    public static boolean hasValue(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public static HashMap<String, String> jsonToMap(JSONObject jsonObject,
        HashMap<String, String> map) throws JSONException {
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }
}
