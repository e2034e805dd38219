package unnamed;

import android.widget.TextView;

/**
 * Faster List 'view holder' for ListDialogAdapter.
 */
final class ListDialogViewHolder {
	/**
	 * Label of one row, cached in the row's tag.
	 */
	TextView label;
}
