/*
 * Uploads the bitmap of a dropped draggable item off the main thread, then registers the item's
 * placeholder request on the main thread. The upload result is stored as the request's url. An
 * item that had a bitmap but still has no url afterwards counts as a failed upload.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;
import com.obnezo.poppers.sdk.ui.PoppersDraggableItem;

final class PlaceholderTask extends AsyncTask<PoppersDraggableItem, Void, PoppersDraggableItem> {
  private PlaceholderHandler handler;

  PlaceholderTask(PlaceholderHandler handler) {
    this.handler = handler;
  }

  @Override
  protected final PoppersDraggableItem doInBackground(PoppersDraggableItem... params) {
    PoppersDraggableItem draggableItem = params[0];

    if (draggableItem != null && draggableItem.bitmap != null) {
      String imageId =
              handler.messageSender.uploadImage(draggableItem.bitmap);
      draggableItem.placeholderRequest.url = imageId;
    }

    return draggableItem;
  }

  @Override
  protected final void onPostExecute(PoppersDraggableItem item) {
    if (item != null) {
      PoppersMessagePlaceholderRequest placeholderRequest = item.placeholderRequest;
      // A failed upload gets a response with status 604, delivered to the request's listener.
      // Items without a bitmap skip the upload and are registered as they are.
      if (item.bitmap != null && placeholderRequest.url == null) {
        // deliver a response if we have a failure here.
        PoppersResponse response = new PoppersResponse(604, "failed to create placeholder");
        PoppersManager.getInstance().deliverResponse(placeholderRequest.listenerId, placeholderRequest.requestId, response);
      } else {
        handler.messageSender.registerPlaceholder(placeholderRequest);
      }
    }
  }
}
