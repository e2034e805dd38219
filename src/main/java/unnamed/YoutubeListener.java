/*
 * Callbacks for a submitted query string and for a chosen video entry.
 */
package unnamed;

import com.obnezo.app.youtube.YoutubeEntry;

public interface YoutubeListener
{
	public void onQuerySubmitted(String queryString);
	public void onEntrySelected(YoutubeEntry entry);
}
