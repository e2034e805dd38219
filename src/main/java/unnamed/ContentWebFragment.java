package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class ContentWebFragment extends BaseWebViewFragment {

	private UrlProvider host;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement UrlProvider, or attaching throws ClassCastException.
		host = (UrlProvider) activity;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Every resume installs new clients. Progress shows and the host URL loads only while the
		// view has no page, so a return keeps the page the user was on. The view is assumed to
		// exist by onResume.
		final WebView view = getWebView();
		view.setWebViewClient(new LinkWebViewClient(this));
		view.setWebChromeClient(new SilentWebChromeClient());
		if (view.getUrl() == null) {
			setProgressVisible(true);
			view.loadUrl(host.getUrl());
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Package-private for LinkWebViewClient. Does nothing while no view exists.
	 */
	final void setProgressVisible(final boolean visible) {
		final ProgressBar bar = getProgressBar();
		if (bar != null) {
			bar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
