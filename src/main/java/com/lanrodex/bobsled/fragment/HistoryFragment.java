/*
 * Lists the most recent conversation for each logged-in account and shows an ad banner above or
 * beside it. onActivityCreated starts a CursorLoader, and onLoadFinished hands each new cursor to
 * both the list adapter and the contact-info adapter behind the context menu, so both read the
 * same rows. Row clicks and context-menu choices both pass through onHandleItemAction to the
 * shared ContactActionFragment. The banner requests an ad when the view is built. While the
 * fragment is resumed, a Timer posts a request to the UI thread every 20 seconds, and the
 * lifecycle methods forward initialize, pause, resume and destroy to the ad SDK.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.contactaction.ContactActionHandler;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.contactaction.adapter.AbstractBobsledContactInfoAdapter;
import com.lanrodex.bobsled.contactaction.adapter.HistoryContactInfoAdapter;
import com.lanrodex.bobsled.databinders.LastConversationListAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <code>Fragment</code> that lists the last conversations of the logged in accounts and shows an ad banner.
 */
public class HistoryFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, ContactActionHandler,AdMarvelView.AdMarvelViewListener{
	
	

    private final static String TAG = HistoryFragment.class.getName();

    /**
     * onCreateLoader builds a loader only for this id and returns null for any other id.
     */
    private final static int CONTACTS_LOADER_ID = 0;

    /**
     * Backs the list view. Its cursor is the one onHandleItemAction reads, so list positions are
     * used directly as cursor rows.
     */
    private CursorAdapter mAdapter;

    /**
     * Looked up or created under this class's name, so a matching fragment already in the manager
     * is reused.
     */
    private ContactActionFragment mContactActionFragment;

    private ListView mListView;

    /**
     * Shared by both adapters. It is paused during flings and in onPause, resumed otherwise, and
     * stopped in onDestroy.
     */
    private ContactPhotoLoader mPhotoLoader;

    /**
     * Binds the list's context menu and reports chosen actions back through onHandleItemAction.
     */
    private ContactActionSource mItemActionSource;

    /**
     * Receives the same cursor as mAdapter in onLoadFinished.
     */
    private AbstractBobsledContactInfoAdapter mItemActionSourceAdapter;
    
    
    /**
     * The empty view starts in a loading state in onCreateView and switches to the empty message
     * in onLoadFinished when the cursor has no rows.
     */
    private View mEmptyLayout;
    private TextView mEmptyTextView;
    private ProgressBar mEmptyProgressBar;
    /**
     * Minimum milliseconds between loader reloads when the provider reports changes, so there is
     * at most one reload per second.
     */
    private final static int LOADER_THROTTLE_TIMEOUT = 1000;
    
    
    /**
     * Identifiers sent with every ad request, from both onCreateView and the timer.
     */
    private String _siteId="SITE_ID";
	private String _partnerId = "PARTNER_ID";
	/**
	 * Created anew in each onResume and cancelled in onPause and onDetach, because a cancelled
	 * Timer cannot schedule again.
	 */
	private Timer requestIntervalTimer;
	
	// Requests a new ad on the UI thread each time the refresh timer fires
	private Runnable TimerRunnable = new Runnable() {

        @Override
		public void run() {
			// Any exception from looking up the view or requesting the ad is logged instead of
			// thrown on the UI thread.
			try{
				// The targeting map is left empty, so requests carry no targeting parameters.
				Map<String,Object> targetParams= new HashMap<String,Object>();
				AdMarvelView adMarvelView=(AdMarvelView)getView().findViewById(R.id.ad);
				adMarvelView.requestNewAd(targetParams, _partnerId, _siteId, getActivity());
			}catch (Exception e){
				com.lanrodex.bobsled.util.Log.e("admarvel", Log.getStackTraceString(e));
			}
		}
    };
    
    public HistoryFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the periodic ad requests before the ad view is paused.
        requestIntervalTimer.cancel();

        try {
        	AdMarvelView adMarvelView=(AdMarvelView)getView().findViewById(R.id.ad);
			AdMarvelView.pause(getActivity(), null, adMarvelView);
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());
        
        // getDimension returns pixels as a float, and the cast truncates, so 48.75 becomes 48.
        int contactPhotoWidth = (int) getResources().getDimension(R.dimen.avatar_width);
        int contactPhotoHeight = (int) getResources().getDimension(R.dimen.avatar_height);
        mPhotoLoader = new ContactPhotoLoader(this.getActivity(), R.drawable.prof_avatar, contactPhotoWidth, contactPhotoHeight);
        mItemActionSourceAdapter = new HistoryContactInfoAdapter(getActivity(),mPhotoLoader);
        
        mItemActionSource = new ContactActionSource(getActivity(),mItemActionSourceAdapter);
        // Routes context-menu actions back to onHandleItemAction.
        mItemActionSource.setActionHandler(this);
        mAdapter = new LastConversationListAdapter(getActivity(),mPhotoLoader,mItemActionSource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.last_conversation_list, container, false);

        // Registered below as the list's empty view, so it is shown whenever the adapter has no
        // rows.
        mEmptyLayout = view.findViewById(R.id.empty);        
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.empty_progress);

        // The custom title font is applied only when the manager provides one; otherwise the
        // layout's font stays.
        Typeface titleFont = DataMngr.getMngr().getTitleTextType();
        if (null != titleFont){
            mEmptyTextView.setTypeface(titleFont);
        }
    
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setEmptyView(mEmptyLayout);
        mListView.setFastScrollEnabled(true);

        mItemActionSource.bindContextMenu(mListView);
        
        // Loading state, shown until the first load finishes.
        mEmptyTextView.setText(R.string.last_conversation_list_loading);
        mEmptyProgressBar.setVisibility(View.VISIBLE);
        
        // ad part
		AdMarvelView adMarvelView=(AdMarvelView)view.findViewById(R.id.ad);
		adMarvelView.setEnableClickRedirect(true);
		adMarvelView.setDisableAnimation(true);
		adMarvelView.setListener(this);
		adMarvelView.setEnableAutoScaling(true);
		try	{
			Map<String,Object> targetParams= new HashMap<String,Object>();
			adMarvelView.requestNewAd(targetParams, _partnerId, _siteId, getActivity());
		}
	    catch (Exception e){
			com.lanrodex.bobsled.util.Log.e(TAG, Log.getStackTraceString(e));
	    }		

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the menu_clear item be added through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        
        LoaderManager loaderManager = getLoaderManager();
        // Reuses an existing loader with this id if there is one, otherwise calls onCreateLoader;
        // results arrive in onLoadFinished.
        loaderManager.initLoader(CONTACTS_LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// An empty map, so no mediation network publisher ids are registered.
    	Map<AdMarvelUtils.SDKAdNetwork, String> mediationNetworkPublisherIds=new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
    	try {
    		AdMarvelView.initialize(getActivity(), mediationNetworkPublisherIds);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	Map<AdMarvelUtils.SDKAdNetwork, String> mediationNetworkPublisherIds=new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
    	try {
    		AdMarvelView.uninitialize(getActivity(), mediationNetworkPublisherIds);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the banner. The null check skips this when the layout has no ad view.
		AdMarvelView adMarvelView=(AdMarvelView)getView().findViewById(R.id.ad);
		if(null!=adMarvelView)	adMarvelView.destroy();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPhotoLoader.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPhotoLoader.pause();
        // Cancels the timer; onResume schedules a fresh one.
        requestIntervalTimer.cancel();

        try {
 			AdMarvelView adMarvelView=(AdMarvelView)getView().findViewById(R.id.ad);
       		AdMarvelView.pause(getActivity(), null, adMarvelView);
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
    }

    @Override
    public void onResume() {
        super.onResume();
        mPhotoLoader.resume();
        
        // The timer starts with zero delay, so an ad is requested right on resume and then every
        // 20 seconds.
        scheduleTimeThread();
        
        try {
 			AdMarvelView adMarvelView=(AdMarvelView)getView().findViewById(R.id.ad);
			AdMarvelView.resume(getActivity(), null, adMarvelView);
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_clear, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The clear group is visible only when the list has rows. onLoadFinished invalidates the
        // menu, so this is recomputed after every load.
        menu.setGroupVisible(R.id.group4, mAdapter.getCount()!=0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_clear:
            clearList();
            break;
        default:
            break;
        }
        // The result from super is returned even after clearList has handled the item.
        return super.onOptionsItemSelected(item);
    }
    
    
    private void clearChatNotification(){
        NotificationManager notificationMngr = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
        // The id must match the one the notification was posted with, or nothing is cancelled.
        notificationMngr.cancel(102);    	
    }
    
    @Override
    public void onHandleItemAction(int actionId, int itemPosition) {
        // The position is used directly as a cursor row, which relies on mAdapter holding the
        // loader's cursor. An out-of-range position is logged and ignored.
        Cursor cursor = mAdapter.getCursor();
        if ( !cursor.moveToPosition(itemPosition)){
            com.lanrodex.bobsled.util.Log.e(TAG,"Invalid cursor position: " + itemPosition + ". Cann't handle action.");
            return;
        }
        // A null result, when no row data can be built, means no action runs.
        FriendsData data = FriendsData.fromConversationCursor(getActivity(), cursor);
        if (null != data){
            mContactActionFragment.doAction(actionId, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clearChatNotification();
        // A click runs the same path as a context-menu action, with action id 5.
        onHandleItemAction(5, position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading stops while the list flings and resumes when scrolling is idle or driven
        // by touch.
        if(scrollState == SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch (id){
            case CONTACTS_LOADER_ID:
                // Queries the last conversations of logged-in accounts, ordered descending by the
                // currenttime column, with the default projection and no filter.
                loader = new CursorLoader(getActivity(), DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS, null , null, null, "currenttime DESC");
                loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the list adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Both adapters get the same cursor, so context-menu positions match the list rows.
        mItemActionSourceAdapter.swapCursor(cursor);
        getSherlockActivity().invalidateOptionsMenu();

        // moveToFirst returns false only for an empty cursor. The empty view then shows the empty
        // message instead of the spinner.
        if(!cursor.moveToFirst()) {
            mEmptyTextView.setText(R.string.last_conversation_list_empty);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }
    
    private void clearList(){
        ContentResolver resolver = getActivity().getContentResolver();
        AccountManager accManager = BobsledApp.getAccountManager();
        // Builds a where clause that limits account_id to the active accounts. The delete goes
        // through the provider, so the loader sees the change and reloads, throttled as above.
        String accountWhere = AccountManager.compileAcountsSqlWhereStatement(accManager, accManager.getActiveAccounts(), "account_id");
        resolver.delete(DBConstants.URI_CONVERSATION, accountWhere , null);
    }
    
    private void scheduleTimeThread(){
    	// 1000 × 20 = 20000 ms between ad requests.
    	int requestInterval = 1000*20;
		requestIntervalTimer = new Timer();
		requestIntervalTimer.schedule(  
			new TimerTask() {  
				@Override  
				public void run() {  
					// TimerTask runs on the timer's own thread, so the ad request is posted to the
					// UI thread that owns the view.
					getActivity().runOnUiThread(TimerRunnable);
				}
			}, 0, requestInterval);  
	   }    	    
    
	@Override
	public void onReceiveAd(final AdMarvelView adMarvelView)
	{
		com.lanrodex.bobsled.util.Log.e(TAG, "onReceiveAd");
		// Gives the banner focus once an ad has arrived.
		adMarvelView.focus();

	}

	@Override
	public void onFailedToReceiveAd(final AdMarvelView adMarvelView, final int reqIdentifier, final AdMarvelUtils.ErrorReason reason){
		// A failure is only logged; the next timer tick requests another ad.
		com.lanrodex.bobsled.util.Log.e(TAG, "onFailedToReceiveAd");
	}

	@Override
	public void onClickAd(final AdMarvelView adMarvelView, final String destinationUrl)
	{
		com.lanrodex.bobsled.util.Log.e(TAG, "onClickAd: " + destinationUrl);

	}
	
	
	@Override
	public void onRequestAd(final AdMarvelView adMarvelView)
	{
		com.lanrodex.bobsled.util.Log.e(TAG, "onRequestAd");

	}

	@Override
	public void onExpand()
	{
		// Expand and close events are only logged.
		com.lanrodex.bobsled.util.Log.e(TAG, "onExpand");

	}

	@Override
	public void onClose()
	{
		com.lanrodex.bobsled.util.Log.e(TAG, "onClose");

	}	    
}
