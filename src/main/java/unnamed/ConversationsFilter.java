/*
 * Filters a shared list of conversation items against a typed query and shows the sorted result in
 * an ArrayAdapter. As with any Android Filter, performFiltering builds the result off the UI
 * thread and publishResults applies it on the UI thread. A one-to-one conversation becomes a
 * CONTACT item for its other participant. A group conversation yields CONTACT items for its
 * matching members, plus a GROUP item when its topic or any member matches. CONTACT items are kept
 * unique by userId across all conversations.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilizing the {@link Filter} subclass, you can define a filtering behaviour for any data set.
 * {@link ConversationsFilter} lets you customize the behaviour based on when the {@link Filter#filter(CharSequence)}
 * method is called, retrieving the constraint object passed as an argument of your filter method.
 * Using the {@link Filter}, list of {Conversation} can be filtered easily
 *
 */
@SuppressWarnings("rawtypes")
public class ConversationsFilter extends Filter {

    private static final String TAG = ConversationsFilter.class.getSimpleName();

    private ArrayAdapter adapter;
    private List<ConversationItem> items;
    private ConversationListController listener;
    private Comparator comparator;
    private User currentUser;

    public ConversationsFilter(ArrayAdapter adapter, List<ConversationItem> items,
                               ConversationListController listener, Comparator comparator, User currentUser) {
        this.adapter = adapter;
        this.items = items;
        this.listener = listener;
        this.comparator = comparator;
        this.currentUser = currentUser;
    }


    /**
     * Clears the adapter first, so a null or empty result leaves an empty list. The controller is
     * told only after the adapter has been notified.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence charSequence, FilterResults results) {
        adapter.clear();
        if (results != null && results.count > 0) {
            List<ConversationItem> list = (List<ConversationItem>)results.values;
            adapter.addAll(list);
        }
        adapter.notifyDataSetChanged();

        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<ConversationItem> list = new ArrayList<ConversationItem>();
        // An empty query copies every item unfiltered, but the list is still sorted below.
        if (TextUtils.isEmpty(constraint)) {
            list.addAll(items);
        } else {
            // The search pattern is applied to names and group topics, and the phone pattern to
            // mobile numbers. The phone pattern may be null, which matchesContact tolerates.
            Pattern p = AppUtils.buildSearchPattern(constraint.toString());
            Pattern n = AppUtils.buildPhonePattern(constraint.toString());

            for (ConversationItem item : items) {
                if (!item.conversation.group) {
                    // add matching contacts
                    addContactMatch(list, item, p, n);
                } else {
                    // add matching contacts for the group
                    addGroupMatch(list, item, p, n);
                }
            }
        }
        Collections.sort(list, comparator);
        FilterResults r = new FilterResults();
        r.values = list;
        r.count = list.size();
        return r;
    }


    private void addContactMatch(List<ConversationItem> list, ConversationItem item, Pattern p, Pattern n) {
        Contact c = null;
        if (item.conversation != null && item.conversation.contacts != null) {
            for (Contact contact : item.conversation.contacts) {
                // If several contacts differ from the current user, the last one in the list wins.
                if (!contact.userId.equals(currentUser.id)) {
                    c = contact;
                }
            }
            if (c != null && matchesContact(c, p, n)) {
                String userId = c.userId;
                // Drops any earlier CONTACT item for the same user before adding. A user matched
                // in several conversations therefore appears once, tied to whichever conversation
                // was processed last. Items added by addGroupMatch are also replaced here.
                Iterator<ConversationItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ConversationItem i = iterator.next();
                    if (i.contact != null) {
                        if (i.contact.userId.equals(userId)) {
                            iterator.remove();
                            break;
                        }
                    }

                }

                list.add(new ConversationItem(ConversationCategory.CONTACT, item.conversation, c, null, item.conversation.getLastActivityTime()));
            }
        }
    }

    private void addGroupMatch(List<ConversationItem> list, ConversationItem item, Pattern p, Pattern n) {
        if (item.conversation.group && item.conversation.contacts != null && item.conversation.memberIds != null) {
            Set<String> matchedIds = new HashSet<String>();
            for (String userId : item.conversation.memberIds) {
                if (!currentUser.id.equals(userId)) {
                    Contact contact = item.conversation.findContact(userId);
                    // Group members are listed only if they have a mobile number, a check
                    // one-to-one contacts do not get.
                    if (contact != null && contact.hasMobileNumber() && matchesContact(contact, p, n)) {
                        matchedIds.add(userId);
                        int pos = indexOfContact(list, userId);
                        if (pos < 0) {
                            list.add(new ConversationItem(ConversationCategory.CONTACT, null, contact, null, item.conversation.getLastActivityTime()));
                        } else if (list.get(pos).lastActivity < item.lastActivity) {
                            list.set(pos, new ConversationItem(ConversationCategory.CONTACT, null, contact, null, item.conversation.getLastActivityTime()));
                        }
                    }
                }
            }
            // add the group only if there is matching conversation title or matching participants
            Matcher m = p.matcher(item.conversation.getTopic());
            // The topic is tested only against the search pattern, never the phone pattern. The
            // matched member ids travel with the GROUP item.
            if (m.find() || matchedIds.size() > 0) {
                list.add(new ConversationItem(ConversationCategory.GROUP, item.conversation, null, matchedIds, item.conversation.getLastActivityTime()));
            }
        }
    }

    /**
     * The name is tried first. The mobile number is checked only when the name fails, a phone
     * pattern exists and the contact has a number.
     */
    private static boolean matchesContact(Contact c, Pattern p, Pattern n) {
        Matcher m = p.matcher(c.getFullName());
        boolean match = m.find();
        if (!match && n != null && c.hasMobileNumber()) {
            m = n.matcher(c.mobileNumber);
            match = m.find();
        }
        return match;
    }

    /**
     * Linear scan that returns the first index whose contact has this userId, or -1. GROUP items
     * have no contact and are skipped.
     */
    private static int indexOfContact(List<ConversationItem> list, String userId) {
        for (int i = 0; i < list.size(); i++) {
            ConversationItem item = list.get(i);
            if (item.contact != null) {
                if (item.contact.userId.equals(userId)) {
                    return i;
                }
            }
        }
        return -1;
    }

}
