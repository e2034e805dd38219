package unnamed;

import android.widget.TextView;

/**
 * Helper view holder class to represent the header of a listview
 */
final class HeaderViewHolder {
	/**
	 * The section title. It is hidden for unfiltered items.
	 */
	TextView title;
}
