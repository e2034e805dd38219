/*
 * Picasso request handler that makes a mini-kind thumbnail from a local video file. createVideoUri
 * builds the video: URIs it accepts. load strips that prefix, parses what remains, and uses the
 * path of the result.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Fetches video thumbnails from a local video file. Handles requests with
 * {@code video:} as the URI scheme or a path ending in {@code .mp4}.
 */
public final class VideoRequestHandler extends RequestHandler {

	@Override
	public boolean canHandleRequest(Request request) {
		String lastPathSegment = request.uri.getLastPathSegment();
		// The segment must be longer than .mp4 itself, and the match is case-sensitive, so a bare
		// .mp4 or clip.MP4 falls through to the scheme test.
		if (lastPathSegment != null && lastPathSegment.length() > 4
				&& ".mp4".equals(lastPathSegment
						.substring(lastPathSegment.length() - 4)))
			return true;
		return "video".equals(request.uri.getScheme());
	}

	public static final String createVideoUri(final String file) {
		return "video:" + file;
	}

	@Override
	public Result load(Request request, int networkPolicy) throws IOException {
		String uri = request.uri.toString();

		if (uri.startsWith("video:")) {
			uri = uri.substring("video:".length(), uri.length());
		}
		Uri myUri = Uri.parse(uri);
		String filePath = myUri.getPath();
		final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Video.Thumbnails.MINI_KIND);
		return new Result(bitmap, LoadedFrom.DISK);
	}
}
