/*
 * Builds a FullscreenChromeClient for the given video placeholder and content view and gives it a
 * FullscreenController for the activity. PoppersWebBridge.setHost installs chromeClient on its web
 * view.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public final class WebChromeClientHolder {
  public final FullscreenChromeClient chromeClient;

  public WebChromeClientHolder(@Nullable Activity activity,
                        @Nullable View videoPlaceholder,
                        @Nullable ViewGroup contentView) {
    this.chromeClient = new FullscreenChromeClient(videoPlaceholder, contentView);
    this.chromeClient.fullscreenController = new FullscreenController(activity);
  }
}
