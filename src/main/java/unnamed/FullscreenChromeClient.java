/*
 * Lets a WebView show its HTML5 fullscreen element by hiding the page view, adding the element's
 * frame to a separate container and asking an optional FullscreenController to switch the window
 * to fullscreen. onHideCustomView reverses each step. It also runs when the fullscreen VideoView
 * finishes, or fails, since onError returns false and MediaPlayer then calls onCompletion. The
 * inFullscreen flag gates the hide path, so a hide with no prior show changes nothing. Console
 * messages from the page are swallowed.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class FullscreenChromeClient extends WebChromeClient
                                    implements MediaPlayer.OnCompletionListener,
                                               MediaPlayer.OnErrorListener,
                                               MediaPlayer.OnPreparedListener {
    private static final String TAG = "pop_" + FullscreenChromeClient.class.getSimpleName();

    /**
     * Read by onHideCustomView to skip all work when nothing is shown.
     */
    public boolean inFullscreen;
    private View contentView;
    private FrameLayout customViewLayout;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ViewGroup contentContainer;

    /**
     * Optional; when null the window flags are left alone and only the views are swapped.
     */
    public FullscreenController fullscreenController;

    /**
     * With no views given, show and hide only track the flag, the callback and the controller.
     */
    public FullscreenChromeClient() {
    }

    public FullscreenChromeClient(final View view, final ViewGroup container) {
        contentView = view;
        contentContainer = container;
        inFullscreen = false;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A view that is not a FrameLayout is ignored entirely: no state changes and the callback
        // is not stored.
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            View focusedChild = frameLayout.getFocusedChild();

            inFullscreen = true;
            customViewLayout = frameLayout;
            customViewCallback = callback;

            if (contentView != null) {
                contentView.setVisibility(View.INVISIBLE);
            }
            if (contentContainer != null) {
                // -1 by -1 is MATCH_PARENT in both directions, so the fullscreen frame fills the
                // container.
                contentContainer.addView(customViewLayout, new ViewGroup.LayoutParams(-1, -1));
                contentContainer.setVisibility(View.VISIBLE);
            }

            // Only a focused VideoView gets the player listeners; other custom views leave
            // fullscreen only through onHideCustomView.
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            }

            if (fullscreenController != null) {
                fullscreenController.setFullscreen(true);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // requestedOrientation handling is not supported
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (inFullscreen) {
            if (contentContainer != null) {
                contentContainer.setVisibility(View.INVISIBLE);
                contentContainer.removeView(customViewLayout);
            }
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
            // The callback is skipped when its class name contains the .chromium. segment; any
            // other callback is told the view is hidden.
            if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }

            // Clearing these lets a later onShowCustomView start afresh and makes a repeated hide
            // a no-op.
            inFullscreen = false;
            customViewLayout = null;
            customViewCallback = null;
            if (fullscreenController != null) {
                fullscreenController.setFullscreen(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    // VideoView methods ------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // false leaves the error unhandled, so MediaPlayer goes on to call onCompletion, which
        // leaves fullscreen.
        return false;
    }

    // onConsoleMessage -------------------------------------------------------

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // console messages are consumed
        return true;
    }
}
