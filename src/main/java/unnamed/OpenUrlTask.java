/*
 * Opens the page's URL in an external browser from the WebView's context. It replies with a result
 * when PoppersUtils reports success, and with 604 otherwise. The bridge has already checked the
 * URL against Patterns.WEB_URL.
 */
package unnamed;

import android.net.Uri;

final class OpenUrlTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;
    private String url;

    OpenUrlTask(PoppersJsBridge bridge, String requestId, String url) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.url = url;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (PoppersUtils.openExternalBrowser(Uri.parse(this.url), handler.webView.getContext())) {
            handler.sendResult(this.requestId);
        } else {
            handler.sendErrorWithCode(this.requestId, "error in opening to external browser", 604);
        }
    }
}
