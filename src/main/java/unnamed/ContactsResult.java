/*
 * Carries a load's outcome from ContactsLoadTask's worker thread to onPostExecute: the deliveries,
 * the wrapped contact items, and the looked-up pending contact, which is null when none was
 * requested or found.
 */
package unnamed;

import com.obnezo.sdk.data.MessageDelivery;

import java.util.List;

final class ContactsResult
{
	public ContactsResult(List<MessageDelivery> deliveries, List<ContactItem> items, AddressBookContact pendingContact)
	{
		this.deliveries = deliveries;
		this.items = items;
		this.pendingContact = pendingContact;
	}

	List<MessageDelivery> deliveries;
	List<ContactItem> items;
	AddressBookContact pendingContact;
}
