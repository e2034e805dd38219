/*
 * Shows two conversations side by side, an active and an inactive list, each driven by its own
 * ConversationController and adapter. onActivityCreated wires both lists. onResume reads the two
 * saved conversation ids and starts a ConversationIdLoader that opens the conversations later.
 * onPause releases both controllers and marks their conversations read. The ids are kept as
 * settings under multichatactiveconvid and multichatinactiveconvid, and loading, swapping and
 * selecting all write to these two keys. While loadTask is non-null or visible is true,
 * isCaptureEnabled returns false, which blocks conversation selection and the settings screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatListState;
import com.obnezo.app.chat.MessagingListView;
import com.obnezo.app.conversations.ConvSettingsActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MultiChatFragment extends ChatFragment implements ItemCallback, ListDialogListener
{
    /**
     * Non-null only while conversation ids load. The loader sets it back to null when it finishes
     * or is cancelled.
     */
    ConversationIdLoader loadTask;
    private ListView activeListView;
    private MultichatMessageAdapter activeAdapter;
	private ListView inactiveListView;
    private MultichatInactiveAdapter inactiveAdapter;
	/**
	 * onItem routes items by listType: 0 goes to activeList and 1 goes to inactiveList.
	 */
	ConversationController activeList;
    ConversationController inactiveList;
    /**
     * Read from the arguments in onCreateView. It chooses the layout and is passed to the active
     * adapter.
     */
    private int mode;
    
    /**
     * Stores mode in the arguments bundle so it is kept when the fragment is re-created;
     * onCreateView reads it back.
     */
    public static MultiChatFragment newInstance(int mode)
    {
    	MultiChatFragment chat = new MultiChatFragment();
    	Bundle args = new Bundle();
    	args.putInt("mode", mode);
    	chat.setArguments(args);
    	return chat;
    }
   
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
    }
    
    @Override
    public final void onActivityCreated(Bundle b)
    {
    	super.onActivityCreated(b);
    	Activity a = getActivity();
    	
    	// The activity must implement ChatHost, or this cast throws.
    	controller = (ChatHost) a;
    	this.typingIndicator = new MimeTypeChecker(a);
    	
    	navigation = new ChatInputController(controller, this);
    	
    	inactiveListView = ((ListView)a.findViewById(R.id.inactivelist));
    	// a tap outside of any item of the inactive list swaps the lists
    	((MessagingListView)inactiveListView).setOnNoItemClickListener(new MessagingListView.OnNoItemClickListener()
		{
			@Override
			public final void onNoItemClick()
			{
				// Index 1 is the swap action, so a tap on empty space in the inactive list
				// exchanges the two conversations.
				onMenuAction(1);
			}
		});
    	LayoutInflater li = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View header = li.inflate(R.layout.multichat_inactive_header, null);
    	// The header is added before setAdapter is called, which older platform ListViews require.
    	inactiveListView.addHeaderView(header);
    	
    	// createSectionViews calls getView, so it depends on onCreateView having already run.
    	ChatProfileView profileView = createSectionViews(false);
    	List<MessageItem> items = new ArrayList<MessageItem>();
    	
    	final float fakeBannerHeight = getResources().getDimension(R.dimen.multichat_inactive_unreadbanner_offset);
    	// The 1 marks this controller as the inactive list, which matches the listType values used
    	// in onItem. Both lists accept text, system and attachment messages.
    	inactiveList = new ConversationController(this, inactiveListView, header, profileView, items, 1,
    			toList(MessageKind.TEXT, MessageKind.SYSTEM, MessageKind.ATTACHMENT), fakeBannerHeight);
    	inactiveAdapter = new MultichatInactiveAdapter(a, this, typingIndicator, inactiveList, presenter);
    	// The controller and the ListView share the same adapter instance.
    	inactiveList.adapter = inactiveAdapter;
    	inactiveListView.setAdapter(inactiveAdapter);
    	// Doubling the default scroll friction makes flings stop sooner.
    	inactiveListView.setFriction(ViewConfiguration.getScrollFriction() * 2);
    	
    	activeListView = (ListView)a.findViewById(R.id.activelist);
    	
    	header = li.inflate(R.layout.multichat_active_header, null);
    	activeListView.addHeaderView(header);
    	
    	profileView = createSectionViews(true);
    	items = new ArrayList<MessageItem>();
    	
    	activeList = new ConversationController(this, activeListView, header, profileView, items, 0,
    			toList(MessageKind.TEXT, MessageKind.SYSTEM, MessageKind.ATTACHMENT), getResources().getDimension(R.dimen.multichat_active_unreadbanner_offset));
    	
    	// Only the active adapter receives mode, and only this adapter is registered as a session
    	// listener in onResume.
    	activeAdapter = new MultichatMessageAdapter(mode, a, this, typingIndicator, activeList, presenter);
    	activeList.adapter = activeAdapter;
    	activeListView.setAdapter(activeAdapter);
    	activeListView.setFriction(ViewConfiguration.getScrollFriction() * 2);
    }
    @Override
    public final void onStatesChanged(HashMap<String, ChatListState> data)
	{
		// A controller is still null if this runs before onActivityCreated has built it.
		if(inactiveList != null)
			inactiveList.saveListState(data);
		if(activeList != null)
			activeList.saveListState(data);
	}
	@Override
	public final View onCreateView(LayoutInflater li, ViewGroup parent, Bundle savedInstanceState)
	{
		Bundle b = getArguments();
		// Defaults to 1; any mode other than 1 selects the right-hand layout.
		mode = b.getInt("mode", 1);

			View conversationView = li.inflate(mode == 1?R.layout.multichat_left_fragment:R.layout.multichat_right_fragment, parent, false);
		
		return conversationView;
	}
	
	/**
	 * The lint suppression covers executeOnExecutor, which is an API level 11 call.
	 */
	@Override
	@SuppressLint("NewApi")
	public final void onResume()
	{
		super.onResume();
		// With visible false, ConversationIdLoader applies its result, and isCaptureEnabled can
		// return true once loading ends.
		visible = false;
		// Paired with removeListener in onPause, so the adapter gets session events only while the
		// fragment is resumed.
		getSession().addListener(activeAdapter);
		navigation.onResume();
		
		AudioClipPlayer.getInstance().listener = this;
		
		controller.registerQSView(activeListView);
		controller.registerQSView(inactiveListView);
		
		// Either id is null if it was never saved. The loader then fills the gap with ids of
		// recent active conversations.
		String activeId = getSetting("multichatactiveconvid");
		String inactiveId = getSetting("multichatinactiveconvid");
		
		// The thread pool executor lets this task run beside other AsyncTasks instead of waiting
		// in the serial queue.
		loadTask = new ConversationIdLoader(this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { activeId, inactiveId });
		
	}
	@Override
	public final void onPause()
	{
		super.onPause();
		// visible true makes a loader that is still running skip its result, and it also disables
		// capture.
		visible = true;
		controller.unregisterQSView(activeListView);
		controller.unregisterQSView(inactiveListView);
		
		inactiveList.release();
		activeList.release();
		
		// Both conversations that are shown are marked read when the fragment leaves the screen.
		markAsRead(activeList.conversationId);
		markAsRead(inactiveList.conversationId);
		
		navigation.onPause();
		
		getSession().removeListener(activeAdapter);
		
		final AudioClipPlayer p = AudioClipPlayer.getInstance();
		// The shared player is released, because onResume set this fragment as its listener.
		p.release();
	}

	/**
	 * Builds the long-press menu. Delete is always offered and copy only for non-attachment
	 * messages. index and msg.id go into the dialog and come back as pos and id in
	 * onListItemSelected.
	 */
	@Override
	public final void onMessageAction(int index, final ChatMessage msg)
	{
		Resources rsc = getResources();
		ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		items.add(new ListDialogItem(4, rsc.getString(R.string.app_dialog_item_delete_message)));
		if(!msg.isAttachment())
		{
			items.add(new ListDialogItem(5, rsc.getString(R.string.app_dialog_item_copy_message)));
		}
		if(items.size() != 0)
		{
			String title = activeList.getTitle();
			ListDialogFragment fragment = ListDialogFragment.newInstance(items, title, index, msg.id);
			fragment.setTargetFragment(this, 0);
			fragment.show(getActivity().getSupportFragmentManager(), "list_dialog");
		}
	}   
	
	@Override
	public final void onListItemSelected(ListDialogItem i, String title, final int pos, final String id)
	{
		// Ids 1 and 2 open attachments only after the storage permission check, and id 3 opens one
		// directly. Id 4 asks for confirmation before deleting, and id 5 copies the text.
		switch(i.id)
		{
		case 1:if(checkStoragePermission()) openAttachment(2);break;
		case 2:if(checkStoragePermission()) openAttachment(4);break;
		case 3: openAttachment(6);break;
		case 4:
			final Resources rsc = getResources();
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setMessage(rsc.getString(R.string.app_dialog_message_delete));
			ab.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Deletes by message id through the delivery handler; the No button and
						// cancelling do nothing.
						MessagingManager.getMessageDeliveryHandler().deleteMessage(id);
					}
				});
			ab.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					}
					
				});
			ab.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
					}	
				});
			ab.show();
			break;
		case 5:
			// pos is the index passed to onMessageAction: 0 searches the active list, and any
			// other value searches the inactive list. A null result skips the copy.
			MessageItem item = pos == 0? activeList.findItem(id) : inactiveList.findItem(id);
				if(item != null)
				{
					ClipboardManager c = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					final ClipData clip = ClipData.newPlainText("Clip", item.message.body);
					c.setPrimaryClip(clip);
					Toast.makeText(getActivity(), getResources().getString(R.string.app_toast_message_copied), Toast.LENGTH_SHORT).show();
	            }
			break;
		default:
			break;
		}
	}
	
	/**
	 * isActive chooses between the active and inactive view ids; the same ChatProfileView type is
	 * built for both.
	 */
	private ChatProfileView createSectionViews(boolean isActive)
    {
    	View v = getView();
    	TextView title = (TextView)v.findViewById(isActive?R.id.active_conversation_title:R.id.inactive_conversation_title);
    	ImageView avatar = (ImageView)v.findViewById(isActive?R.id.active_conversation_avatar:R.id.inactive_conversation_avatar);
    	TextView initials = (TextView)v.findViewById(isActive?R.id.active_conversation_initials:R.id.inactive_conversation_initials);
	       View background = v.findViewById(isActive?R.id.active_info_layout:R.id.inactive_info_layout);

    	return new ChatProfileView(this,background,title,avatar,initials);
    }
	
	@Override
	public final boolean isCaptureEnabled()
    {
    	// Capture is allowed only while visible is false, no load is running, and the active
    	// controller reports that it is active.
    	return !visible && loadTask == null && activeList.isActive();
    }
    
    @Override
    public final void onConversationSelected(String _id, Conversation c)
    {
    	// The settings screen opens only when capture is enabled; otherwise the selection is
    	// ignored.
    	if(isCaptureEnabled())
    	{
    		Intent i = new Intent(getActivity(), ConvSettingsActivity.class);
    		i.putExtra("topic", _id);
    		i.putExtra("conversationid", c.conversationId);
    		i.putExtra("isgroup", c.group);
    		startActivity(i);
    	}
    	
    }

    @Override
    public final void onSearch(String conversationId)
    {
    	markAsUnread(conversationId);
    }
	@Override
	public final void onItem(MessageItem item)
	{
		// Any listType other than 0 or 1 is ignored.
		switch(item.listType)
		{
		case 0:
			activeList.refreshItem(item);
			break;
		case 1:
			inactiveList.refreshItem(item);
			break;
		}
	}

	@Override
	public final void onReset()
	{
		showToast(R.string.app_network_error);

	}
	@Override
	public final void onMenuAction(int index)
	{
		switch(index)
		{
		case 1: // swap menu action
			final String active = activeList.conversationId;
			final String inactive = inactiveList.conversationId;
			/* swap lists by swapping their ids. 
			 * we have to prevent swapping if one of the conversations is missing... */
			if(!TextUtils.isEmpty(active) && !TextUtils.isEmpty(inactive))
			{
				saveSetting("multichatactiveconvid", inactive);
				saveSetting("multichatinactiveconvid", active);
				controller.reloadAll();
			}
			break;
		}
	}
	
	@Override
	public final int findPosition(View partnerList, String id)
	{
		// Returns -1 and changes nothing while capture is disabled.
		if(!isCaptureEnabled())
			return -1;
		
		// A null partner list is treated as the active list.
		if(partnerList == null || partnerList == activeListView)
		{
			final String previousId = activeList.conversationId;
			if(!TextUtils.isEmpty(previousId))
			{
				// The previous conversation is marked read only if it is not still shown in the
				// other list.
				if(!previousId.equals(inactiveList.conversationId))
					markAsRead(previousId);
			}
			
			// Animation is turned off only when the chosen id is already open in the other list,
			// the same rule ConversationIdLoader uses for doAnimate.
			boolean scroll = id.equals(inactiveList.conversationId);
			
			activeList.openConversation(id, !scroll);
	
			saveSetting("multichatactiveconvid", id);
			// Returns 0 for the active list and 1 for the inactive list, or -1 when the view is
			// neither.
			return 0;
		}
		else if(partnerList == inactiveListView)
		{
			final String last = inactiveList.conversationId;
			if(!TextUtils.isEmpty(last))
			{
				if(!last.equals(activeList.conversationId))
					markAsRead(last);
			}
			
			final boolean scroll = !id.equals(activeList.conversationId);
			inactiveList.openConversation(id, scroll);
			saveSetting("multichatinactiveconvid", id);
			return 1;
		}

		return -1;
	}
	
	@Override
	public final String getConversationId()
	{
		return activeList.conversationId;
	}
	
	
	/**
	 * Package-private so that ConversationIdLoader can save the ids it picks.
	 */
	void saveSetting(String key, String value)
    {
		// Settings are stored by key through MainActivity, and getSetting returns null when a
		// key is absent.
		MainActivity.putSetting(getActivity(), key, value);
    }

	private String getSetting(String key) 
	{
		// Passes null as the default, so an absent key yields null.
		return MainActivity.getSetting(getActivity(), key, null);
	}
	
	@Override
	public final void onClear() { }
	@Override
	public final void onRefresh() { }
}
