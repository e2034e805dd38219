/*
 * Orders ContactWithTime entries by their contacts' full names, ignoring case; both arguments must
 * be ContactWithTime, or the casts throw ClassCastException.
 */
package unnamed;

import java.util.Comparator;

final class ContactNameComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        ContactWithTime fContact = (ContactWithTime) lhs;
        ContactWithTime sContact = (ContactWithTime) rhs;
        return fContact.contact.getFullName().compareToIgnoreCase(sContact.contact.getFullName());
    }
}
