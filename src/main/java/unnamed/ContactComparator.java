/*
 * Orders contacts by full name, ignoring case, but puts every name whose first character
 * ClientUtils.isDialCharacter accepts after all other names.
 */
package unnamed;

import com.obnezo.sdk.data.Contact;

import java.util.Comparator;

final class ContactComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        Contact contact1 = (Contact) lhs;
        Contact contact2 = (Contact) rhs;
        String name1 = contact1.getFullName();
        String name2 = contact2.getFullName();
        boolean dialcase1 = false;
        if (name1.length() > 0 && ClientUtils.isDialCharacter(name1.charAt(0))) {
            dialcase1 = true;
        }

        boolean dialcase2 = false;
        if (name2.length() > 0 && ClientUtils.isDialCharacter(name2.charAt(0))) {
            dialcase2 = true;
        }

        // For example, if only the left name starts with a dial character the result is 1, so it
        // sorts later; if both or neither do, plain name order decides. An empty name counts as
        // non-dial.
        int result = 0;
        if (dialcase1 && !dialcase2) {
            result = 1;
        } else if (dialcase2 && !dialcase1) {
            result = -1;
        } else {
            result = name1.compareToIgnoreCase(name2);
        }
        return result;
    }
}
