/*
 * Shows one conversation with a friend as a list of stored messages and lets the user send a text
 * over XMPP. onCreate reads the friend record from the arguments and builds the photo loader and
 * the adapter. onCreateView wires up the list, the optional load-more header and the send
 * controls. onActivityCreated starts a CursorLoader whose callbacks swap results into the adapter.
 * By default only the last six days are queried; tapping the header sets mShowAllMessages and
 * restarts the loader without the date filter, and mPreserveLastVisibleMessage keeps the scroll
 * position for that one load.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.chat.XMPPManager;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.databinders.FriendConversationListAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Utils;

import java.util.Calendar;

public class ChatFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, FriendConversationListAdapter.OnMessageItemClickedListener {
    private static final String ARG_FRIEND_INFO = "friend_info";
    private static final int CONVERSATION_LOADER_ID = 0;
    
    /**
     * Passed to setUpdateThrottle, which takes milliseconds, so content changes are redelivered at
     * most about every 300 ms.
     */
    private static final int LOADER_THROTTLE_TIMEOUT = 300; 
    
    private String mChatID;
    private ListView mListView;
    private FriendConversationListAdapter mAdapter;
    private EditText mMessageView;
    private ContactPhotoLoader mPhotoLoader;
    private Typeface mTitleTypeface, mSubtitleTypeface;
    private FriendsData mFriendData;
    private OnMessageClickedListener mOnMessageClickedListener;
    private View mEmptyLayout;
    private TextView mEmptyTextView;
    private ProgressBar mEmptyProgressBar;
    private ContactActionFragment mContactActionFragment;
    
    /**
     * mShowAllMessages decides whether onCreateLoader adds the date filter.
     * mPreserveLastVisibleMessage is true only for the load that follows a header tap, and
     * onLoadFinished clears it after that load.
     */
    private boolean mShowAllMessages, mPreserveLastVisibleMessage;

    /**
     * The friend record travels as a Serializable argument. onCreateView reads mFriendData without
     * a null check, so the fragment needs these arguments.
     */
    public static ChatFragment newInstance(FriendsData friendData) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRIEND_INFO, friendData);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFriendData = (FriendsData) getArguments().getSerializable(ARG_FRIEND_INFO);
            // SendMessage uses this chat id as the XMPP target.
            mChatID = Utils.getChatId(mFriendData._id);
        }
        
        int width = (int) getResources().getDimension(R.dimen.avatar_width);
        int height = (int) getResources().getDimension(R.dimen.avatar_height);
        
        mPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.prof_avatar, width, height);
        mAdapter = new FriendConversationListAdapter(getActivity(), mPhotoLoader, mFriendData, this);
        mTitleTypeface = DataMngr.getMngr().getTitleTextType();
        mSubtitleTypeface = DataMngr.getMngr().getSubTextType();
        
        FragmentManager fm = getFragmentManager();
        // Looked up or created under this class's name; the send button asks it whether the
        // network is on.
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        mEmptyLayout = view.findViewById(R.id.empty);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.empty_progress);
        mEmptyTextView.setTypeface(mTitleTypeface);
        
        mListView = (ListView) view.findViewById(R.id.list);
        // Runs before setAdapter so that a header can still be added, and it sets mShowAllMessages
        // before the loader is first created in onActivityCreated.
        setLoadMoreText();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setEmptyView(mEmptyLayout);
        mListView.setFastScrollEnabled(true);

        // The empty view shows a loading text and a spinner until the first load finishes.
        mEmptyTextView.setText(R.string.friend_conversation_list_loading);
        mEmptyProgressBar.setVisibility(View.VISIBLE);
        
        // The compose area stays visible only for type 1.
        if (mFriendData.type != 1) {
            view.findViewById(R.id.compose_new_message).setVisibility(View.GONE);
        }

        // Type 2 ids are normalised to the "dialout-pstn-00" prefix. For example,
        // "dialout-pstn-5551234" gives numb "15551234" and new id "dialout-pstn-0015551234", and
        // the matching contact and conversation rows for this account are rewritten to that uid.
        // An id that already has the 00 prefix just keeps its digits.
        if (mFriendData.type == 2) {
            String numb = null;
            if (mFriendData._id.startsWith("dialout-pstn-00")) {
                numb = mFriendData._id.substring("dialout-pstn-00".length());
            } else if (mFriendData._id.startsWith("dialout-pstn-")) {
                numb = mFriendData._id.substring("dialout-pstn-".length());
                String id = "dialout-pstn-" + numb;
                numb = "1" + numb;
                String Id = "dialout-pstn-00" + numb;
                ContentValues values = new ContentValues();
                values.put("uid", Id);
                ContentResolver resolver = getActivity().getContentResolver();
                resolver.update(DBConstants.URI_CONTACTS, values, "account_id = ? AND uid = ?", new String[] {mFriendData.accountId, id});
                resolver.update(DBConstants.URI_CONVERSATION, values, "account_id = ? AND uid = ?", new String[] {mFriendData.accountId, id});
            }
            // This must happen before the title is set and before the loader queries by _id, so
            // both use the normalised number.
            mFriendData.name = numb;
            mFriendData._id = "dialout-pstn-00" + numb;
        }
        
        mMessageView = (EditText) view.findViewById(R.id.enter_message);
        mMessageView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Jumps to the end of the list so the latest messages stay visible while typing.
                mListView.setSelection(mAdapter.getCount());
            }
        });
        
        Button sendButton = (Button) view.findViewById(R.id.send_message_button);
        sendButton.setTypeface(mSubtitleTypeface);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	// Without a connection the tap does nothing. Analytics are reported even when
            	// SendMessage skips a blank message.
            	if (mContactActionFragment.isNetworkConnectionOn()) 
                {
            		SendMessage();
                    BobsledApp.getAnalyticsReporter().reportTxtMsgSent(AnalyticsReportHelper.getAnalyticsUID()); 
                }
            }
        });

        TextView title = (TextView) view.findViewById(R.id.chat_title);
        title.setTypeface(mTitleTypeface);
        title.setText(mFriendData.name);

        // Clears the new flag on this friend's messages as soon as the chat is shown.
        updateActiveChat(mFriendData);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change.
        lm.initLoader(CONVERSATION_LOADER_ID, null, this);
    }
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnMessageClickedListener, or this cast throws
        // ClassCastException.
        mOnMessageClickedListener = (OnMessageClickedListener)activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPhotoLoader.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPhotoLoader.resume();
    }

    @Override
    public void onDestroy() {
        mPhotoLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing to do
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading pauses during a fling and resumes on idle or touch scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The date is appended as a literal millisecond value, while the friend id is bound as a
        // selection argument.
        String conditions = "uid = ? ";
        
        //if we are not allowed to show all message, create the date filtering part
        if(!mShowAllMessages)
        {
        	long dateCondition = getOlderDate();
        	conditions +=  "AND currenttime >= " + dateCondition;  
        }
        
        // Sorted oldest first, so the newest message is at the bottom.
        CursorLoader loader = new CursorLoader(getActivity(), DBConstants.URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS, null, conditions,
                new String[] { mFriendData._id }, "currenttime ASC");
        if(loader != null)
        {
        	
        	loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Taken before the swap so that a growth in rows can be detected.
        final int prevCount = mAdapter.getCount();
        
        mAdapter.swapCursor(cursor);

        // A null cursor or a false moveToFirst means no rows, so the loading text becomes the
        // empty text and the spinner hides.
        if (cursor == null  
                || !cursor.moveToFirst()) 
        {
            mEmptyTextView.setText(R.string.friend_conversation_list_empty);
            mEmptyProgressBar.setVisibility(View.GONE);
        }

        if (!mPreserveLastVisibleMessage) {
            // Scrolls to the bottom only when rows were added, such as a new message arriving. It
            // is skipped after a load-more, where the count also grows.
            if (prevCount < mAdapter.getCount()) {
                mListView.setSelection(mAdapter.getCount() );
            }
        }

        mPreserveLastVisibleMessage = false;

        // Messages that arrive while the chat is open are marked as not new again on every load.
        updateActiveChat(mFriendData);
    }

    //calculate the date from where we want to show older messages
    private long getOlderDate()
    {
    	//go back 6 days, to one second past midnight
    	Calendar cal1 = Calendar.getInstance();    	
    	// If it is now 15:30, the result is 00:00:01 six calendar days earlier. MILLISECOND is not
    	// reset, so the current time's milliseconds carry over.
    	cal1.add(Calendar.DAY_OF_YEAR,-6);    	
    	cal1.set(Calendar.HOUR_OF_DAY, 0); 
    	cal1.set(Calendar.MINUTE, 0);
    	cal1.set(Calendar.SECOND, 1);
    	
    	long s = cal1.getTimeInMillis();
    	return s;
    }

    /**
     * Sets is_new to false on rows of type 3 with is_new = 1 for this account and friend.
     */
    private void updateActiveChat(FriendsData friendData) {
        ContentValues values = new ContentValues();
        values.put("is_new", false);

        ContentResolver resolver = getActivity().getContentResolver();
        resolver.update(DBConstants.URI_CONVERSATION, values, "account_id = ? AND uid = ? AND "
                + "type = ? AND is_new = 1 ", 
                new String[] {friendData.accountId, friendData._id, String.valueOf(3)});

    }

    private void SendMessage() {
        String mess = mMessageView.getText().toString();
        // Whitespace-only input is not sent, but the field is cleared either way.
        if (mess != null && !mess.trim().equals("")) {  		
            XMPPManager.getInstance().sendChatMessage(mChatID, mess);
        }
        mMessageView.setText("");
    }

    private void setLoadMoreText()
    {
    	// The header is added only when messages older than the six-day cutoff exist; otherwise
    	// everything is already within the filter.
    	mShowAllMessages = !isEarlierDataAvailable();
    	
    	if(!mShowAllMessages)
    	{
	        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
	        
	        final TextView tv = (TextView) layoutInflater.inflate(R.layout.loadmore, null);
	        mListView.addHeaderView(tv);
	        tv.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(View v) 
	        	{
	        		// Removes the header, lifts the date filter and keeps the position for the
	        		// next load before restarting.
	        		mListView.removeHeaderView(tv);
	        		mShowAllMessages = true;
	        		mPreserveLastVisibleMessage = true;
	        		reloadMessages();
	        	}
	        });
    	}
    }
    
    //return true if there is any message older than the date from getOlderDate()
    private boolean isEarlierDataAvailable()
    {
    	// Runs a synchronous query just to count rows before the cutoff; only the count is used.
    	long olderDate = getOlderDate();    	
    	ContentResolver resolver = getActivity().getContentResolver();
    	Cursor cur = resolver.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONVERSATIONS, 
    			null,
    			"uid = ? AND currenttime < " + olderDate , 
    			new String[] { mFriendData._id},
    			"currenttime ASC");

    	int count = cur.getCount();
    	cur.close();
    	
    	return (count != 0);
    }
    
    private void reloadMessages()
    {
    	LoaderManager lm = getLoaderManager();
    	// restartLoader drops the old loader, so onCreateLoader builds a new query that reflects
    	// the current mShowAllMessages.
    	lm.restartLoader(CONVERSATION_LOADER_ID, null, this);
    }
    
    public interface OnMessageClickedListener {
        public void onMessageClicked(FriendsData friendsData, String text);
    }

    @Override
    public void onMessageItemClicked(FriendsData friendsData, String text) {
        // Forwards message clicks from the adapter to the host activity registered in onAttach.
        mOnMessageClickedListener.onMessageClicked(friendsData, text);
    }

}
