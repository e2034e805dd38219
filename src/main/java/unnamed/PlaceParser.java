/*
 * Maps place JSON into Place objects. A place needs a non-empty "id" and numeric "lat" and "lng";
 * name, address, reference and types are optional.
 */
package unnamed;

import com.obnezo.sdk.data.Place;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceParser extends JsonHelper {

    final List<Place> parsePlaces(JSONArray resultObjects) throws JSONException {
        List<Place> places = new ArrayList<>();
        // Any bad element throws out of the loop, so one malformed place fails the whole list,
        // unlike message parsing.
        for (int i = 0; i < resultObjects.length(); i++) {
            JSONObject result = resultObjects.getJSONObject(i);
            Place place = parsePlace(result);
            places.add(place);
        }
        return places;
    }

    static Place parsePlace(JSONObject rootObject) throws JSONException {
        return new Place(getNonEmptyString("id", rootObject), optString("name", rootObject, false),
                optString("address", rootObject, false), rootObject.getDouble("lat"), rootObject.getDouble("lng"),
                optString("reference", rootObject, false), optString("types", rootObject, false));
    }
}
