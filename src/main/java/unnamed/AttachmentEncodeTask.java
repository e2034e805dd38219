/*
 * Runs MediaHandlerActivity.runGalleryValidation on one attachment off the UI thread, then hands
 * the result to forwardItem. Afterwards it clears the activity's gallery picture task. On
 * cancellation only the clearing step runs, so that task reference is released on both the
 * finished and the cancelled path.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.media.AttachmentItem;
import com.obnezo.app.media.MediaHandlerActivity;

public final class AttachmentEncodeTask extends AsyncTask<AttachmentItem, Void, AttachmentItem> {

  private MediaHandlerActivity activity;

  private AttachmentEncodeTask(final MediaHandlerActivity activity) {
    super();
    this.activity = activity;
  }

  // the byte parameter is unused
  public AttachmentEncodeTask(final MediaHandlerActivity activity, byte unused) {
    this(activity);
  }

  @Override
  protected AttachmentItem doInBackground(final AttachmentItem... params) {
    // Reads params[0] only; calling execute with no items throws ArrayIndexOutOfBoundsException.
    return MediaHandlerActivity.runGalleryValidation(activity, params[0]);
  }

  @Override
  protected void onPreExecute() {
    // empty block
  }

  @Override
  protected void onPostExecute(final AttachmentItem result) {
    MediaHandlerActivity.forwardItem(activity, result);
    // Clearing comes after forwarding, so forwardItem runs before the gallery picture task slot is
    // released.
    MediaHandlerActivity.clearGalleryPictureTask(activity);
  }

  @Override
  protected void onCancelled() {
    MediaHandlerActivity.clearGalleryPictureTask(activity);
  }
}
