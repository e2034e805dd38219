package unnamed;

import android.widget.TextView;

/**
 * View holder for a place item
 */
final class PlaceListViewHolder {
    /**
     * Cached row views, stored as the row's tag by PlaceListAdapter.
     */
    TextView nameView;
    TextView locationView;
}
