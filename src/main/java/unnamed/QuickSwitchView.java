/*
 * Wires a RecyclerView into a horizontal quick switch list backed by QuickSwitchAdapter, and
 * offers lookup, add, update and remove by conversation id. The constructor sets the layout
 * manager's item size from the qs_item_size dimension, attaches the adapter and a landing
 * animator, and builds one drag listener, which enableDrag attaches to any view. The adapter
 * decides placement: addItem's returned index drives the insert notification unless it is -1, and
 * updateItem re-sorts with the adapter's comparator.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnezo.app.quickswitch.CenterLinearLayoutManager;
import com.obnezo.app.quickswitch.QSItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

/**
 * Helper to show and update the quick switch list
 */
public class QuickSwitchView {
	private static final String TAG = "app_" + QuickSwitchView.class.getSimpleName();

	private CenterLinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private QuickSwitchAdapter adapter;
	private List<QSItem> items;
	private QuickSwitchDragListener dragListener;

	public QuickSwitchView(Activity context, RecyclerView recyclerView, QuickSwitchCallbacks callbacks, boolean scrollToPlaceholder) {
		this.recyclerView = recyclerView;

		items = new ArrayList<>();

		layoutManager = new CenterLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		final int itemSize = (int) context.getResources().getDimension(R.dimen.qs_item_size);
		layoutManager.skipMeasure = true;
		// A new layout is requested only when the size actually differs.
		if (layoutManager.defaultItemSize != itemSize) {
			layoutManager.defaultItemSize = itemSize;
			layoutManager.requestLayout();
		}

		adapter = new QuickSwitchAdapter(context, items, callbacks, scrollToPlaceholder);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new LandingAnimator());

		dragListener = new QuickSwitchDragListener(callbacks);
	}

	public final void enableDrag(View dragView) {
		dragView.setOnDragListener(dragListener);
	}

	/**
	 * Static because it only clears the view's drag listener, whatever that listener was.
	 */
	public static void disableDrag(View dragView) {
		dragView.setOnDragListener(null);
	}

	public final void setVisible(boolean visible) {
		recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The list always restarts with one placeholder entry; an empty input leaves only that
	 * placeholder.
	 */
	public final void setItems(List<QSItem> items) {
		// Reset the list to the placeholder entry only
		adapter.items.clear();
		adapter.items.add(QSItem.createPlaceholder());
		adapter.notifyDataSetChanged();
		// Each item goes through the adapter's addItem so the adapter applies its own placement,
		// and the second notifyDataSetChanged refreshes the filled list.
		for (QSItem item : items)
			adapter.addItem(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Linear scan that includes the placeholder entry. It returns null when no conversation id
	 * matches, and a null id throws.
	 */
	public final QSItem findItem(String id) {
		for (QSItem item : adapter.items) {
			if (id.equals(item.conversationId))
				return item;
		}

		return null;
	}

	public final void addItem(QSItem item) {
		int index = adapter.addItem(item);
		if (index != -1)
			adapter.notifyItemInserted(index);
	}

	public final void updateItem(QSItem item) {
		int index = adapter.indexOfItemId(item.conversationId);
		if (index != -1) {
			adapter.items.set(index, item);
			// The replacement may change the sort key, so the list is re-sorted and the index
			// looked up again. A full refresh is used because the item may have moved.
			Collections.sort(adapter.items, adapter.comparator);
			index = adapter.indexOfItemId(item.conversationId);
		}
		if (index != -1)
			adapter.notifyDataSetChanged();
	}

	public final void removeItem(String id) {
		int index = adapter.indexOfItemId(id);
		if (index != -1)
			adapter.items.remove(index);
		// When the id is absent, nothing is removed or refreshed.
		if (index != -1)
			adapter.notifyDataSetChanged();
	}
}
