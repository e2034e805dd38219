/*
 * Shows the address book as a searchable list, marking each contact with a delivery badge or an
 * invite button, with buttons to create a contact. Each resume registers for delivery callbacks
 * and starts a ContactsLoadTask, which fills items and deliveriesById and then refilters. Each
 * pause unregisters, cancels the load and marks the fragment paused so that late results are
 * dropped. Search text goes through the adapter's ContactFilter, whose results come back to
 * onResultsFiltered. A contact created from here returns through onActivityResult as a URI, which
 * the next load opens.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.App;
import unnamed.AppUtils;
import com.obnezo.app.MainActivity;
import com.obnezo.app.contacts.ContactActivity;
import com.obnezo.sdk.data.MessageDelivery;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class ContactsFragment extends ListFragment implements ContactsViewCallback
{
	/**
	 * Set by ContactsLoadTask once items are installed and reset in onResume; delivery updates and
	 * reloads act only while it is true.
	 */
	boolean loaded;
	/**
	 * Full sorted list from the last load; the adapter holds only the filtered subset.
	 */
	List<ContactItem> items;
	ContactsAdapter adapter;
	/**
	 * Deliveries keyed by mobile number, filled by the load task and by onDeliveries, and read
	 * when items resolve their delivery type.
	 */
	HashMap<String, MessageDelivery> deliveriesById;
	Comparator<ContactItem> nameComparator;
	/**
	 * The running load, or null once a load has posted or been cancelled.
	 */
	ContactsLoadTask loadTask;
	/**
	 * Set in onPause; a load that finishes while paused discards its result.
	 */
	boolean paused;
	/**
	 * URI of a contact created through createContact, set in onActivityResult and opened after the
	 * next load.
	 */
	String pendingContactUri;
	SearchBar searchBox;
	/**
	 * Built from the latest query that had matches; rows use it to highlight names.
	 */
	Pattern highlightPattern;
	MainActivity mainActivity;
	private TextView addContactView;
	private MessagingCallbacks deliveryListener;
	private SearchBarListener searchListener;

	public ContactsFragment()
	{
		nameComparator = new ContactItemComparator((byte)0);
	}

	public static ContactsFragment newInstance()
	{
		return new ContactsFragment();
	}

	@Override
    public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}

	@Override
    public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		items = new ArrayList();
		deliveriesById = new HashMap();
		deliveryListener = new MessagingCallbacks()
		{

			@Override
			public final void onReady()
			{
				// Reloads only after a load has finished, because while loaded is false the load
				// started in onResume is still pending. It passes no pending URI.
				if (loaded)
				{
					loadTask = new ContactsLoadTask(ContactsFragment.this, (byte)0);
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			}

			@Override
			public final void onDeliveries(List<MessageDelivery> list)
			{
				MessageDelivery messagedelivery;
				// Keyed by mobile number, so a later delivery for the same number replaces the
				// earlier one.
				for (Iterator<MessageDelivery> iterator = list.iterator(); iterator.hasNext(); deliveriesById.put(messagedelivery.mobileNumber, messagedelivery))
					messagedelivery = iterator.next();

				// Before the first load finishes, deliveries are only stored, and items pick them
				// up when their rows are drawn.
				if (loaded)
				{
					List<MessageDelivery> itemDeliveries = new ArrayList();
					ContactItem contactitem;
					// The for-update runs after the body, so itemDeliveries is cleared before each
					// item's resolve. Each item therefore sees only its own deliveries.
					for (Iterator<ContactItem> itemIterator = items.iterator(); itemIterator.hasNext(); contactitem.resolveDeliveryType(deliveriesById, itemDeliveries))
					{
						contactitem = itemIterator.next();
						itemDeliveries.clear();
					}

					// Redraws rows so that changed badges show.
					adapter.notifyDataSetChanged();
				}
			}

		};
	}

	@Override
    public final void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		getListView();
		addContactView = (TextView)getView().findViewById(R.id.add_this_contact);
		addContactView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(View v)
			{
				// Queries that look like a phone number prefill the number, anything else the name
				String name = null;
				String phone = searchBox.getQuery();
				// Matches a leading + or digit followed by one or more digits, such as "+4912" or
				// "55"; "5" or "12-34" does not match, so it becomes the name.
				if (!Pattern.matches("(^[+\\d])\\d+", phone))
				{
					name = phone;
					phone = null;
				}
				createContact(phone, name);
			}

		});
		String s;
		// The query saved in onSaveInstanceState is handed to SearchBar to restore.
		if (bundle != null)
			s = bundle.getString("search_text");
		else
			s = null;
		searchListener = new SearchBarListener()
		{

			@Override
			public final void onQueryChanged(CharSequence charsequence)
			{
				adapter.getFilter().filter(charsequence);
			}

			@Override
			public final void onSearch()
			{

				// Both search callbacks pass the same action to MainActivity.
				MainActivity.handleSearchAction(mainActivity);
			}

			@Override
			public final void reloadAll()
			{

				MainActivity.handleSearchAction(mainActivity);
			}
		};
		searchBox = new SearchBar(getView(), searchListener, s);
		((ImageButton)getActivity().findViewById(R.id.button_new_contact)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(View v)
			{
				createContact(null, null);
			}
		});
		// The adapter and search box must exist before onResume starts a load, because its result
		// is filtered through both.
		adapter = new ContactsAdapter(this, getActivity());
		setListAdapter(adapter);
	}

	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		return layoutinflater.inflate(R.layout.contacts_fragment, viewgroup, false);
	}

	@Override
    public final void onResume()
	{
		super.onResume();
		// Nothing is registered or loaded when App.restartIfNeeded returns true.
		if (!App.restartIfNeeded())
		{
			paused = false;
			// Cleared so that delivery callbacks do not touch the old list until the new load
			// installs items.
			loaded = false;
			MessagingManager.getContactHandler().addListener(deliveryListener);
			loadTask = new ContactsLoadTask(this, (byte)0);
			// onActivityResult runs before onResume, so a just-created contact's URI reaches this
			// load.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { pendingContactUri });
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		paused = true;
		// Dropped on pause, so a created contact is opened only by the load started on the resume
		// that follows its creation.
		pendingContactUri = null;
		MessagingManager.getContactHandler().removeListener(deliveryListener);
		if (loadTask != null)
			loadTask.cancel(true);
	}

	@Override
    public final void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putString("search_text", searchBox.getQuery());
	}

	@Override
    public final void onActivityResult(int i, int j, Intent intent)
	{
		// -1 is Activity.RESULT_OK, and request code 1 is the one createContact uses.
		if (j == -1 && intent != null)
			switch (i)
			{
				case 1:
					Uri uri = intent.getData();
					if (uri != null)
						pendingContactUri = uri.toString();
					break;
			}
	}

	private void createContact(String phone, String name)
	{
		// Opens the system editor for a new raw contact, prefilled with the phone number and name
		// when they are non-empty.
		Intent intent = new Intent("android.intent.action.INSERT");
		intent.setType("vnd.android.cursor.dir/raw_contact");
		if (!TextUtils.isEmpty(phone))
			intent.putExtra("phone", phone);
		if (!TextUtils.isEmpty(name))
			intent.putExtra("name", name);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		// If no activity can handle the intent, the exception is ignored and nothing opens.
		try
		{
			startActivityForResult(intent, 1);
		}
		catch (Exception exception)
		{
		}
	}

	@Override
	public final void onListItemClick(ListView listview, View view, int i, long l)
	{
		ContactItem contactitem = adapter.getItem(i);
		if (contactitem != null)
			openContact(contactitem.contact.getDisplayName(), contactitem.contact.lookupKey);
	}

	final void openContact(String displayName, String lookupKey)
	{
		Intent intent = ContactActivity.createIntent(getActivity(), displayName, lookupKey);
		startActivity(intent);
	}

	@Override
	public final void onResultsFiltered(String query, int count)
	{
		// With matches, the add-contact view is hidden and a new highlight pattern is built. With
		// none and a non-blank query, the view is shown. With none and a blank query, both stay as
		// they were.
		if (count > 0)
		{
			addContactView.setVisibility(View.GONE);
			highlightPattern = MainActivity.createHighlightPattern(query);
		}
		else if (query.trim().length() > 0)
		{
			addContactView.setVisibility(View.VISIBLE);
		}
	}
}
