/*
 * Builds a MediaItem for a recorded video file on a background thread. A mini-kind frame is taken
 * from the file, reduced by MediaUtils.createThumbnail, rotated by the file's orientation and
 * stamped with the file's modification time. The listener hears only of successful items; any
 * failed step leaves the result null and nothing is delivered.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obnezo.app.MediaUtils;
import com.obnezo.app.camera.MediaItem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class VideoThumbnailTask extends AsyncTask<Uri, Void, MediaItem> {
  @SuppressWarnings("unused")
  private static final String TAG = VideoThumbnailTask.class.getSimpleName();

  private final MediaCaptureListener listener;

  @Override protected MediaItem doInBackground(Uri... params) {
    return createVideoItem(params);
  }

  public VideoThumbnailTask(@NonNull MediaCaptureListener listener) {
    this.listener = listener;
  }

  private static MediaItem createVideoItem(Uri... params) {
    MediaItem result = null;
    if (params != null) {
      // Only the first Uri is used.
      Uri uri = params[0];
      Bitmap bitmap = createVideoThumbnail(uri);
      if (bitmap != null) {
        try {
          // The Uri must be an absolute file URI. A malformed one raises URISyntaxException, which
          // is ignored, and a non-file one makes the File constructor throw
          // IllegalArgumentException.
          File videoFile = new File(new URI(uri.toString()));
          String absolutePath = videoFile.toString();

          int orientation = MediaUtils.getOrientation(absolutePath);
          bitmap = MediaUtils.rotateBitmap(bitmap, orientation);
          if (bitmap != null) {
            long timestamp = videoFile.lastModified();
            // A zero time means the file is missing or unreadable, so no item is made.
            if (timestamp > 0) {
              result = new MediaItem(1, absolutePath, "video/mp4", timestamp);
              result.thumbnail = bitmap;
            }
          }
        } catch (URISyntaxException ignored) {
        }
      }
    }

    return result;
  }

  @Nullable
  private static Bitmap createVideoThumbnail(@NonNull Uri uri) {
    Bitmap bitmap = null;
    if (uri != null) {
      try {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
          bitmap = MediaUtils.createThumbnail(thumbnail);
        }
      } catch (OutOfMemoryError|IOException ignored) {
      }
    }
    return bitmap;
  }

  @Override protected void onPostExecute(MediaItem result) {
    if (listener != null && result != null) {
      listener.onMediaReady(result);
    }
  }
}
