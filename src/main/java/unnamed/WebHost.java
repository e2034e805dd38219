/*
 * Implemented by the activity hosting WebViewFragment: supplies the start URL and takes its
 * back-press listener.
 */
package unnamed;

public interface WebHost {
	public void setListener(BackPressListener l);
	public String getUrl();
}
