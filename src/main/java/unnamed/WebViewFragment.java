/*
 * Shows a web page in a web view, loads the host's URL on first resume, and on back presses steps
 * back over redirect pages. A WebFragmentClient counts page starts into redirectCount while a link
 * load is unfinished; onBackPressed goes back that many extra times. The count and the web view's
 * history go into the instance state and come back in onCreateView. The fragment is the host's
 * back-press listener only between onStart and onStop.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Web view fragment that loads the URL given by its host activity.
 * Includes a progress bar that is shown and hidden during page loads.
 */
public final class WebViewFragment extends BaseWebViewFragment implements
		BackPressListener {

	private WebHost host;
	/**
	 * True from onPause until the next onResume; a resume after a pause skips showing the progress
	 * bar.
	 */
	private boolean paused;

	/**
	 * Number of page starts counted since the last link navigation, after the link's own page and
	 * while that load had not finished. Back presses step over these pages.
	 */
	int redirectCount;
	boolean pageFinished = true;
	/**
	 * Set when the history came from saved state, so onResume does not load the host URL over it.
	 */
	private boolean restored;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.host = (WebHost) activity;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		final WebView wv = getWebView();
		if (wv != null) {
			wv.setWebViewClient(new WebFragmentClient(this));
			wv.setWebChromeClient(new SilentChromeClient());
			WebSettings settings = wv.getSettings();
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			settings.setAppCacheEnabled(true);
			settings.setGeolocationEnabled(true);
			if (savedInstanceState != null) {
				// The key must match the one written in onSaveInstanceState.
				redirectCount = savedInstanceState.getInt("redireced_count", 0);
				wv.restoreState(savedInstanceState);
				restored = true;
			}
		}
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (!paused) {
			showProgress(true);
		}
		paused = false;
		final WebView wv = getWebView();
		// Loads only when nothing was restored and the view has no page yet, so a resume after a
		// pause keeps the current page.
		if (!restored && wv != null && wv.getUrl() == null) {
			wv.loadUrl(host.getUrl());
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		host.setListener(this);
	}

	@Override
	public final void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public final void onStop() {
		super.onStop();
		host.setListener(null);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("redireced_count", redirectCount);
			final WebView wv = getWebView();
			if (wv != null) {
				wv.saveState(outState);
			}
		}
	}

	final void showProgress(boolean show) {
		final ProgressBar pb = getProgressBar();
		if (pb != null) {
			pb.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public final boolean onBackPressed() {
		final WebView wv = getWebView();
		if (wv != null && wv.canGoBack()) {
			// E.g. with redirectCount 2, two goBack calls skip the redirect pages and the final
			// goBack leaves the linked page. Setting pageFinished lets the next link reset the
			// count.
			while (redirectCount > 0) {
				wv.goBack();
				redirectCount--;
			}
			pageFinished = true;
			wv.goBack();
			return true;
		}
		return false;
	}

	final boolean isPackageInstalled(String packagename) {
		// An empty or null name counts as not installed.
		if (TextUtils.isEmpty(packagename)) {
			return false;
		}
		try {
			getActivity().getPackageManager().getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
