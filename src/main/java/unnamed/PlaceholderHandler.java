package unnamed;

import android.support.annotation.NonNull;

/**
 * Holds the placeholder manager used for items dropped on the drawer.
 */
public final class PlaceholderHandler {
  private static final String TAG = "pop_" + PlaceholderHandler.class.getSimpleName();

  @NonNull
  final PlaceholderManager messageSender;

  PlaceholderHandler(@NonNull PlaceholderManager messageSender) {
    this.messageSender = messageSender;
  }
}
