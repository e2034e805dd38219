/*
 * A fragment that shows the drawer's web view and keeps a PoppersWebBridge for it. Descriptor,
 * host and listener may be set before or after the view exists. Each setter stores its value and
 * also pushes it to the bridge when there is one. onCreateView hands the stored host and listener
 * to the new bridge, and onStart loads the stored descriptor.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.util.VideoEnabledWebView;
import com.lanrodex.bobsled.R;

public final class DrawerFragment extends Fragment {

  private PoppersAppDescriptor descriptor;
  private @Nullable
  PoppersHost host;
  private @Nullable
  PoppersDrawerCallbacks listener;

  private PoppersWebBridge webController;

  @Nullable
  @Override
  public final View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.poppers_drawer_fragment, container, false);
    VideoEnabledWebView webView = (VideoEnabledWebView) view.findViewById(R.id.poppers_webview);
    // A new bridge is made each time the view is created, and the stored host and listener are
    // applied at once so values set earlier are not lost.
    webController = new PoppersWebBridge(webView);
    webController.setHost(host);
    webController.listener = listener;

    return view;
  }

  @Override
  public final void onStart() {
    super.onStart();
    if (descriptor != null) {
      // Loading here as well as in setDescriptor means a descriptor set before the view existed is
      // shown once the fragment starts.
      webController.load(descriptor);
    }
  }

  /**
   * Stores the descriptor and loads it if the web view already exists.
   *
   * @param descriptor must be non-null.
   */
  @UiThread
  public final void setDescriptor(@NonNull PoppersAppDescriptor descriptor) {
    this.descriptor = descriptor;
    if (webController != null) {
      webController.load(descriptor);
    }
  }


  @UiThread
  public final void clearDescriptor() {
    this.descriptor = null;
    if (webController != null) {
      // unload blanks the page and drops the bridge's response listener, but the fragment keeps
      // its view and bridge.
      webController.unload();
    }
  }

  @UiThread
  public final void setListener(@Nullable PoppersDrawerCallbacks callbacks) {
    listener = callbacks;
    if (webController != null) {
      // With no bridge yet, the stored value is applied later in onCreateView.
      webController.listener = listener;
    }
  }

  @UiThread
  public final void setHost(@Nullable PoppersHost host) {
    this.host = host;
    if (webController != null) {
      webController.setHost(host);
    }
  }

}
