package unnamed;

import com.obnezo.mw.sdk.data.MWMatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the JSON response from the backend into a List of {@link com.obnezo.mw.sdk.data.MWMatch}.
 */
public final class MatchParser extends JsonUtils {

    public MatchParser() {
        super();
    }

    /**
     * Convert a JSON array to a list of match objects. Doesn't include
     * duplicate results.
     * @param msgId source message ID
     * @param jMatches array of match JSON objects
     * @return a List of {@link com.obnezo.mw.sdk.data.MWMatch} objects.
     * @throws JSONException if there is a problem with the JSON object.
     */
    public static List<MWMatch> parseMatches(String msgId, JSONArray jMatches) throws JSONException {

        // Keeps the array order. Only the first match for each matchedWord is kept.
        List<MWMatch> result = new ArrayList<MWMatch>();
        Set<Object> uniqueIds = new HashSet<Object>();
        int n = jMatches.length();

        for (int i = 0; i < n; i++) {
            JSONObject jMatch = jMatches.getJSONObject(i);

            String originalWord = getRequiredString("match", jMatch);
            String appData = getRequiredString("app_descr", jMatch);

            // get the index, without an index array 0 is used as a default value
            JSONArray jIndex = jMatch.optJSONArray("index");
            int startIndex = 0;
            int endIndex = 0;
            if (jIndex != null) {
                // index needs at least two integers, start then end, for example [4, 9]; getInt
                // throws JSONException otherwise.
                startIndex = jIndex.getInt(0);
                endIndex = jIndex.getInt(1);
            }

            MWMatch match = new MWMatch(msgId, originalWord, startIndex, endIndex, appData);

            // Ignore duplicates of the same matched word.
            if (!uniqueIds.contains(match.match)) {
                result.add(match);
                uniqueIds.add(match.match);
            }
        }
        return result;
    }

}
