/*
 * Wraps a video-capable web view in a PoppersWebBridge and makes itself the bridge's
 * drawer-callback listener. reset() is left to subclasses. updateDescriptor hands each descriptor
 * to the bridge's load.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.util.VideoEnabledWebView;

public abstract class BaseWebViewController implements PoppersDrawerCallbacks {
  private static final String TAG = "pop_" + BaseWebViewController.class.getSimpleName();

  public PoppersWebBridge webController;

  public BaseWebViewController(@NonNull VideoEnabledWebView webView) {
    webController = new PoppersWebBridge(webView);
    webController.listener = this;
  }

  @UiThread
  public void updateDescriptor(@NonNull PoppersAppDescriptor descriptor) {
    webController.load(descriptor);
  }

  @UiThread
  @Override
  public final boolean closeDisplay() {
    // This always answers false, and because it is final, subclasses cannot change that.
    return false;
  }

}
