/*
 * Runs MediaHandlerActivity.validateVideoItem on one attachment on a background thread, then, back
 * on the UI thread, passes the result to deliverItem. After delivery it clears the activity's
 * video task. A cancelled run skips delivery and only clears that task.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.media.AttachmentItem;
import com.obnezo.app.media.MediaHandlerActivity;

public final class AttachmentDeleteTask extends AsyncTask<AttachmentItem, Void, AttachmentItem> {

  private MediaHandlerActivity activity;

  private AttachmentDeleteTask(final MediaHandlerActivity activity) {
    super();
    this.activity = activity;
  }

  // the byte parameter is unused
  public AttachmentDeleteTask(final MediaHandlerActivity activity, byte unused) {
    this(activity);
  }

  @Override
  protected AttachmentItem doInBackground(final AttachmentItem... params) {
    // Only the first argument is read, so execute must get at least one item or this throws
    // ArrayIndexOutOfBoundsException.
    return MediaHandlerActivity.validateVideoItem(activity, params[0]);
  }

  @Override
  protected void onPreExecute() {
    // empty block
  }

  @Override
  protected void onPostExecute(final AttachmentItem result) {
    MediaHandlerActivity.deliverItem(activity, result);
    // The task is cleared after delivery, so deliverItem still runs while this task is the
    // activity's current video task.
    MediaHandlerActivity.clearVideoTask(activity);
  }

  @Override
  protected void onCancelled() {
    MediaHandlerActivity.clearVideoTask(activity);
  }
}
