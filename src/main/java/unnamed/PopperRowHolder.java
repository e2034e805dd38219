package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnezo.poppers.sdk.util.VideoEnabledWebView;
import com.lanrodex.bobsled.R;

/**
 * View holder for a popper item.
 * <br /> Contains a placeholder image which is loaded from web,
 * and VideoEnabledWebView which shows the popper.
 *
 * @see PopperImageHolder
 * @see VideoEnabledWebView
 */
final class PopperRowHolder extends ChatMessageHolder {
    PopperImageHolder popperView;
    VideoEnabledWebView webView;
    private ProgressBar progressBar;
    private ImageView imageView;

    /**
     * The popper controller wraps the web view, so webView must be found before it is created.
     */
    PopperRowHolder(SingleChatAdapter adapter, int type, View view, boolean streaming) {
        super(type, view, streaming);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        webView = (VideoEnabledWebView) view.findViewById(R.id.popper_webview);
        imageView = (ImageView) view.findViewById(R.id.popper_image);
        popperView = new PopperImageHolder(webView);
        // The image and progress views are handed to the controller so updateDescriptor and reset
        // can drive them. Either may be null if the layout lacks it.
        popperView.image = imageView;
        popperView.progress = progressBar;
        BaseWebViewController holder = popperView;
        // Web events from every popper row go to the adapter's shared callback.
        holder.webController.setHost(adapter.callback);
    }
}
