/*
 * Shows countries in the picker dialog's list and narrows them to those whose name starts with the
 * typed text. The adapter's backing list is the dialog's filtered list. The filter reads the
 * dialog's full country list on a worker thread. On publish it clears this adapter and re-adds the
 * matches, so the dialog must set countries and adapter before any filter pass runs. Rows keep
 * their text views in a holder stored in the row's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obnezo.app.login.CountryItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

final class CountryAdapter extends ArrayAdapter<CountryItem> implements Filterable {
	final CountryPickerDialog dialog;
	
	public CountryAdapter(CountryPickerDialog dialog, Context context, List<CountryItem> items) {
		super(context, R.layout.country_item, items);
		this.dialog = dialog;

	}

	@Override
	public final int getViewTypeCount() {
		// There is one row layout, so any recycled row can serve any position.
		return 1;
	}

	@Override
	public final int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = dialog.getActivity().getLayoutInflater();
			rowView = inflater.inflate(R.layout.country_item, parent, false);
		}
		CountryItem item = getItem(position);
		if (item != null) {
			// The holder sits in the row's tag, so findViewById runs once per inflated row rather
			// than on every bind.
			CountryViewHolder viewHolder = (CountryViewHolder) rowView.getTag();
			if (viewHolder == null) {
				viewHolder = new CountryViewHolder();
				viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
				viewHolder.codeView = (TextView) rowView.findViewById(R.id.code);
				rowView.setTag(viewHolder);
			}
			dialog.getResources();
			viewHolder.nameView.setText(item.name);
			viewHolder.codeView.setText(item.dialCode);
		}
		return rowView;
	}

	@Override
	public final Filter getFilter() {
		return new Filter() {
			@Override
			public final CharSequence convertResultToString(Object resultValue) {
				return (CharSequence) ((CountryItem) resultValue).name;
			}

			@Override
			protected final void publishResults(CharSequence constraint,
					FilterResults results) {
				// The dialog's adapter is this adapter, so its backing list ends up holding only
				// the latest matches; no matches or a null constraint leaves it empty.
				dialog.adapter.clear();
				if (results != null && results.count > 0) {
					@SuppressWarnings("unchecked")
					List<CountryItem> filteredList = (List<CountryItem>) results.values;
					dialog.adapter.addAll(filteredList);
				}
				notifyDataSetChanged();
			}

			@Override
			protected final FilterResults performFiltering(CharSequence constraint) {
				FilterResults filteredResults = new FilterResults();
				if (constraint != null) {
					List<CountryItem> filteredItems = new ArrayList<CountryItem>();
					String filter = constraint.toString().toLowerCase();
					// An empty constraint keeps every country; otherwise the test is a
					// case-insensitive prefix, e.g. "ge" keeps "Germany" but not "Niger".
					boolean isEmpty = filter.length() == 0;
					for (CountryItem item : dialog.countries) {
						if (isEmpty || item.name.toLowerCase().startsWith(filter)) {
							filteredItems.add(item);
						}
					}
					filteredResults.values = filteredItems;
					filteredResults.count = filteredItems.size();
				} else {
					filteredResults.count = 0;
				}
				return filteredResults;
			}
		};
	}
}
