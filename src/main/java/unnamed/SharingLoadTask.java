/*
 * Builds the conversation list off the UI thread by fetching conversations with the flag true,
 * converting them to ConversationItem and sorting them. The sorted list then goes to
 * SharingActivity.updateItems on the UI thread. If the task is cancelled, onPostExecute is not
 * called and the activity gets nothing.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.sharing.SharingActivity;

import java.util.List;

/**
 * Task to load and sort conversations in background
 */
public final class SharingLoadTask extends AsyncTask<Void, Void, List<ConversationItem>> {

	private SharingActivity activity;

	private SharingLoadTask(final SharingActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; it only makes this public constructor's signature differ from
	 * the private one.
	 */
	public SharingLoadTask(final SharingActivity activity, final byte unused) {
		this(activity);
	}

	/** Android lifecycle method */
	@Override
	protected List<ConversationItem> doInBackground(final Void[] params) {
		final List<ConversationItem> conversations = SharingActivity.toConversationItems(ConversationService.getConversations(true));
		SharingActivity.sortConversations(conversations);

		return conversations;
	}

	/** Android lifecycle method */
	@Override
	protected void onPostExecute(final List<ConversationItem> conversations) {
		SharingActivity.updateItems(activity, conversations);
	}

}
