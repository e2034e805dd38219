/*
 * Narrows a fixed list of contact items to those matching a typed query, testing each display name
 * against a search pattern and, when that fails, the contact's phone numbers against the query
 * with punctuation and whitespace removed. The Filter base class runs performFiltering on a worker
 * thread and then publishResults on the UI thread. publishResults replaces the adapter's contents
 * with the matches and reports the query and match count to the callback. It then tells the
 * adapter to redraw.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class ContactFilter extends Filter
{
	private ArrayAdapter adapter;
	private List<ContactItem> items;
	private ContactsViewCallback listener;

	public ContactFilter(ArrayAdapter arrayadapter, List<ContactItem> list, ContactsViewCallback contactsviewcallback)
	{
		adapter = arrayadapter;
		items = list;
		listener = contactsviewcallback;
	}

	@Override
	protected final FilterResults performFiltering(CharSequence charsequence)
	{
		FilterResults filterresults;
		Iterator iterator;
		filterresults = new FilterResults();
		if (charsequence == null)
		{
			// A null query gives zero results with no values, so publishResults leaves the adapter
			// empty.
			filterresults.count = 0;
		}
		else
		{
			ArrayList arraylist = new ArrayList();
			Pattern pattern = AppUtils.buildSearchPattern(charsequence.toString());
			// Stripping punctuation and whitespace lets a query such as "555 12-34" be checked as
			// "5551234".
			String s = charsequence.toString().replaceAll("\\p{P}|\\s+", "");
			iterator = items.iterator();
			ContactItem contactitem;
			do
			{
				boolean flag;
				if (!iterator.hasNext())
					break;
				contactitem = (ContactItem)iterator.next();
				flag = false;
				if (pattern.matcher(contactitem.contact.getDisplayName()).find())
				{
					flag = true;
				}
				else
				{
					// The phone check runs only when the name did not match, and is skipped when
					// nothing is left after stripping, such as for a query of only spaces.
					flag = !TextUtils.isEmpty(s) && contactitem.contact.hasPhoneNumber(s);
				}
				if (flag)
					arraylist.add(contactitem);
			} while (true);
			filterresults.values = arraylist;
			filterresults.count = arraylist.size();
		}
		return filterresults;
	}

	@Override
	protected final void publishResults(CharSequence charsequence, FilterResults filterresults)
	{
		// The adapter is cleared first, so zero matches leave an empty list.
		adapter.clear();
		if (filterresults != null && filterresults.count > 0)
		{
			List list = (List)filterresults.values;
			adapter.addAll(list);
		}
		if (listener != null)
		{
			int i;
			if (filterresults == null)
				i = 0;
			else
				i = filterresults.count;
			// A null query is reported as an empty string and a null result as a count of zero.
			listener.onResultsFiltered(charsequence == null ? "" : charsequence.toString(), i);
		}
		// This runs after the callback, so rows redraw with the highlight pattern the callback has
		// just set.
		adapter.notifyDataSetChanged();
	}
}
