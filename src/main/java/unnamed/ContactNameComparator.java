package unnamed;

import java.util.Comparator;

final class ContactNameComparator implements Comparator {
    @Override
    public final int compare(Object object, Object object1) {
        ContactWithTime fContact = (ContactWithTime) object;
        ContactWithTime sContact = (ContactWithTime) object1;
        // Both contacts must have a non-null full name, or this throws NullPointerException.
        return fContact.contact.getFullName().compareToIgnoreCase(sContact.contact.getFullName());
    }
}
