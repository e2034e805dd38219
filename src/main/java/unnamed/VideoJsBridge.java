/*
 * Lets page JavaScript end fullscreen video: notifyVideoEnd is callable from script and closes the
 * WebView's fullscreen view through its chrome client.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.obnezo.poppers.sdk.util.VideoEnabledWebView;

public final class VideoJsBridge {
    final VideoEnabledWebView webView;

    public VideoJsBridge(VideoEnabledWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public final void notifyVideoEnd() {
        // JavascriptInterface methods run on a WebView background thread, so the view work is
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (VideoEnabledWebView.getChromeClient(VideoJsBridge.this.webView) != null) {
                    VideoEnabledWebView.getChromeClient(VideoJsBridge.this.webView).onHideCustomView();
                }
            }
        });
    }
}
