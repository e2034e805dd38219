package unnamed;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Helper view holder class to represent a list item in the view
 * A view holder is an object that stores a reference for each of the
 * views inside your list item layout
 * In other words, a {@link ItemViewHolder} is an object that wraps up
 * and stores the views for a particular list item.
 */
final class ItemViewHolder {
	/**
	 * Owned by one row and reused on every bind. bindDescription clears its text and spans before
	 * appending.
	 */
	SpannableStringBuilder spanBuilder;
	TextView               title;
	TextView               description;
	TextView               date;
	ImageView              avatar;
	ImageView              muteIcon;
	View                   countLayout;
	TextView               count;
	TextView               initials;
}
