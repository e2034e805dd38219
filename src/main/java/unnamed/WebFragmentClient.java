package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebFragmentClient extends WebViewClient {
	private WebViewFragment fragment;
	
	WebFragmentClient(WebViewFragment f) {
		super();
		this.fragment = f;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// A page start while a link load is unfinished counts as a redirect for back navigation.
		if (!fragment.pageFinished) fragment.redirectCount++;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		fragment.pageFinished = true;
		fragment.showProgress(false);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		String error = "error: " + errorCode + ", description: "
				+ description + ", " + failingUrl;
		fragment.showProgress(false);
	}

	@Override
	public final void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Only a navigation begun after the previous load finished resets the count. Overrides
		// during a load belong to the same redirect chain. The link's own page start brings the
		// count to 0, so only the pages started after it count as redirects.
		if (fragment.pageFinished) {
			fragment.redirectCount = -1;
			fragment.pageFinished = false;
		}
		if (!TextUtils.isEmpty(url)) {
			// If the URI starts with "intent://", do not spin it off to Android and let the webview choke. Instead, try causing activity to handle the url.
			if (url.startsWith("intent://")) {
				try {
					Intent mIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// The parsed intent is restricted to browsable activities, and its component
					// and selector are cleared, so the URL cannot name a target component.
					mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					mIntent.setComponent(null);
					mIntent.setSelector(null);
					// If no activity resolves, the intent's browser_fallback_url extra is opened.
					// Without one, nothing happens.
					if (view.getContext().getPackageManager().resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
							fragment.startActivity(mIntent);
					} else {
						// If Android can't handle the intent, then try to use the fallback url.
						String fallbackUrl = mIntent.getStringExtra("browser_fallback_url");
						openInBrowser(fallbackUrl);
					}
				} catch (Exception e) {
				}
				return true;
			} else if (!TextUtils.isEmpty(url)
					&& (url.startsWith("http://www.yelp.")
							|| url.startsWith("https://www.yelp."))
					&& fragment
							.isPackageInstalled("com.yelp.android")) {
				// Yelp links go to the installed Yelp app
				openInBrowser(url);
				return true;
			} else if (url.startsWith("market://")
					|| url.startsWith("vnd:youtube")
					|| url.startsWith("twitter://")
					|| url.startsWith("foursquare://")) {
				openInBrowser(url);
				return true;
			} else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
				openInBrowser(url);
				return true;
			} else {
				// Any other URL, and an empty one, loads in the WebView.
				return false;
			}
		}
		return false;
	}

	private void openInBrowser(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Launch failures, e.g. no activity to handle the URL, are ignored.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(url));
			fragment.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
