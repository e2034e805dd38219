/*
 * Runs MediaHandlerActivity.runPictureValidation on one attachment in the background, then gives
 * the result to sendItem and clears the activity's picture task. The Integer progress type is
 * declared, but no progress is published here. On cancellation the task is only cleared and
 * nothing is sent.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.media.AttachmentItem;
import com.obnezo.app.media.MediaHandlerActivity;

public final class AttachmentPreviewTask extends AsyncTask<AttachmentItem, Integer, AttachmentItem> {

  private MediaHandlerActivity activity;

  private AttachmentPreviewTask(final MediaHandlerActivity activity) {
    super();
    this.activity = activity;
  }

  // the byte parameter is unused
  public AttachmentPreviewTask(final MediaHandlerActivity activity, byte unused) {
    this(activity);
  }

  @Override
  protected AttachmentItem doInBackground(final AttachmentItem... params) {
    // Only the first item is used; execute needs at least one argument or this throws
    // ArrayIndexOutOfBoundsException.
    return MediaHandlerActivity.runPictureValidation(activity, params[0]);
  }

  @Override
  protected void onPreExecute() {
    // empty block
  }

  @Override
  protected void onPostExecute(final AttachmentItem result) {
    MediaHandlerActivity.sendItem(activity, result);
    MediaHandlerActivity.clearPictureTask(activity);
  }

  @Override
  protected void onCancelled() {
    MediaHandlerActivity.clearPictureTask(activity);
  }
}
