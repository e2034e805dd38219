/*
 * Answers whether a mime type string belongs to the audio, video or image list defined in the app
 * resources. The three lists are loaded once in the constructor. Each check is an exact,
 * case-sensitive equals scan over one list. A null type always yields false.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.lanrodex.bobsled.R;

/**
 * Checks mime types against the audio, video and image mime type lists from the resources.
 */
public final class MimeTypeChecker {

  private String[] audioMimeTypes;
  private String[] videoMimeTypes;
  private String[] imageMimeTypes;

  /**
   * Reads all three resource arrays up front, so the checks never touch Resources again.
   */
  public MimeTypeChecker(final Context context) {
    final Resources resources = context.getResources();
    audioMimeTypes = resources.getStringArray(R.array.mimetype_audio);
    videoMimeTypes = resources.getStringArray(R.array.mimetype_video);
    imageMimeTypes = resources.getStringArray(R.array.mimetype_image);
  }

  public boolean isAudioType(final String mimeType) {
    if (mimeType != null) {
      // Scans from the last element down: i starts at the length and is decremented before each
      // access. An empty list yields false without any access.
      for (int i = audioMimeTypes.length; i > 0; ) {
        if (mimeType.equals(audioMimeTypes[--i])) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isVideoType(final String mimeType) {
    if (mimeType != null) {
      for (int i = videoMimeTypes.length; i > 0; ) {
        if (mimeType.equals(videoMimeTypes[--i])) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isImageType(final String mimeType) {
    if (mimeType != null) {
      for (int i = imageMimeTypes.length; i > 0; ) {
        if (mimeType.equals(imageMimeTypes[--i])) {
          return true;
        }
      }
    }

    return false;
  }
}
