package unnamed;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The contact filter. It is responsible for filtering the contact list
 * based on the user entered text.
 *
 */
public final class ContactsFilter extends Filter {
    private ArrayAdapter adapter;
    private List<ConvContactItem> contacts;
    private ContactsViewCallback resultListener;

    /**
     * contacts is the full list searched on every run. The adapter only ever receives the matches.
     */
    public ContactsFilter(ArrayAdapter adapter, List<ConvContactItem> contacts, ContactsViewCallback listener) {
        this.adapter = adapter;
        this.contacts = contacts;
        this.resultListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Clears the list, adds the results to the adapter and notifies it about
        // the change
        adapter.clear();
        // results.values is read only when count is above zero. A zero count leaves the adapter
        // empty.
        if (results != null && results.count > 0) {
            List<ConvContactItem> matches = (List<ConvContactItem>) results.values;
            adapter.addAll(matches);
        }
        if (this.resultListener != null) {
            int resultCount = results == null ? 0 : results.count;
            // constraint.toString() requires a non-null constraint here.
            this.resultListener.onResultsFiltered(constraint.toString(), resultCount);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Under the Filter contract this runs on a worker thread, and publishResults later runs on
        // the UI thread.
        FilterResults filterResults = new Filter.FilterResults();
        if (constraint == null) {
            filterResults.count = 0;
        } else {
            // list which will store the matches
            List<ConvContactItem> matchingValues = new ArrayList<ConvContactItem>();
            // builds the search pattern from the query
            Pattern pat = AppUtils.buildSearchPattern(constraint.toString());
            // Punctuation and whitespace are stripped, so typing "(555) 12-3" is matched as
            // "555123" against the item's identifiers.
            String unmaskedNumber = constraint.toString().replaceAll("\\p{P}|\\s+", "");
            // checks whether each contact field matches the filter query
            ConvContactItem item;
            for (final Iterator i = this.contacts.iterator(); i.hasNext();) {
                item = (ConvContactItem) i.next();
                boolean matchFound = false;
                // A conversation is tested by display name first. If that fails, it is tested by
                // number.
                if (item.conversation != null && pat.matcher(item.conversation.getDisplayName()).find()) {
                    // conversation name
                    matchFound = true;
                } else if (!TextUtils.isEmpty(unmaskedNumber)) {
                    // attempt to match the phone number
                    matchFound = item.matchesQuery(unmaskedNumber);
                }
                // Contact items still unmatched are tested by full name, and then by number.
                if (!matchFound) {
                    if (item.contact != null) {
                        // contact name
                        if (pat.matcher(item.contact.getFullName()).find()) {
                            matchFound = true;
                        } else {
                            // full name not matched, try phone numbers
                            if (!TextUtils.isEmpty(unmaskedNumber)) {
                                matchFound = item.matchesQuery(unmaskedNumber);
                            }
                        }
                    }
                }
                if (matchFound) {
                    // item matches the query, add it to the list
                    matchingValues.add(item);
                }
            }
            filterResults.values = matchingValues;
            filterResults.count = matchingValues.size();
        }
        return filterResults;
    }
}
