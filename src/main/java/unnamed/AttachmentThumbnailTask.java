/*
 * Resolves one attachment in the background through the static MediaHandlerActivity.resolveItem,
 * which takes no activity. On the UI thread it passes the result to processItem and then clears
 * the activity's gallery video task. When cancelled, it clears that same task without processing
 * anything.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.media.AttachmentItem;
import com.obnezo.app.media.MediaHandlerActivity;

public final class AttachmentThumbnailTask extends AsyncTask<AttachmentItem, Void, AttachmentItem> {

  private MediaHandlerActivity activity;

  private AttachmentThumbnailTask(final MediaHandlerActivity activity) {
    super();
    this.activity = activity;
  }

  // the byte parameter is unused
  public AttachmentThumbnailTask(final MediaHandlerActivity activity, byte unused) {
    this(activity);
  }

  @Override
  protected AttachmentItem doInBackground(final AttachmentItem... params) {
    // Reads params[0] only, so execute must receive at least one item.
    return MediaHandlerActivity.resolveItem(params[0]);
  }

  @Override
  protected void onPreExecute() {
    // empty block
  }

  @Override
  protected void onPostExecute(final AttachmentItem result) {
    MediaHandlerActivity.processItem(activity, result);
    // Processing happens before clearing, so processItem runs while this task is still the gallery
    // video task.
    MediaHandlerActivity.clearGalleryVideoTask(activity);
  }

  @Override
  protected void onCancelled() {
    MediaHandlerActivity.clearGalleryVideoTask(activity);
  }
}
