package unnamed;

import android.support.annotation.UiThread;

// Note that all of these can be called only from the main thread.
public interface PoppersDrawerCallbacks {

  @UiThread
  void reset();

  @UiThread
  boolean closeDisplay();

}
