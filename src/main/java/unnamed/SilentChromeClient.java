/*
 * Returns true for every console message, marking it as handled by the app.
 */
package unnamed;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class SilentChromeClient extends WebChromeClient {
	SilentChromeClient() { }
	@Override          
	public final boolean onConsoleMessage(ConsoleMessage msg) {
		return true;
	}
}
