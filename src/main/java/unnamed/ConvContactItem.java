package unnamed;

import android.text.TextUtils;

import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A contact item, which represents either a contact or a conversation.
 *
 */
public final class ConvContactItem {
    /**
     * Set only through setContactKey, and only to one of the identifiers. A non-empty key means
     * the item is selected.
     */
    public String contactKey;
    public Contact contact;
    public List<String> identifiers;
    public AddressBookContact conversation;

    public ConvContactItem(AddressBookContact conversation, List<String> numbers) {
        this.conversation = conversation;
        this.identifiers = numbers;
    }

    public ConvContactItem(Contact contact) {
        this.contact = contact;
        this.identifiers = new ArrayList<String>();
        // A contact item's identifiers hold just its mobile number.
        this.identifiers.add(contact.mobileNumber);
    }

    /**
     * Returns true if this is a contact, false if it is a conversation.
     */
    public boolean isContact() {
        return this.contact != null;
    }

    public String getDisplayName() {
        String result = null;
        if (this.contact != null) {
            result = this.contact.getFullName();
        } else if (this.conversation != null) {
            result = this.conversation.getDisplayName();
        }
        // Never null. The result is empty when neither a contact nor a conversation is set.
        return result == null ? "" : result;
    }

    public String getTitle() {
        String title = null;
        if (this.contact != null) {
            title = this.contact.getSortName();
        } else if (this.conversation != null) {
            title = this.conversation.getSortKey();
        }
        return title == null ? "" : title;
    }

    /**
     * Returns true if the contact/conversation has at least one number which
     * matches the argument
     * @param phoneNumberQueryString query string which might be a partial
     * match with any contact number
     */
    public boolean matchesQuery(String phoneNumberQueryString) {
        if (!TextUtils.isEmpty(phoneNumberQueryString)) {
            for (Iterator i = this.identifiers.iterator(); i.hasNext();) {
                String rawNumber = (String) i.next();
                // This is a substring match, so the query "1234" matches "+15551234".
                if (rawNumber != null && rawNumber.contains(phoneNumberQueryString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the contact key field has been set, meaning it is
     * selected
     */
    public boolean hasContactKey() {
        return !TextUtils.isEmpty(this.contactKey);
    }

    /**
     * Sets the contact key if it is one of the item's identifiers.
     * Returns true if the key was set.
     */
    public boolean setContactKey(String activeKey) {
        boolean result = false;
        if (this.identifiers != null) {
            // A key that is not among the identifiers leaves any earlier key unchanged.
            if (this.identifiers.contains(activeKey)) {
                result = true;
                // mark the contact item with this contact key
                this.contactKey = activeKey;
            }

        }
        return result;
    }
}
