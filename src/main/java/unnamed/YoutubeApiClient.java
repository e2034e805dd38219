/*
 * Queries the YouTube v3 REST API for the most popular videos, or for a strict safe-search keyword
 * search, each capped at 20 results. The JSON becomes a YoutubeEntry list stored under the
 * youtubeentries key of an ApiResult. Both requests follow one path: reject an empty key, build
 * the URI, and open a GET through the inherited connection field. A 200 response is parsed; any
 * other code goes to handleErrorResponse. Any exception, including a JSON parse failure, becomes
 * an exceptionResult, and close runs in finally either way.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.app.youtube.YoutubeEntry;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A {@link HttpApiClient} that handles requests to the Youtube REST API.
 * </p>
 *
 */
public final class YoutubeApiClient extends HttpApiClient {

    /**
     * <p>
     *     Constructs a new YoutubeApiClient.
     * </p>
     *
     * @param context
     *     The context passed to {@link ClientUtils}.
     */
	public YoutubeApiClient(Context context) {
		super("", ClientUtils.userAgent(context));
		new YoutubeEntryParser();
	}

	public final ApiResult fetchMostPopularVideos(final String regionCode,
			final String apikey) {
		// The key is checked before any connection opens, so a null or empty key costs no network
		// call.
		if (TextUtils.isEmpty(apikey)) {
			return errorResult("Apikey should not be null or empty");
		}
		try {
			final Uri.Builder builder = Uri.parse("https://www.googleapis.com/youtube/v3/")
					.buildUpon().appendPath("videos")
					.appendQueryParameter("part", "snippet,contentDetails")
					.appendQueryParameter("chart", "mostPopular")
					.appendQueryParameter("maxResults", "20");
			// A null or empty region code leaves the parameter out entirely rather than sending an
			// empty value.
			if (!TextUtils.isEmpty(regionCode)) {
				builder.appendQueryParameter("regionCode", regionCode);
			}
			builder.appendQueryParameter("key", apikey);
			builder.build().toString();
			connection = openGet(builder.build().toString());
			// connection and inputStream are instance fields, so two calls running at once on one
			// client would share them.
			connection.connect();
			final int code = connection.getResponseCode();
			ApiResult ret;
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				inputStream = connection.getInputStream();
				final String response = readStream(inputStream);
				ret = parseResponse(response);
				break;
			default:
				ret = handleErrorResponse("mostPopularVideos", code, connection);
				break;
			}
			return ret;
		} catch (final Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	public final ApiResult searchVideos(final String query, final String regionCode,
			final String apikey) {
		if (TextUtils.isEmpty(apikey)) {
			return errorResult("api key should not be null or empty");
		}
		try {
			final Uri.Builder builder = Uri.parse("https://www.googleapis.com/youtube/v3/")
					.buildUpon()
					.appendPath("search")
					.appendQueryParameter("part", "snippet")
					.appendQueryParameter("q", query)
					.appendQueryParameter("maxResults", "20")
					.appendQueryParameter("safeSearch", "strict");
			if (!TextUtils.isEmpty(regionCode)) {
				builder.appendQueryParameter("regionCode", regionCode);
			}
			builder.appendQueryParameter("key", apikey);
			connection = openGet(builder.build().toString());
			connection.connect();
			final int code = connection.getResponseCode();
			ApiResult ret;
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				inputStream = connection.getInputStream();
				final String response = readStream(inputStream);
				ret = parseResponse(response);
				break;
			default:
				ret = handleErrorResponse("searchVideos", code, connection);
				break;
			}
			return ret;
		} catch (final Exception e) {
			return exceptionResult(e);
		} finally {
			close();
		}
	}

	private static ApiResult parseResponse(final String output)
			throws JSONException {
		// new JSONObject throws JSONException on text that is not a JSON object, and the callers'
		// catch turns that into an exceptionResult.
		ApiResult ret = new ApiResult();
		final List<YoutubeEntry> youtubeEntries = YoutubeEntryParser
				.parseEntries(new JSONObject(output));
		ret.put("youtubeentries", youtubeEntries);
		return ret;
	}
}
