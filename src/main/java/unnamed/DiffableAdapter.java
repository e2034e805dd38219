package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter keeping its own copy of the items and notifying the differences
 * when a new item list is set.
 */
abstract class DiffableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items;

    DiffableAdapter(final List<T> items) {
        // The list is copied, so later changes to the caller's list do not alter the adapter.
        this.items = new ArrayList<>(items);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Updates item list by removing items that don't exist anymore, adding new ones and moving existing ones to the new position.
     * @param newItems is the new item list
     */
    final void updateItems(final List<T> newItems) {
        // Walking backwards keeps removals from shifting indices not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            final T t = items.get(i);
            if (!newItems.contains(t)) {
                items.remove(t);
                notifyItemRemoved(i);
            }
        }

        // After removal, items holds only elements of newItems, and each missing element is
        // inserted at its target index.
        for (int i = 0; i < newItems.size(); i++) {
            final T t = newItems.get(i);
            if (!items.contains(t)) {
                items.add(i, t);
                notifyItemInserted(i);
            }
        }

        // Example: [A,B,C] to [C,A]. B is removed, then A moves from 0 to 1, giving [C,A].
        for (int i = newItems.size() - 1; i >= 0; i--) {
            final T t = newItems.get(i);
            final int fromPosition = items.indexOf(t);
            final int toPosition = i;
            if (fromPosition >= 0 && fromPosition != toPosition) {
                items.remove(fromPosition);
                items.add(toPosition, t);
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        // All rows are rebound, since equal items may show changed content.
        notifyItemRangeChanged(0, newItems.size());
    }

}
