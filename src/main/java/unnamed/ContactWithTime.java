/*
 * Pairs a contact with a timestamp and an optional message item, and treats two entries as equal
 * when their contacts share a userId.
 */
package unnamed;

import com.obnezo.sdk.data.Contact;

/**
 * Data model for a contact and a timestamp.
 */
public final class ContactWithTime {
    public Contact contact;
    public long timestamp;
    public MessageItem info;

    public ContactWithTime(Contact contact, long ts) {
        this.contact = contact;
        this.timestamp = ts;
    }

    @Override
    public final boolean equals(Object object) {
        // For null or an object of another type, this falls through to identity comparison, which
        // returns false.
        return !(object == null || !(object instanceof ContactWithTime))
                ? ((ContactWithTime) object).contact.userId.equals(contact.userId)
                : super.equals(object);
    }
}
