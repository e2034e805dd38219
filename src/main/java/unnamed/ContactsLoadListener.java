/*
 * Receives contact updates while the fragment is resumed, and rebuilds the member rows only when
 * the loaded conversation's updateContacts reports a change.
 */
package unnamed;

import com.obnezo.sdk.data.Contact;

import java.util.List;

final class ContactsLoadListener extends MessagingCallbacks {
    private ConvSettingsFragment fragment;

    ContactsLoadListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onContacts(List<Contact> contacts) {
        if ((fragment.conversation != null) && fragment.conversation.updateContacts(contacts)) {
            fragment.populateContacts();
        }
    }
}
