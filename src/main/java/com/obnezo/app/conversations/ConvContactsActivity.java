/*
 * Lets the user pick contacts either to start a new conversation or to add people to the one named
 * by conversationId. onResume starts a ConvContactsLoadTask. fetchContactData, given that task,
 * builds a user, conversation and items list off the UI thread, and onDataLoaded applies it: it
 * sorts the items, resets the selection panel and reselects saved keys. Tapping a row toggles its
 * selection, through a number dialog when an entry has several numbers. The action button sends
 * one create or add request and keeps its id in requestId. The listener, registered from onResume
 * to onPause, matches that id and either returns the conversation id to the caller or shows an
 * error.
 */
package com.obnezo.app.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AddressBookContact;
import unnamed.ConvContactItem;
import unnamed.ConvContactItemComparator;
import unnamed.ContactService;
import unnamed.ConvContactsAdapter;
import unnamed.ContactsViewCallback;
import unnamed.ConvContactsLoadTask;
import unnamed.ConversationListener;
import unnamed.ConversationService;
import unnamed.DeliveryType;
import unnamed.ListDialogFragment;
import unnamed.ListDialogListener;
import unnamed.MessagingManager;
import unnamed.SelectedContactsAdapter;
import unnamed.SelectedContactsPanel;
import unnamed.UserService;

/**
 * Serves as the callback for the list adapter's filtering (onResultsFiltered) and for the
 * number-choice dialog (onListItemSelected).
 */
public class ConvContactsActivity extends AppCompatActivity
		implements ContactsViewCallback, ListDialogListener
{
    /**
     * Shows the chosen items, the topic field and the search text, and adds to or removes from the
     * same selectedItems list this activity reads.
     */
    SelectedContactsPanel filter;
    /**
     * Replaced as a whole by onDataLoaded with the freshly loaded, sorted items.
     */
    public List<ConvContactItem> contacts;

	/**
	 * Null until a load for an existing conversation finishes; while null, the action button
	 * creates a new conversation instead of adding to one.
	 */
	public Conversation conversation;
	private ListView filteredList;
	private Button actionButton;

	private ConvContactsLoadTask loadTask;
	/**
	 * True from onPause until onResume; onDataLoaded drops results that arrive while it is set.
	 */
	private boolean paused;

    public String conversationId;
	/**
	 * Zero means no request is outstanding; any other value is the id returned by the messaging
	 * service, kept across recreation so the reply can still be matched.
	 */
	int requestId;

	private ConversationListener responseListener;

	private Comparator<ConvContactItem> comparator = new ConvContactItemComparator();

	/**
	 * Rebuilt from the selected items' keys on save and replayed against the loaded items by
	 * onDataLoaded.
	 */
	private ArrayList<String> selectedNumbers; // pre-selected numbers
    ArrayList<ConvContactItem> selectedItems;

	public ConvContactsAdapter adapter;
	/**
	 * The item waiting on the number dialog; onListItemSelected consumes it and clears it.
	 */
	ConvContactItem pendingItem;

	/**
	 * The action button ignores taps until onDataLoaded sets this.
	 */
	public boolean contactsLoaded;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context lets Calligraphy apply its fonts to every view this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Leaving by back or by an error reports a cancel; only a successful reply replaces this
		// with RESULT_OK.
		setResult(RESULT_CANCELED);

		contacts = new ArrayList<>();

		setContentView(R.layout.convcontacts_activity);

		String topic = null;
		String searchText = null;
		if ((savedInstanceState != null) && savedInstanceState.containsKey("conversationid"))
		{
			// restore from savedInstanceState
			conversationId = savedInstanceState.getString("conversationid");
			requestId = savedInstanceState.getInt("conv_requestid");
			selectedNumbers = savedInstanceState.getStringArrayList("selected_numbers");

			topic = savedInstanceState.getString("topic");
			searchText = savedInstanceState.getString("search_text");
		}
		else
		{
			// restore from starting intent, if any
			Intent intent = getIntent();
			conversationId = intent.getStringExtra("conversationid");
			selectedNumbers = new ArrayList<>();
		}

		responseListener = new ConversationListener()
		{
			@Override
			public void onResponse(AppResponse response)
			{
				// A retryable error that triggers an app restart ends handling here, so no result
				// or dialog is shown.
				if (response.isRetryableError() && App.restartIfNeeded()) return;

				// Replies to other requests share this listener and are ignored.
				if (response.hasCode(requestId))
				{
					// Cleared before acting so a later tap is not rejected as busy.
					requestId = 0;

					if (response.isOk())
					{
						// return the conversation id to the caller
						Intent intent = new Intent();
						// The service's key_conversationid extra is handed back under
						// conversationid, the same key this activity reads from its own intent.
						intent.putExtra("conversationid",
								response.extras.getString("key_conversationid"));
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						setProgressVisible(false);
						showErrorDialog(R.string.app_dialog_conversation_create_failed, true);
					}
				}
			}
		};

		actionButton = (Button) findViewById(R.id.action_button);
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!contactsLoaded) return;

				MainActivity.hideKeyboard(ConvContactsActivity.this);

				// check if we're busy
				if (requestId != 0)
				{
					// show busy toast
					Toast.makeText(ConvContactsActivity.this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
				}
				// check if we have contacts
				else if (selectedItems.size() == 0)
				{
					showErrorDialog(R.string.app_dialog_conversation_non_selected, false);
				}
				// check if create new or add to conversation
				else if (conversation == null)
				{
					// creating
					ConversationService msgs = MessagingManager.getMessageDeliveryHandler();

					// get final topic
					String topic = null;
					ArrayList<Contact> finalContacts = getSelectedContacts();
					// A topic is only demanded for more than one contact: one pick creates a
					// conversation with a null topic, three picks need the topic field filled.
					if (finalContacts.size() > 1)
					{
						topic = filter.getTopic();

						// make sure the topic is filled
						if (TextUtils.isEmpty(topic))
						{
							showErrorDialog(R.string.app_dialog_conversation_new_topic, false);
							return;
						}
					}

					requestId = msgs.createConversation(finalContacts, topic);
					setProgressVisible(true);
				}
				else // conversation != null
				{
					ConversationService msgs = MessagingManager.getMessageDeliveryHandler();
					ArrayList<Contact> finalContacts = getSelectedContacts();

					if (conversation.group)
					{
						// adding to group
						String groupId = conversation.conversationId;
						if (TextUtils.isEmpty(groupId))
						{
							throw new IllegalArgumentException("conversationId cannot be null or empty");
						}
						if (finalContacts.size() == 0)
						{
							throw new IllegalArgumentException("At least one contact must be provided");
						}
						// request to add contacts to a group conversation
						AppRequest request = new AppRequest(773);
						request.extras.putParcelableArrayList("contactlist", finalContacts);
						request.extras.putString("conversationid", groupId);
						requestId = msgs.sendRequest(request, true);
					}
					else // adding to n2n
					{
						String topic = filter.getTopic();

						// make sure the topic is filled
						if (TextUtils.isEmpty(topic))
						{
							showErrorDialog(R.string.app_dialog_conversation_new_topic, false);
							return;
						}

						// Adding to a one-to-one conversation creates a new one from the picks
						// plus the existing members, e.g. picking B for a chat with A sends [B, A]
						// with the required topic.
						finalContacts.addAll(conversation.contacts);
						requestId = msgs.createConversation(finalContacts, topic);
					}
					setProgressVisible(true);
				}
			}
		});

		// name button by origin
		if (TextUtils.isEmpty(conversationId))
		{
			actionButton.setText(R.string.app_button_start);
		}
		else
		{
			actionButton.setText(R.string.app_button_add);
		}

		// The panel gets the same list object, so its additions and removals are what
		// getSelectedContacts later reads.
		selectedItems = new ArrayList<>();
		filter = new SelectedContactsPanel(this, selectedItems, topic, searchText);

		filteredList = (ListView) findViewById(R.id.filtered_list);
		adapter = new ConvContactsAdapter(this);
		filteredList.setAdapter(adapter);
		filteredList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				ConvContactItem item = adapter.getItem(position);
				if (item != null)
				{
					// A non-null contact key marks the row as selected, so tapping it removes it
					// from the panel and clears the key.
					if (item.hasContactKey())
					{
						// unselect item
						SelectedContactsPanel panel = filter;
						SelectedContactsAdapter selected = panel.contactsAdapter;
						if (item != null && item.hasContactKey())
						{
							// The panel's row is found by key and scrolled into view before it is
							// removed and its removal animated.
							int index = selected.indexOfContact(item.contactKey);
							if (index != -1)
							{
								selected.owner.scrollToContact(index);
								selected.contacts.remove(index);
								selected.notifyItemRemoved(index);
							}
						}
						panel.editingMode = false;
						panel.refresh();
						item.contactKey = null;
						adapter.notifyDataSetChanged();
					}
					else
					{
						// Several identifiers open the number dialog only for non-contact entries;
						// a contact entry with several identifiers is left unchanged by the tap.
						if (item.identifiers.size() > 1)
						{
							// open dialog to select one
							if (item.isContact() == false)  // phone book contact, with many numbers
							{
								showIdentifierList(item, item.identifiers);
							}
						}
						else
						{
							// select item (with arrays of 1 there's no possible "all" option)
							selectNumber(item, item.identifiers.get(0));
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// When the app restarts itself, the rest of resume, including listener registration and
		// loading, is skipped.
		if (App.restartIfNeeded())
		{
			return;
		}

		paused = false;
		setProgressVisible(false);

		// Paired with removeListener in onPause so replies only reach a visible activity.
		MessagingManager.getMessageDeliveryHandler().addListener(responseListener);

		// now process any retained state changes
		if (requestId != 0)
		{
			// is the request still pending?
			if (MessagingManager.getMessageDeliveryHandler().isRequestPending(requestId))
			{
				// SDK will provide response shortly
				setProgressVisible(true);
			}
			else
			{
                // SDK was unable to handle request
                finish();
			}
		}

		// An existing task is cancelled without interruption instead of being restarted; a new one
		// starts only when clearLoadTask has reset the field to null.
		if (loadTask != null)
		{
			loadTask.cancel(false);
		}
		else
		{
			loadTask = new ConvContactsLoadTask(this, (byte) 0);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversationId);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		paused = true;

		// no more UI updates
		MessagingManager.getMessageDeliveryHandler().removeListener(responseListener);

		if (loadTask != null)
		{
			// Cancelling with interruption lets fetchContactData see isCancelled and return null
			// instead of a result.
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("conversationid", conversationId);
		outState.putInt("conv_requestid", requestId);

		// map items to numbers to save for later
		selectedNumbers.clear();
		for (ConvContactItem item : selectedItems)
		{
			selectedNumbers.add(item.contactKey);
		}
		outState.putStringArrayList("selected_numbers", selectedNumbers);

		// remember filter info
		outState.putString("topic", filter.getTopic());
		outState.putString("search_text", filter.getSearchText());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				getSupportFragmentManager();

				// The home arrow behaves exactly like the back key.
				super.onBackPressed();

				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Adds one item per contact with a mobile number not yet in added and not already in the
	 * conversation, by user id or by active number. E.g. two contacts sharing one number yield a
	 * single item, the first one.
	 */
	private static void addContacts(List<ConvContactItem> items, HashSet<String> added, List<Contact> contacts, Conversation conversationOrNull)
	{
		// loop CONTACTS
		for (Contact contact : contacts)
		{
			if (TextUtils.isEmpty(contact.mobileNumber))
			{
				// skip contacts without a mobile number
				continue;
			}

			// avoid duplicates
			if (!added.contains(contact.mobileNumber))
			{
				// make sure it's not already in the conversation
				if ((conversationOrNull == null)
						|| (!conversationOrNull.isMember(contact.userId) &&
						!conversationOrNull.hasActiveMemberByNumber(contact.mobileNumber)))
				{
					items.add(new ConvContactItem(contact));
					added.add(contact.mobileNumber);
				}
			}
		}
	}

	/**
	 * Adds one item per address-book entry, holding only its numbers that are allowed, not yet
	 * taken and not active members. E.g. an entry with X and Y where only X is allowed yields an
	 * item holding [X], and an entry left with no numbers is dropped.
	 */
	private static void addGroups(List<ConvContactItem> items, HashSet<String> added, List<AddressBookContact> groups, Conversation conversationOrNull, List<String> numbers)
	{
		// loop GROUPS
		ArrayList<String> groupNumbers = new ArrayList<>();
		List<String> outNumbers = new ArrayList<>();

		for (AddressBookContact group : groups)
		{
			// groupNumbers is reused across entries, so it must be cleared before each collect.
			groupNumbers.clear();
			group.collectPhoneNumbers(groupNumbers);

			for (String number : groupNumbers)
			{
				// ensure it's allowed, and avoid duplicates
				if (!added.contains(number) && numbers.contains(number))
				{
					// make sure it's not already in the conversation
					if ((conversationOrNull == null) || !conversationOrNull.hasActiveMemberByNumber(number))
					{
						added.add(number);
						outNumbers.add(number);
					}
				}
			}

			// only add groups with numbers
			if (outNumbers.size() > 0)
			{
				items.add(new ConvContactItem(group, outNumbers));
				// A fresh list is started after each item so the next entry does not add into the
				// list just handed over.
				outNumbers = new ArrayList<>();
			}
		}
	}

	private void selectNumber(ConvContactItem item, String number)
	{
		// select item
		if (item.setContactKey(number))
		{
			filter.addContact(item);
			adapter.notifyDataSetChanged();
		}
	}

	private void showIdentifierList(ConvContactItem item, List<String> items)
	{
		pendingItem = item;

		Resources res = getResources();
		ArrayList<ListDialogItem> dialogItems = new ArrayList<>();

		int itemCount = items.size();
		for (int i = 0; i < itemCount; ++i)
		{
			// Each dialog id is the index into the identifiers, which onListItemSelected uses to
			// map the choice back to a number.
			dialogItems.add(new ListDialogItem(i, items.get(i)));
		}

		// queue for selection
		String title = res.getString(R.string.app_title_select_number);
		ListDialogFragment.newInstance(dialogItems, title, 0, item.conversation.lookupKey)
				.show(getSupportFragmentManager(), "list_dialog");
	}

	@Override
	public final void onListItemSelected(ListDialogItem item, String title, int flags, String token)
	{
		if (pendingItem != null)
		{
			String number = null;

			ConvContactItem contact = pendingItem;

			// pick the specific number selected
			int index = item.id;
			// An out-of-range id or an empty number selects nothing, but pendingItem is still
			// cleared.
			if ((index >= 0) && index < contact.identifiers.size())
			{
				number = contact.identifiers.get(index);
			}
			if (!TextUtils.isEmpty(number))
			{
				selectNumber(pendingItem, number);
			}

			pendingItem = null;
		}
	}

	final void setProgressVisible(boolean show)
	{
		View progress = findViewById(R.id.progressbar);
		if (show)
		{
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			progress.setVisibility(View.GONE);
		}
	}

	final ArrayList<Contact> getSelectedContacts()
	{
		// collect final IDs
		ArrayList<Contact> outContacts = new ArrayList<>();
		// Contact items are passed through unchanged; any other item becomes a new Contact built
		// from its names and the chosen key.
		for (ConvContactItem item : selectedItems)
		{
			Contact convC;
			if (item.isContact())
			{
				// contact
				convC = item.contact;
			}
			else
			{
				// non-contact
				convC = new Contact(item.conversation.givenName, item.conversation.familyName, item.contactKey);
			}
			outContacts.add(convC);
		}
		return outContacts;
	}

	@Override
	public final void onResultsFiltered(String constraint, int count)
	{
		TextView empty = (TextView) findViewById(R.id.label_empty_list);
		// With no matches the label says no results when a non-blank search is typed, and that the
		// list is empty otherwise.
		if (count > 0)
		{
			empty.setVisibility(View.GONE);
		}
		else
		{
			if (constraint.trim().length() > 0)
			{
				empty.setText(R.string.app_label_no_results);
			}
			else
			{
				empty.setText(R.string.app_contacts_list_empty);
			}
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With close set, both the close button and cancelling the dialog finish the activity, keeping
	 * the result already set.
	 */
	private void showErrorDialog(int msgId, final boolean close)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);

		bld.setMessage(msgId);

		bld.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				if (close) finish();
			}
		});

		bld.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				if (close) finish();
			}
		});
		bld.show();
	}

	/**
	 * Returns null when the named conversation is not loaded yet, when the user, contacts, entries
	 * or allowed numbers are missing, or when the task is cancelled. Otherwise it returns [user,
	 * conversation, items], with conversation null for a new chat.
	 */
	public static List fetchContactData(ConvContactsLoadTask self, String conversationId)
	{
		List result = null;

		// Only numbers reachable over IP or SMS are allowed, and this limit applies to
		// address-book entries, not to contacts.
		List<DeliveryType> validMethods = new ArrayList<>();
		validMethods.add(DeliveryType.IP);
		validMethods.add(DeliveryType.SMS);

		ContactService contactHandler = MessagingManager.getContactHandler();

		// get user
		User user = UserService.getCurrentUser();

		// get the conversation, if any
		Conversation conversation = null;
		if (!TextUtils.isEmpty(conversationId))
		{
			conversation = ConversationService.getConversation(conversationId, false);
			if (conversation == null)
			{
				// not loaded yet
				return result;
			}
		}

		Context context = MessagingManager.getInstance().context;
		if (context == null)
			throw new IllegalStateException("Context is null, initialize AppManager first");
		List<String> allowedNumbers = MainActivity.getDatabase(context).getDeliveryNumbersVia(validMethods);

		Context handlerContext = contactHandler.appManager.context;
		if (handlerContext == null)
			throw new IllegalStateException("Context is null, initialize AppManager first");
		List<Contact> contacts = MainActivity.getDatabase(handlerContext).getContacts(true);

		List<AddressBookContact> groups = contactHandler.getContacts();

		// numbers to leave out, starting with the local user's
		HashSet<String> tempNumbers = new HashSet<>();
		// Seeding the shared set with the local user's number keeps that number out of both
		// passes.
		if (user != null)
		{
			tempNumbers.add(user.mobileNumber);
		}

		if (groups != null
				&& contacts != null
				&& user != null
				&& allowedNumbers != null
				&& !self.isCancelled())
		{
			ArrayList<ConvContactItem> items = new ArrayList<>();

			// add contacts
			addContacts(items, tempNumbers, contacts, conversation);

			// add groups
			addGroups(items, tempNumbers, groups, conversation, allowedNumbers);

			result = new ArrayList();
			result.add(user); // 0: user
			result.add(conversation); // 1: conversation
			result.add(items); // 2: contacts
		}

		return result;
	}

	public static void onDataLoaded(ConvContactsActivity activity, List newData)
	{
		// Results for a paused activity or a null load are discarded; the panel keeps its current
		// selection in that case.
		if (!activity.paused && newData != null)
		{
			newData.get(0); // 0: user, unused
			activity.conversation = (Conversation) newData.get(1);
			activity.contacts = (List<ConvContactItem>) newData.get(2);

			Collections.sort(activity.contacts, activity.comparator);

			// update filter panel
			SelectedContactsPanel panel = activity.filter;
			SelectedContactsAdapter selected = panel.contactsAdapter;
			int itemCount = selected.getItemCount();
			// The old item count is read before clearing so the removal notification covers every
			// row that was shown.
			selected.contacts.clear();
			selected.notifyItemRangeRemoved(0, itemCount);
			panel.editingMode = false;
			panel.refresh();
			activity.adapter.clear();
			activity.adapter.filterContacts(activity.filter.getSearchText());

			// Set before reselection so the action button works as soon as this returns.
			activity.contactsLoaded = true;

			// re-select the previously selected numbers
			for (String savedKey : activity.selectedNumbers)
			{
				for (ConvContactItem item : activity.contacts)
				{
					if (item.matchesQuery(savedKey))
					{
						item.setContactKey(savedKey);
						activity.filter.addContact(item);
					}
				}
			}
		}
	}
	/**
	 * Resetting the field lets the next onResume start a fresh load; the returned value is always
	 * null.
	 */
	public static ConvContactsLoadTask clearLoadTask(ConvContactsActivity activity)
	{
		return activity.loadTask = null;
	}
}
