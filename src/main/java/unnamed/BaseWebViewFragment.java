/*
 * Hosts a WebView inflated from a layout, sets it up for zoomable, script-enabled pages that
 * accept cookies, and forwards pause and resume to it. The WebView outlives onDestroyView. It is
 * destroyed in onDestroy, or when a new view is inflated. viewCreated gates both getters, so
 * callers get null between onDestroyView and the next onCreateView.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lanrodex.bobsled.R;

public class BaseWebViewFragment extends Fragment {

	private WebView webView;
	private ProgressBar progressBar;
	private boolean viewCreated;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// A fragment that rebuilds its view after onDestroyView still holds the old WebView, so
		// that one is destroyed before a new one replaces the reference.
		if (webView != null) {
			webView.destroy();
		}

		final View v = inflater.inflate(R.layout.webview_fragment, container,
				false);
		webView = (WebView) v.findViewById(R.id.webview);
		progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
		webView.setInitialScale(1);
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// From Lollipop on, third-party cookies are a per-WebView setting; before it, only the
		// global accept flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		else
			CookieManager.getInstance().setAcceptCookie(true);
		final WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		viewCreated = true;
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public final WebView getWebView() {
		// Callers must handle null here; ContentWebFragment.setProgressVisible does so for the
		// progress bar.
		return viewCreated ? webView : null;
	}

	public final ProgressBar getProgressBar() {
		return viewCreated ? progressBar : null;
	}
}
