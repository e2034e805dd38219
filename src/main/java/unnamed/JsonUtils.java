/*
 * Reads a string from a JSONObject that must be present, non-null and non-blank, returns it
 * trimmed, and throws JSONException otherwise.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

  public static String getRequiredString(String key, JSONObject json) throws JSONException {
    if (json.isNull(key)) {
      throw new JSONException("Value bound to key " + key + " cannot be null or key itself is missing");
    }
    String value = json.getString(key).trim();
    if (value.length() == 0) {
      throw new JSONException("Value bound to key " + key + " cannot be empty");
    }
    return value;
  }

}
