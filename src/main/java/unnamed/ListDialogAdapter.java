/*
 * Fills each row of ListDialogFragment's list with one item's label. Rows are inflated from a
 * single layout through the fragment's activity, and each row keeps a ListDialogViewHolder in its
 * tag, so a recycled row reuses its TextView lookup.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnezo.app.util.ListDialogItem;
import com.lanrodex.bobsled.R;

import java.util.List;

//Generic ListAdapter
final class ListDialogAdapter extends ArrayAdapter<ListDialogItem> {

	// 1 type of items (one XML layout)
	private static final int VIEW_TYPE_COUNT = 1;
	// Layout
	private static final int LAYOUT = R.layout.list_dialog_item;

	private ListDialogFragment fragment;

	public ListDialogAdapter(final ListDialogFragment fragment, final Context context, final List<ListDialogItem> objects) {
		super(context, LAYOUT, objects);
		this.fragment = fragment;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(final int position) {
		// Always 0, matching the single view type, so any convertView passed in came from the same
		// layout.
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(LAYOUT, parent, false);
		}
		final ListDialogItem item = getItem(position);
		if (item != null) {
			// A recycled row already carries its holder, so only a fresh row needs the
			// findViewById lookup.
			ListDialogViewHolder holder = (ListDialogViewHolder) view.getTag();
			if (holder == null) {
				holder = new ListDialogViewHolder();
				holder.label = (TextView) view.findViewById(R.id.label);
				view.setTag(holder);
			}
			holder.label.setText(item.label);
		}
		return view;
	}
}
