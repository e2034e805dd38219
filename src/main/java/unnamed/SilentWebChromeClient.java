/*
 * Swallows every page console message; returning true marks it handled, so WebView's default
 * console handling is skipped.
 */
package unnamed;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class SilentWebChromeClient extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return true; // Report the message as handled
	}
}
