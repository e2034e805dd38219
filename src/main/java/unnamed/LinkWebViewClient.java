/*
 * Web client for ContentWebFragment: it hides the fragment's progress bar when a page finishes or
 * fails, and it decides how link navigation goes.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LinkWebViewClient extends WebViewClient {

	private ContentWebFragment fragment;

	LinkWebViewClient(final ContentWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		fragment.setProgressVisible(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final void onReceivedError(final WebView view, final int error,
			final String desc, final String url) {
		new StringBuilder("error: ").append(error).append(", description: ")
				.append(desc).append(", ").append(url);
		fragment.setProgressVisible(false);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		// tel: and mailto: links open through an ACTION_VIEW intent, and any failure, such as no
		// app to handle the link, is ignored. Other links load in this same view, and an empty URL
		// does nothing. Returning true in every case means the WebView never performs the
		// navigation itself.
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("tel:") || url.startsWith("mailto:")) {
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					fragment.startActivity(intent);
				} catch (final Exception e) {
					// Ignored
				}
			} else {
				view.loadUrl(url);
			}
		}
		return true;
	}

}
