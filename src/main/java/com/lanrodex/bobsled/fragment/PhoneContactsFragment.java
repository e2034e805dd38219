/*
 * Lists the device contacts that have a phone number, sorted by name, in a sectioned fast-scroll
 * list with a banner ad. A CursorLoader feeds one cursor to both the sectioned list adapter and
 * the adapter behind the per-item context menu. A shared ContactPhotoLoader fetches avatars and is
 * paused during flings, large jumps and while the fragment is paused. Taps and context-menu
 * actions both end in onHandleItemAction, which turns the cursor row into FriendsData and passes
 * it to the ContactActionFragment. A Timer started in onResume and cancelled in onPause requests a
 * new ad every 20 seconds on the UI thread.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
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

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionHandler;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.contactaction.adapter.PhoneContactInfoAdapter;
import com.lanrodex.bobsled.databinders.PhoneContactsAdapter;
import com.lanrodex.bobsled.databinders.SectionedCursorAdapter;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ContactActionHandler, AdMarvelView.AdMarvelViewListener  {

  private static final String TAG = PhoneContactsFragment.class.getSimpleName();

  private static final int CONTACTS_LOADER_ID = 0;

  /**
   * How many rows the first visible item may move between two onScroll calls before photo loading
   * is paused as a fast scroll.
   */
  private static final int FAST_SCROLL_DELTA = 3;

  /**
   * Minimum milliseconds between loader reloads when the contacts data changes.
   */
  private static final int LOADER_THROTTLE_TIMEOUT = 2000;

  private SectionedCursorAdapter mAdapter;

  private ListView mListView;

  private View mEmptyLayout;

  private TextView mEmptyTextView;

  private ProgressBar mEmptyProgressBar;

  private ContactPhotoLoader mPhotoLoader;

  private ContactActionFragment mContactActionFragment;

  private PhoneContactInfoAdapter mItemActionSourceAdapter;

  private ContactActionSource mItemActionSource;

  private String _siteId = "YOUR_ADMARVEL_SITE_ID";
  private String _partnerId = "YOUR_ADMARVEL_PARTNER_ID";

  /**
   * Created anew in each onResume and cancelled in onPause and onDetach.
   */
  private Timer requestIntervalTimer;

  private int mListViewLastVisibleItem = 0;

  private int mListViewScrollState = SCROLL_STATE_IDLE;

  public PhoneContactsFragment() {
    
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    requestIntervalTimer.cancel();
    try {
			AdMarvelView adView = (AdMarvelView)getView().findViewById(R.id.ad);
			AdMarvelView.pause(getActivity(), null, adView);
		} catch (Exception e){
			e.printStackTrace();			
		}
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context context = getActivity();
    FragmentManager fm = getFragmentManager();

    // Action handler
    mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());

    int width = (int) getResources().getDimension(R.dimen.avatar_width);
    int height = (int) getResources().getDimension(R.dimen.avatar_height);

    // One photo loader serves both the list rows and the context-menu adapter, so pausing it stops
    // both; it uses the profile avatar as placeholder at the avatar dimensions.
    mPhotoLoader = new ContactPhotoLoader(context, R.drawable.prof_avatar, width, height);

    mItemActionSourceAdapter = new PhoneContactInfoAdapter(context, mPhotoLoader);
    mItemActionSource = new ContactActionSource(context, mItemActionSourceAdapter);
    // Registers this fragment as the ContactActionHandler for the action source.
    mItemActionSource.setActionHandler(this);

    // create adapter
    CursorAdapter adapter = new PhoneContactsAdapter(context, mPhotoLoader, mItemActionSource);
    // Wraps the row adapter with section headers on display name, so list positions count headers
    // and must be converted to cursor positions, as onItemClick does.
    mAdapter = new SectionedCursorAdapter(context, adapter, ContactsContract.Contacts.DISPLAY_NAME);

  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contacts_phone_fragment, container, false);

    // Attach list view and its associated views
    mEmptyLayout = view.findViewById(R.id.empty);
    mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
    mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.empty_progress);
    mListView = (ListView) view.findViewById(R.id.list);
    mListView.setAdapter(mAdapter);
    mListView.setOnScrollListener(this);
    // The empty view shows a loading message and spinner until the first load; onLoadFinished
    // replaces them with the empty message only when no rows arrive.
    mListView.setEmptyView(mEmptyLayout);
    mListView.setFastScrollEnabled(true);
    mListView.setSmoothScrollbarEnabled(true);
    mListView.setOnItemClickListener(this);
    mItemActionSource.bindContextMenu(mListView, mAdapter);

    // UI Changes for default state
    mEmptyTextView.setText(R.string.phone_contacts_loading); // Empty View text loading
    mEmptyProgressBar.setVisibility(View.VISIBLE); // Progress bar loading
     
    AdMarvelView adView = (AdMarvelView) view.findViewById(R.id.ad);
    adView.setEnableClickRedirect(true);
    adView.setDisableAnimation(true);
    adView.setListener(this);
    adView.setEnableAutoScaling(true); 
    // First ad request at view creation; a failure is logged and the view is still returned.
    try {
            Map<String, Object> customParams = new HashMap<String, Object>();
            adView.requestNewAd(customParams, _partnerId, _siteId, getActivity());
    } catch (Exception e) {
  	  com.lanrodex.bobsled.util.Log.e(TAG, Log.getStackTraceString(e));
        }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Initialize CursorLoader
    LoaderManager loaderManager = getLoaderManager();
    loaderManager.initLoader(CONTACTS_LOADER_ID, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
		// The ad SDK is initialized on each start and uninitialized on each stop with an empty
		// network map; exceptions are printed, not rethrown.
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
		AdMarvelView.initialize(getActivity(), publisherIds);
	}catch (Exception e){
		e.printStackTrace();
	}
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
	AdMarvelView.uninitialize(getActivity(), publisherIds);
		} catch (Exception e){
			e.printStackTrace();	
		}

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    AdMarvelView adView = (AdMarvelView) getView().findViewById(R.id.ad);
	if (adView != null) {
        adView.destroy();
	}
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Make sure photo loader thread dies.
    mPhotoLoader.stop();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pause photo loader on pause
    mPhotoLoader.pause();
    // Stops ad requests while paused; onResume makes a new Timer because a cancelled Timer cannot
    // be scheduled again.
    requestIntervalTimer.cancel();
    
    try {
		AdMarvelView adView = (AdMarvelView)getView().findViewById(R.id.ad);
		AdMarvelView.pause(getActivity(), null, adView);
	}catch (Exception e) {
		e.printStackTrace();
	}
  }

  @Override
  public void onResume() {
    super.onResume();

    // Resume photo loader on resume
    mPhotoLoader.resume();
    scheduleTimeThread();
    
	try {
		AdMarvelView adView = (AdMarvelView)getView().findViewById(R.id.ad);
	  	AdMarvelView.resume(getActivity(), null, adView);
	    } catch (Exception e) {
	  e.printStackTrace();
	    }
  }

  @Override
  public void onItemClick(AdapterView<?> list, View view, int position, long id) {
    // Converts the list position, which counts section headers, to a cursor position; a plain tap
    // sends action 2.
    onHandleItemAction(2, mAdapter.covertPosition(position));
  }

  @Override
  public void onHandleItemAction(int actionId, int itemPosition) {
    // Get cursor of adapter and move it to tapped position
    Cursor cursor = mAdapter.getCursor();
    boolean moved = cursor.moveToPosition(itemPosition);

    // A position the cursor cannot reach is logged and the action dropped.
    if (!moved) {
      com.lanrodex.bobsled.util.Log.e(TAG, "Invalid cursor position: " + itemPosition + ". Cann't handle action.");
      return;
    }
    FriendsData friendData = FriendsData.fromPhoneContactCursor(getActivity(), cursor, true);
    mContactActionFragment.doAction(actionId, friendData);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Pause loader on fast scroll
    if (mListViewScrollState != SCROLL_STATE_FLING) {
      // For example, a jump of the first visible item from 10 to 20 between callbacks (delta 10 >
      // 3) pauses photos, while 10 to 12 resumes them. The check is skipped during a fling so the
      // pause from onScrollStateChanged holds; the last position is recorded either way.
      if (Math.abs(mListViewLastVisibleItem - firstVisibleItem) > FAST_SCROLL_DELTA) {
        mPhotoLoader.pause();
      } else {
        mPhotoLoader.resume();
      }
    }
    mListViewLastVisibleItem = firstVisibleItem;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Stored so onScroll does not resume the loader mid-fling; leaving the fling state resumes
    // loading.
    mListViewScrollState = scrollState;

    // Pause loader on fling
    if (scrollState == SCROLL_STATE_FLING) {
      mPhotoLoader.pause();
    } else {
      mPhotoLoader.resume();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    Loader<Cursor> loader = null;

    // Any other id yields null.
    if (id == CONTACTS_LOADER_ID) {
      CursorLoader cursorLoader = new CursorLoader(getActivity());
      cursorLoader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
      cursorLoader.setUri(ContactsContract.Contacts.CONTENT_URI);
      // Only contacts with at least one phone number, sorted by display name to match the column
      // used for sectioning.
      cursorLoader.setSelection(ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1");
      cursorLoader.setSortOrder(ContactsContract.Contacts.DISPLAY_NAME + " ASC");
      loader = cursorLoader;
    }
    return loader;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Both adapters get the same cursor, so converted list positions address the same rows for
    // menu actions.
    mAdapter.swapCursor(cursor);
    mItemActionSourceAdapter.swapCursor(cursor);

    // UI changes when cursor is empty
    if (!cursor.moveToFirst()) {
      mEmptyTextView.setText(R.string.phone_contacts_empty);
      mEmptyProgressBar.setVisibility(View.GONE);
    }
  }

	private void scheduleTimeThread()
	{
		// Zero initial delay, so the first request fires as soon as the fragment resumes; the
		// timer thread posts the work to the UI thread because the ad view must be touched there.
		int requestInterval = 20000; // milliseconds
		
		requestIntervalTimer = new Timer();
		requestIntervalTimer.schedule(new TimerTask() {
			public void run() {
				getActivity().runOnUiThread(TimerRunnable);
			} 
		}, 0, requestInterval);		
	}
	
	/**
	 * Requests a fresh ad on the current view; any exception is logged under the "admarvel" tag
	 * instead of propagating.
	 */
	private Runnable TimerRunnable = new Runnable() 
	{
		public void run()
		{
		  try {
			  Map<String, Object> customParams = new HashMap<String, Object>();
			  
			  AdMarvelView adView = (AdMarvelView) getView().findViewById(R.id.ad);
			  adView.requestNewAd(customParams, _partnerId, _siteId, getActivity());
		    } catch (Exception e) {
		      com.lanrodex.bobsled.util.Log.e("admarvel", Log.getStackTraceString(e));
		    }
		} 
	};
	
	
	  @Override
	  public void onReceiveAd(AdMarvelView adView) {
		com.lanrodex.bobsled.util.Log.e(TAG, "onReceiveAd");
		// Only a received ad triggers an action, focusing the view; the other callbacks just log.
		adView.focus();
	  }

	  @Override
	  public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
		com.lanrodex.bobsled.util.Log.e(TAG, "onFailedToReceiveAd");

	  }

	  @Override
	  public void onClickAd(AdMarvelView adView, String clickUrl) {
		com.lanrodex.bobsled.util.Log.e(TAG, "onClickAd: " + clickUrl);

	  }

	  @Override
	  public void onRequestAd(AdMarvelView adView) {  
		com.lanrodex.bobsled.util.Log.e(TAG, "onRequestAd");
	  }

	  @Override
	  public void onExpand() {
		com.lanrodex.bobsled.util.Log.e(TAG, "onExpand");

	  }

	  @Override
	  public void onClose() {
		com.lanrodex.bobsled.util.Log.e(TAG, "onClose");

	  }
}
