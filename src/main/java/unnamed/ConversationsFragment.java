/*
 * Shows the user's conversations in a searchable list and passes itself to ConversationsAdapter as
 * its source of items, comparator and list controller. Each resume registers a conversation
 * listener with the message delivery handler and starts a ConversationsLoadTask, which replaces
 * items, currentUser and participantsByConversation when it finishes. Each pause removes the
 * listener and cancels the task. Until a load has delivered, loaded is false, and several
 * callbacks leave the list alone. Callback updates change items in place and then re-filter or
 * redraw through the adapter. Taps open a chat or a contact profile, and a long press shows an
 * options dialog whose choice returns through onListItemSelected.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.contacts.ContactProfileActivity;
import com.obnezo.app.conversations.ConvContactsActivity;
import com.obnezo.app.conversations.ConvSettingsActivity;
import com.obnezo.app.quickswitch.QSItem;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class ConversationsFragment extends Fragment
implements ConversationsSource, ConversationListController, ListDialogListener {
    /**
     * Set while a load is running. The task clears it itself when it finishes or is cancelled, so
     * onPause only has a live task to cancel.
     */
    ConversationsLoadTask loadTask;
    ConversationsAdapter adapter;
    User currentUser;
    /**
     * Typing users keyed by conversation id. It is null until the first load completes, which
     * getTypingUsers allows for.
     */
    HashMap<String, List<TypingUser>> participantsByConversation;
    /**
     * The backing list the adapter reads through getItems. The load task replaces it as a whole,
     * and the listener callbacks edit it in place.
     */
    List<ConversationItem> items;
    /**
     * paused makes a finishing load task throw away its result, and loaded keeps callback edits
     * off the list until real data has arrived.
     */
    boolean paused, loaded;
	private SearchBar searchView;
	private SearchBarListener searchListener;
	private StickyListHeadersListView listView;
	MainActivity activity;
	private TextView emptyLabel;
    /**
     * Handed out through getComparator; ConversationItemComparator holds the ordering rules.
     */
    private Comparator<ConversationItem> comparator = new ConversationItemComparator();
    private ConversationListener conversationListener;
    
	/**
	 * Returns the activity this fragment is attached to, or null while it is detached, just as
	 * Fragment.getActivity does.
	 */
	public final Activity getHostActivity() {
        return super.getActivity();
    }

	/** Factory method */
    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();
    }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created empty here so onResume can check its size before any load has replaced it.
        items = new ArrayList<ConversationItem>();
        // This fragment contributes to the options menu
        setHasOptionsMenu(true);
        // Listener receiving updates about conversations
        conversationListener = new ConversationListener() {
            public void onResponse(AppResponse response) {
                // Retryable errors go to App.restartIfNeeded, and every other response is ignored.
                if (response.isRetryableError()) {
                    App.restartIfNeeded();
                }
            }
            public void onConversationUpdated(Conversation conversation) {
                // Keeps the quick-switch entry in step with the conversation. A missing entry is
                // added, and an existing one is pushed only when updateFrom reports a change. This
                // runs even before loading has finished.
                QSItem quickSwitchItem = activity.quickSwitchManager.findItem(conversation.conversationId);
                if (quickSwitchItem == null) {
                    activity.quickSwitchManager.addItem(QSItem.fromConversation(conversation));
                } else if (quickSwitchItem.updateFrom(conversation)) {
                    activity.quickSwitchManager.updateItem(quickSwitchItem);
                }
                if (loaded) {
                	ConversationItem item = null;
                	for (ConversationItem candidate : items) {
                		if (candidate.conversation.conversationId.equals(conversation.conversationId)) {
                			item = candidate;
                			break;
                		}
                	}
            		// A conversation that is not in the list yet is added with no contact and no
            		// member matches, using its own last activity time for sorting.
            		if (item == null) {
                    		// create new item
            			long lastActivity = conversation.getLastActivityTime();
                    		items.add(new ConversationItem(ConversationCategory.NOT_FILTERED, conversation, null, null, lastActivity));
                    } else {
                    		// update conversation
                        item.conversation = conversation;
                        // memberIds is reset so no match set from earlier carries over, and
                        // lastActivity is refreshed so the comparator can move the item.
                        item.memberIds = null;
                        item.lastActivity = conversation.getLastActivityTime();
                    }
                    // Closes the conversation in the service and drops its typing entry, then
                    // refreshList re-applies the current query so the adapter rebuilds its view
                    // with the added or changed item.
                    ConversationService.closeConversation(conversation.conversationId);
                    participantsByConversation.remove(conversation.conversationId);
                	refreshList();
                }
            }
            public void onConversationDeleted(String conversationId) {
                ((MainActivity) getActivity()).quickSwitchManager.removeItem(conversationId);
                if (loaded) {
                    // Removal needs the item to be found. Afterwards updateEmptyLabel shows the
                    // empty text if this was the last visible entry.
                    int index = indexOfConversation(conversationId);
                	if (index != -1) {
                		items.remove(index);
                		refreshList();
                		updateEmptyLabel();
                	}
                }
            }
            public void onMessagesDeleted(List<String> messages) {
                // For each id given, every conversation whose last message was sent by that id
                // loses its lastMessage. The list is then redrawn once, after all ids are handled.
                for (String senderId : messages) {
                    for (ConversationItem item : items) {
                        if (item.conversation.isLastMessageSentBy(senderId)) {
                            item.conversation.lastMessage = null;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            public void onMessageUpdated(String sender, ChatMessage message) {
                if (loaded) {
            		int index = indexOfConversation(message.conversationId);
            		if (index != -1) {
                		Conversation conversation = items.get(index).conversation;
                    		// The preview is replaced only when the given sender also sent the
                    		// conversation's current last message.
                    		if (conversation.isLastMessageSentBy(sender)) {
                        		conversation.lastMessage = message;
                        		adapter.notifyDataSetChanged();
                    		}
            		}
                }
            }
            public void onMessageStatusChanged(String conversationId, String senderId, MessageStatus status) {
                if (loaded) {
                    int index = indexOfConversation(conversationId);
                	if (index != -1) {
                		Conversation conversation = items.get(index).conversation;
                    		// The status is updated only when the sender also sent the
                    		// conversation's current last message.
                    		if (conversation.isLastMessageSentBy(senderId)) {
                        		conversation.lastMessage.status = status;
                        		adapter.notifyDataSetChanged();
                    		}
                	}
                }
            }
            public void onTyping(String conversationId, List<TypingUser> participants) {
                // Called when users in the conversation are typing
                if (loaded) {
                    // A null or empty list means nobody is typing, so the entry is removed and
                    // getTypingUsers returns null for that conversation.
                    if (participants != null && participants.size() > 0) {
                        participantsByConversation.put(conversationId, participants);
                    } else {
                        participantsByConversation.remove(conversationId);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container. The views inside are looked up in
		// onActivityCreated, once getView returns this layout.
		return inflater.inflate(R.layout.conversations_fragment, container, false);
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    activity = (MainActivity)getActivity();
	    // Restores the query that onSaveInstanceState stored under search_text, so the filter
	    // survives recreation. On a first start it is null.
	    String searchText = (savedInstanceState != null ? savedInstanceState.getString("search_text") : null);
		searchListener = new SearchBarListener() {
            public void onQueryChanged(CharSequence query) {
                // Each change to the query re-filters the adapter at once.
                adapter.applyFilter(query);
            }
            public void onSearch() {
            		MainActivity.handleSearchAction(activity);
            }
			public void reloadAll() {
         		MainActivity.handleSearchAction(activity);
			}
        };
		searchView = new SearchBar(getView(), searchListener, searchText);
        searchView.resetHint();
        ImageButton newConvButton = (ImageButton) getView().findViewById(R.id.new_conversation_button);
        newConvButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing a null id makes the picker start a new conversation instead of adding
				// users to an existing one.
				startContactPicker(null);
			}
        });
	    emptyLabel = (TextView) getView().findViewById(R.id.empty_label);
		listView = (StickyListHeadersListView) getView().findViewById(R.id.filtered_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
                // An item with a conversation opens its chat, and an item that has only a contact
                // opens that contact's profile.
                ConversationItem item = adapter.getItem(pos);
                if (item != null) {
                		if (item.conversation != null) {
                    		openChat(item.conversation.conversationId);
                		} else if (item.contact != null) {
                    		openContactProfile(item.contact.getFullName(), item.contact.userId);
                		} else {
                    		new StringBuilder("invalid ConversationItem: ").append(item.getTopic());
                		}
                }
            }
        });
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Conversation items get a dialog with these ids: 1 to view, 3 to leave for groups or
			// 2 to delete otherwise, and 4 to add users. The conversation id travels as the
			// dialog's extra, and onListItemSelected matches the ids.
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id) {
                ConversationItem item = adapter.getItem(pos);
                if (item != null) {
                		if (item.conversation != null) {
	            	    		Conversation conversation = item.conversation;
	                    		Resources res = getResources();
	                    		ArrayList<ListDialogItem> options = new ArrayList<ListDialogItem>();
	                    		options.add(new ListDialogItem(1, res.getString(R.string.app_dialog_item_view)));
	                    		if (conversation.group) {
	                    			options.add(new ListDialogItem(3, res.getString(R.string.app_dialog_item_leave)));
	                    		} else {
	                    			options.add(new ListDialogItem(2, res.getString(R.string.app_dialog_item_delete)));
	                    		}
	                    		options.add(new ListDialogItem(4, res.getString(R.string.app_dialog_item_addusers)));
	                    		ListDialogFragment dialog = ListDialogFragment.newInstance(options, conversation.getTopic(),
	                    			0, conversation.conversationId);
	                    		// Sets this fragment as the dialog's target, so the dialog can
	                    		// reach it when an option is chosen.
	                    		dialog.setTargetFragment(ConversationsFragment.this, 0);
	                        dialog.show(getActivity().getSupportFragmentManager(), "list_dialog");
                		} else if (item.contact != null) {
	                    		openContactProfile(item.contact.getFullName(), item.contact.userId);
                		} else {
                    		new StringBuilder("invalid ConversationItem: ").append(item.getTopic());
                		}
	                }
            		// Returns true in every case, so the long press is consumed.
            		return true;
			}
        });
        // The adapter is created last, after the search bar and list view exist, and receives this
        // fragment as its source.
        adapter = new ConversationsAdapter(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// When a restart happens, nothing below runs, so no listener is registered and no load
		// starts.
		if (App.restartIfNeeded()) {
			return;
		}
		paused = false;
		// With no items yet, loaded stays false so callbacks wait for the load. Otherwise the
		// items kept from before are shown at once while a fresh load runs.
		if (items.size() == 0) {
			loaded = false;
		} else {
			refreshList();
		}
        // Hidden until updateEmptyLabel runs again through onDataChanged or a deletion.
        emptyLabel.setVisibility(View.GONE);
		MessagingManager.getMessageDeliveryHandler().addListener(conversationListener);
        loadTask = new ConversationsLoadTask(this);
        // The thread-pool executor lets this load run next to other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// paused is set before the task is cancelled, so a result that still reaches onPostExecute
		// is thrown away.
		paused = true;
		MessagingManager.getMessageDeliveryHandler().removeListener(conversationListener);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle extra) {
		super.onSaveInstanceState(extra);
        extra.putString("search_text", searchView.getQuery());
	}
	
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter so the list view no longer refers to it once the view is destroyed.
		listView.setAdapter(null);
	}
	
	/**
	 * Receives result due to starting another Activity that expects a result
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 16 is the request code that startContactPicker uses. A successful pick may return a
		// conversation id, and that chat is then opened.
		if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
			String conversationId = data != null ? data.getStringExtra("conversationid") : null;
			if (!TextUtils.isEmpty(conversationId)) {
				openChat(conversationId);
			}
		}
	}

	@Override
	public final List<TypingUser> getTypingUsers(String conversationId) {
		// Returns null before the first load has set the map, and also when nobody in that
		// conversation is typing.
		return participantsByConversation == null ? null : participantsByConversation.get(conversationId);
	}
	
	/** Applies filter and shows the list */
	final void refreshList() {
        // Reads the query from the search bar, so it needs onActivityCreated to have run first.
        adapter.applyFilter(searchView.getQuery());
	}

	final void openChat(String conversationId) {
		startActivity(ChatActivity.createIntent(getActivity(), conversationId, false));
	}
	private void openContactProfile(String topic, String userId) {
		startActivity(ContactProfileActivity.createIntent(getActivity(), topic, userId));
	}

	@Override
	public final void onListItemSelected(ListDialogItem item, String topic, int tag, String extra) {
		Resources res = getResources();
		// The item ids are the ones assigned in the long-press dialog, and extra carries the
		// conversation id. Ids 2 and 3 only ask for confirmation here.
		switch (item.id) {
			case 1: {
				// open the settings of the conversation whose id is in extra
                Conversation conversation = findConversation(extra);
				if (conversation != null) {
		        		Intent intent = new Intent(getActivity(), ConvSettingsActivity.class);
		        		intent.putExtra("topic", topic);
		        		intent.putExtra("conversationid", conversation.conversationId);
		        		intent.putExtra("isgroup", conversation.group);
		        		startActivity(intent);
        			}
				break;
			}
			case 2: {
				// delete conversation
				String title = String.format(res.getString(R.string.app_dialog_conversation_delete), topic);
				showConfirmDialog(extra, item.id, title);
				break;
			}
			case 3: {
				// leave conversation
				String title = String.format(res.getString(R.string.app_dialog_conversation_leave), topic);
				showConfirmDialog(extra, item.id, title);
				break;
			}
			case 4: {
				// add users
				startContactPicker(extra);
				break;
			}
		}
	}
	
	/** Opens an activity to pick contacts (used to add users to a Conversation or to create a new one) */
	final void startContactPicker(String conversationId) {
		Intent intent = new Intent(getActivity(), ConvContactsActivity.class);
		if (conversationId != null) {
			intent.putExtra("conversationid", conversationId);
		}
		// The result comes back to onActivityResult with the same request code.
		startActivityForResult(intent, 16);
	}

	private void showConfirmDialog(final String conversationId, int id, String title) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(title);
        alert.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
            // The conversation is looked up again when Yes is pressed, so one removed in the
            // meantime is skipped. Groups are archived, and other conversations are deleted
            // through the service.
            Conversation conversation = findConversation(conversationId);
            if (conversation != null) {
                ConversationService conversationService = MessagingManager.getMessageDeliveryHandler();
                if (conversation.group) {
                    conversationService.archiveConversation(conversationId);
                } else {
                    String currentUserId = currentUser.id;
                    if (currentUserId != null && currentUserId.equals(conversation.ownerId)) {
                        conversationService.deleteConversation(conversationId);
                    } else {
                        conversationService.deleteConversation(conversationId);
                    }
                }
            }
        	}
		});
        alert.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener() {
        	// Choosing No or cancelling closes the dialog and does nothing else.
        	public void onClick(DialogInterface dialog, int whichButton) { }
        });
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog) { 
           }
        });
        alert.show();
	}

	final void updateEmptyLabel() {
		// Counts the entries the adapter shows after filtering. A search that matches nothing
		// shows the no-results text, and an empty list with no query shows the empty-conversations
		// text.
		int entryCount = adapter.getCount();
		String query = searchView.getQuery();
		if (entryCount > 0) {
			emptyLabel.setVisibility(View.GONE);
		} else {
			// A query made only of whitespace counts as no search.
			if (query.trim().length() > 0) {
				emptyLabel.setText(R.string.app_label_no_results);
			} else {
				emptyLabel.setText(R.string.app_conversations_empty);
			}
			emptyLabel.setVisibility(View.VISIBLE);
		}
	}

    /** Returns the index of the conversation item, or -1 if not found */
    final int indexOfConversation(String conversationId) {
    		// The index starts at -1 and is increased before each check, so the first item is 0. A
    		// match on the third item returns 2.
    		int index = -1;
        for (ConversationItem item : items) {
        		++index;
        		if (item.conversation.conversationId.equals(conversationId))
           		return index;
        }
        return -1;
    }

    /** Returns the item for the specified conversation id, or null if not found */
    final Conversation findConversation(String conversationId) {
        // Same linear search as indexOfConversation, but it returns the Conversation itself.
        for (ConversationItem item : items) {
            if (item.conversation.conversationId.equals(conversationId)) {
                return item.conversation;
            }
        }
        return null;
    }
    
    @Override
    public final List<ConversationItem> getItems() {
        // Returns the live list, not a copy, so the adapter sees the in-place edits made by the
        // callbacks. After each load it is a different list object.
        return items;
    }

    @Override
    public final ConversationListController getListener() {
        return this;
    }

    @Override
    public final Comparator getComparator() {
        return comparator;
    }

    @Override
    public final void onDataChanged() {
        // Refreshes the empty label whenever the source reports that its data changed.
        updateEmptyLabel();
    }
}
