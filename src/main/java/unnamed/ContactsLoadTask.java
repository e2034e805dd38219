/*
 * Loads address book contacts and stored message deliveries on a worker thread, wraps each contact
 * in a ContactItem and installs the result into a ContactsFragment on the UI thread. An optional
 * first parameter names a contact URI to look up at the same time. After loading, that contact is
 * opened, or a dialog reports it as missing. The fragment's loadTask reference is cleared whether
 * the task posts or is cancelled, and results arriving while the fragment is paused are dropped.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.MessageDelivery;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class ContactsLoadTask extends AsyncTask
{
	private ContactsFragment fragment;

	private ContactsLoadTask(ContactsFragment contactsfragment)
	{
		super();
		fragment = contactsfragment;
	}

	ContactsLoadTask(ContactsFragment contactsfragment, byte marker)
	{
		this(contactsfragment);
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		AddressBookContact addressbookcontact = null;
		String args[] = (String[])params;
		ContactService contactservice = MessagingManager.getContactHandler();
		// onReady passes no strings, and onResume passes null when nothing is pending, so the
		// lookup runs only for a real URI.
		if (args.length > 0 && args[0] != null)
			addressbookcontact = contactservice.getContact(null, args[0]);
		List<AddressBookContact> contacts = contactservice.getContacts();
		ContactsResult contactsresult = null;
		// Cancellation is checked between the reads, so a task cancelled in onPause skips the
		// remaining loading.
		if (contacts != null && !isCancelled())
		{
			Context context = MessagingManager.getInstance().context;
			if (context == null)
				throw new IllegalStateException("Context is null, initialize AppManager first");
			List<MessageDelivery> deliveries = MainActivity.getDataStore(context).getDeliveries();
			if (deliveries != null && !isCancelled())
			{
				Context markSeenContext = MessagingManager.getInstance().context;
				if (markSeenContext == null)
					throw new IllegalStateException("Context is null, initialize AppManager first");
				// Deliveries would be marked seen here, once both lists have loaded; the store keeps
				// no seen mark for deliveries, so there is nothing to mark.
				ArrayList arraylist = new ArrayList();
				for (Iterator iterator = contacts.iterator(); iterator.hasNext(); arraylist.add(new ContactItem((AddressBookContact)iterator.next())));
				contactsresult = new ContactsResult(deliveries, arraylist, addressbookcontact);
			}
		}
		// Null when either list is null or the task was cancelled before both were read;
		// onPostExecute then only clears the task reference.
		return contactsresult;
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		ContactsResult contactsresult = (ContactsResult)obj;
		// A paused fragment keeps its old data, and the result is dropped.
		if (!fragment.paused && contactsresult != null)
		{
			MessageDelivery messagedelivery;
			// Merged into the existing map, so deliveries received earlier through onDeliveries
			// stay unless the same number replaces them.
			for (Iterator iterator = contactsresult.deliveries.iterator(); iterator.hasNext(); fragment.deliveriesById.put(messagedelivery.mobileNumber, messagedelivery))
				messagedelivery = (MessageDelivery)iterator.next();

			// Items are replaced wholesale and sorted; their delivery types start null and are
			// resolved when rows are drawn.
			fragment.items = contactsresult.items;
			Collections.sort(fragment.items, fragment.nameComparator);
			fragment.adapter.getFilter().filter(fragment.searchBox.getQuery());
			// Set after the items are installed, so delivery callbacks from now on resolve the new
			// list.
			fragment.loaded = true;
			// A pending contact is opened if the lookup found it; otherwise a dialog reports it
			// missing, with a close button and cancel handler that add no action.
			if (!TextUtils.isEmpty(fragment.pendingContactUri))
			{
				AddressBookContact addressbookcontact = contactsresult.pendingContact;
				if (addressbookcontact != null)
				{
					fragment.openContact(addressbookcontact.getDisplayName(), addressbookcontact.lookupKey);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
					builder.setMessage(R.string.app_dialog_contact_missing);
					builder.setNeutralButton(R.string.app_button_close, new android.content.DialogInterface.OnClickListener()
					{

						@Override
						public final void onClick(DialogInterface dialoginterface, int i)
						{
						}

					});
					builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
					{

						@Override
						public final void onCancel(DialogInterface dialoginterface)
						{
						}

					});
					builder.show();
				}
				// Cleared so that a later load does not open the contact again.
				fragment.pendingContactUri = null;
			}
		}
		// Cleared whether or not the result was used.
		fragment.loadTask = null;
	}

	@Override
	protected final void onPreExecute()
	{
	}

	@Override
	protected final void onCancelled()
	{
		fragment.loadTask = null;
	}
}
