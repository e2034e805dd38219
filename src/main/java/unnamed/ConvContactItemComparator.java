package unnamed;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * The contact and conversation's names comparator.
 *
 */
public final class ConvContactItemComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Names starting with an ASCII letter sort first, then names starting with a character
        // ClientUtils.isDialCharacter accepts, then the rest. Within a group the order is
        // case-insensitive, so "anna" comes before "Bob". A name such as "Émile" falls outside the
        // letter group.
        ConvContactItem first = (ConvContactItem) o1;
        ConvContactItem second = (ConvContactItem) o2;
        int result = 0;
        // sorting, display name or conversation topic
        String firstName = first.getDisplayName();
        String secondName = second.getDisplayName();
        // An empty name keeps character 0, which is then passed to isDialCharacter. Two empty
        // names compare equal.
        char ch_first = 0;
        char ch_second = 0;
        boolean firstIsChar = false;
        boolean secondIsChar = false;
        if (!TextUtils.isEmpty(firstName)) {
            ch_first = firstName.charAt(0);
            firstIsChar = ch_first >= 'a' && ch_first <= 'z' || ch_first >= 'A' && ch_first <= 'Z';
        }
        if (!TextUtils.isEmpty(secondName)) {
            ch_second = secondName.charAt(0);
            secondIsChar = ch_second >= 'a' && ch_second <= 'z' || ch_second >= 'A' && ch_second <= 'Z';
        }
        if (firstIsChar && !secondIsChar) {
            // first is alphabetical, second is not
            result = -1;
        } else if (secondIsChar && !firstIsChar) {
            // second is alphabetical, first is not
            result = 1;
        } else {
            // both are alphabetical or not
            boolean firstIsNumeric = ClientUtils.isDialCharacter(ch_first);
            boolean secondIsNumeric = ClientUtils.isDialCharacter(ch_second);
            if (firstIsNumeric && !secondIsNumeric) {
                // first is numeric, second is not
                result = -1;
            } else if (secondIsNumeric && !firstIsNumeric) {
                // second is numeric, first is not
                result = 1;
            } else {
                // both are numeric or not
                result = firstName.compareToIgnoreCase(secondName);
            }
        }
        return result;
    }
}
