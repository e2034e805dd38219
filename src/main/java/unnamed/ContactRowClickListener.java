/*
 * Handles a click on one member row. If the load task matched the member to an address book entry,
 * the click opens that entry in ContactActivity. Otherwise it launches the system insert-contact
 * screen, filled in with the member's name and, if present, the mobile number.
 */
package unnamed;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.obnezo.sdk.data.Contact;

final class ContactRowClickListener implements View.OnClickListener {
    private ConvSettingsFragment fragment;
    private Contact contact;


    ContactRowClickListener(ConvSettingsFragment fragment, Contact contact) {
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        // contactEntries maps user ids to the first address book match found by the load task;
        // rows only exist after populateContacts, which runs once that map is set.
        if (this.fragment.contactEntries.containsKey(this.contact.userId)) {
            // open the existing contact
            if ((this.contact != null) && fragment.contactEntries.containsKey(this.contact.userId)) {
                AddressBookContact entry = fragment.contactEntries.get(this.contact.userId);
                this.fragment.openContact(this.contact.getFullName(), entry.lookupKey, entry.contactId);
            }
        } else {
            // insert this user as contact in the address book
            if (this.contact != null) {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                // Asks the contacts app to close itself after saving, returning to this screen.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, this.contact.getFullName());
                if (this.contact.hasMobileNumber()) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, this.contact.mobileNumber);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                }

                // start activity to insert contact
                try {
                    // Request code 3 makes onActivityResult store the returned contact uri in
                    // pendingAvatarUri; the next load uses it to open the new contact. Any
                    // exception thrown while starting the activity is swallowed, so the click then
                    // does nothing.
                    this.fragment.startActivityForResult(intent, 3);
                }
                catch (Exception ignored) {}
            }
        }
    }
}
