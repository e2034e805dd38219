/*
 * Shows one tappable conversation row per item, with the item copy and change notifications
 * handled by DiffableAdapter. filterItems keeps the conversations whose topic contains the search
 * text, ignoring case, and passes them to updateItems, which notifies removals, insertions and
 * moves. Each bound row's title is then highlighted with the stored pattern.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter used to inflate the views to display in the conversations list
 */
public final class SharingAdapter extends DiffableAdapter<ConversationItem, SharingViewHolder> {

	/**
	 * Stays null until a filter matches at least one conversation. It keeps the previous pattern
	 * when a later filter matches none.
	 */
	private Pattern highlightPattern;

	public View.OnClickListener itemClickListener;

	public SharingAdapter(final List<ConversationItem> items) {
		super(items);
	}

	/**
	 * Updates the conversation search filter
	 * param text: keyboard search string
	 * param conversations: current user conversations
	 */
	public final void filterItems(final String text, final List<ConversationItem> conversations) {
		final List<ConversationItem> filtered = new ArrayList<>();
		for (ConversationItem conversation : conversations)
			if (conversation.conversation.getTopic().toLowerCase().contains(text.toLowerCase())) {
				filtered.add(conversation);
				highlightPattern = MainActivity.createHighlightPattern(text);
			}
		updateItems(filtered);
	}

	/** return item count */
	@Override
	public int getItemCount() {
		return getItems().size();
	}

	@Override
	public SharingViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.sharing_item, parent, false);
		final SharingViewHolder itemViewHolder = new SharingViewHolder(result);
		// Each row gets the listener set at creation time, so itemClickListener has to be assigned
		// before rows are created. Changing it later doesn't reach rows that already exist.
		result.setOnClickListener(itemClickListener);
		return itemViewHolder;
	}

	@Override
	public void onBindViewHolder(final SharingViewHolder holder, final int position) {
		final ConversationItem item = getItems().get(position);
		// The avatar initials come from the uppercased display topic, while the title uses the
		// plain topic.
		holder.avatarView.setText(item.conversation.getDisplayTopic().toUpperCase());
		holder.avatarView.setAvatar(item.conversation.avatarUrl);
		holder.titleView.setText(item.conversation.getTopic());
		MainActivity.highlight(highlightPattern, item.conversation.getTopic(), holder.titleView);
	}
}
