package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;

import java.util.HashMap;

/**
 * Base for client apps that create placeholder views and need to remember which request each view
 * id belongs to.
 */
public abstract class PlaceholderManager {

  private static final String TAG = "pop_" + PlaceholderManager.class.getSimpleName();
  
  /**
   * Keeps all placeholder requests objects
   */
  public HashMap<Integer, PoppersMessagePlaceholderRequest> placeholderRequests = new HashMap<>();

  /**
   * Returns the current client implementation for getting images
   *
   * @return PlaceholderSource implementation
   */
  @Nullable
  public abstract PlaceholderSource getPlaceholderSource();

  /**
   * Client implementation for uploading an image.
   *
   * @param bitmap image to be uploaded
   * @return url to the given image
   */
  @Nullable
  public abstract String uploadImage(@NonNull Bitmap bitmap);

  /**
   * Client implementation to create a placeholder view for plain text
   *
   * @param conversationId unique conversation identifier
   * @param textMessage    the text message to publish
   * @return int representation of the placeholder view id
   */
  public abstract int createTextPlaceholder(@NonNull String conversationId, @NonNull String textMessage);

  /**
   * Client implementation to create placeholder view for non plain text types
   *
   * @param conversationId   unique conversation identifier
   * @param attachmentType   the type of attachment
   * @param attachmentUri    the URI for the attachment source
   * @return int representation of the placeholder view id
   */
  public abstract int createAttachmentPlaceholder(
      @NonNull String conversationId, @NonNull String attachmentType, @NonNull String attachmentUri);

  /**
   * Register a new placeholder request,
   * at client level, a request can contain plain text
   * or a url to be published on a specific conversation
   *
   * @param request the placeholder request to execute
   */
  public final void registerPlaceholder(@NonNull PoppersMessagePlaceholderRequest request) {
    // -1 means no view was created. Any negative id from a subclass skips registration.
    int placeholderViewId = -1;
    // A "text/plain" request with empty text but an attachment URI falls through to the attachment
    // branch.
    if (request.contentType.equals("text/plain")
        && !TextUtils.isEmpty(request.messageBody)) {

      placeholderViewId = createTextPlaceholder(request.appDescriptor.conversationId, request.messageBody);
    } else if (!TextUtils.isEmpty(request.url)) {

      placeholderViewId = createAttachmentPlaceholder(
          request.appDescriptor.conversationId, request.contentType, request.url);
    } else {

      // invalid placeholder request: nothing is registered
    }
    if (placeholderViewId >= 0) {
      placeholderRequests.put(placeholderViewId, request);
    }
  }

}
