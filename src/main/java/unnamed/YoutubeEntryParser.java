/*
 * Converts an API response object into YoutubeEntry values, one for each element of its items
 * array. It uses optional lookups, so missing fields become empty strings rather than errors. A
 * response with no items array gives an empty list. Only an items element that is not an object
 * throws JSONException.
 */
package unnamed;

import com.obnezo.app.youtube.YoutubeEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YoutubeEntryParser extends JsonHelper {

    public static List<YoutubeEntry> parseEntries(final JSONObject responseObject)
            throws JSONException {
        final JSONArray feed = responseObject.optJSONArray("items");
        final List<YoutubeEntry> youtubeEntries = new ArrayList<YoutubeEntry>();
        if (feed != null) {
            for (int i = 0; i < feed.length(); i++) {
                JSONObject currentItem = feed.getJSONObject(i);
                String videoId, title, thumbnailDefault, thumbnailMedium, thumbnailHigh;
                thumbnailDefault = thumbnailMedium = thumbnailHigh = "";
                videoId = title = "";
                String duration = "";
                String description = "";
                String channel = "";
                // id may be an object holding videoId or a plain string, and both shapes are
                // accepted.
                JSONObject object = currentItem.optJSONObject("id");
                if (object != null) {
                    videoId = object.optString("videoId");
                } else {
                    videoId = currentItem.optString("id");
                }
                object = currentItem.optJSONObject("snippet");
                if (object != null) {
                    title = object.optString("title");
                    channel = object.optString("channelTitle");
                    // Each of the three thumbnail sizes is read separately, so a missing size
                    // leaves only that URL empty.
                    JSONObject thumbnails = object.optJSONObject("thumbnails");
                    if (thumbnails != null) {
                        JSONObject thumbnail = thumbnails.optJSONObject("default");
                        if (thumbnail != null) {
                            thumbnailDefault = thumbnail.optString("url");
                        }
                        thumbnail = thumbnails.optJSONObject("medium");
                        if (thumbnail != null) {
                            thumbnailMedium = thumbnail.optString("url");
                        }
                        thumbnail = thumbnails.optJSONObject("high");
                        if (thumbnail != null) {
                            thumbnailHigh = thumbnail.optString("url");
                        }
                    }
                    description = object.optString("description");
                }
                // Of the two requests in YoutubeApiClient, only the most-popular one asks for
                // contentDetails; search results leave duration empty.
                final JSONObject contentDetails = currentItem.optJSONObject("contentDetails");
                if (contentDetails != null) {
                    duration = contentDetails.optString("duration");
                }
                // The watch URL is built even when videoId is empty, giving one with nothing after
                // the v parameter.
                final String youtubeVideoUrl = "http://www.youtube.com/watch?v=" + videoId;
                youtubeEntries.add(
                        new YoutubeEntry(title, thumbnailDefault, thumbnailMedium, thumbnailHigh,
                                duration, videoId, youtubeVideoUrl, description, channel));
            }
        }
        return youtubeEntries;
    }
}
