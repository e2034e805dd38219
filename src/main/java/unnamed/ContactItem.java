/*
 * Pairs an address book contact with a delivery type, which resolveDeliveryType derives from the
 * stored message deliveries for the contact's phone numbers.
 */
package unnamed;

import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContactItem
{
	public AddressBookContact contact;
	public DeliveryType deliveryType;
	private ArrayList<String> tokens;

	public ContactItem(AddressBookContact addressbookcontact)
	{
		contact = addressbookcontact;
	}

	/**
	 * Phone numbers are collected once and cached. No numbers gives UNKNOWN. Otherwise the latest
	 * delivery's type is taken only when the list ends up holding one entry per number, else the
	 * type stays null. Callers clear the list first, because entries already in it count toward
	 * that size.
	 */
	public final void resolveDeliveryType(HashMap<String, MessageDelivery> hashmap, List<MessageDelivery> list)
	{
		if (tokens == null)
			tokens = contact.collectPhoneNumbers(new ArrayList<String>());
		if (tokens.size() == 0)
		{
			deliveryType = DeliveryType.UNKNOWN;
		}
		else
		{
			MessageDelivery.collectForNumbers(hashmap, list, tokens);
			if (list.size() == tokens.size())
				deliveryType = MessageDelivery.latestDelivery(list).deliveryVia;
			else
				deliveryType = null;
		}
	}
}
