/*
 * Lists the Facebook contacts of logged-in accounts in a sectioned list, shows a login prompt when
 * the primary Facebook account is missing or logged out, and hosts a rotating ad banner. On each
 * resume the loader restarts with a show-offline flag taken from the account. onLoadFinished hands
 * the resulting cursor to both the list adapter and the action-source adapter. Item clicks and
 * context-menu actions both reach onHandleItemAction, which reads the row into FriendsData and
 * passes it to the shared ContactActionFragment. The ad SDK is initialized in onStart and
 * uninitialized in onStop; ads are requested first in onCreateView, then by a timer that onResume
 * starts and that onPause and onDetach cancel.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.contactaction.ContactActionHandler;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.contactaction.adapter.FacebookContactInfoAdapter;
import com.lanrodex.bobsled.databinders.FacebookContactsAdapter;
import com.lanrodex.bobsled.databinders.SectionedCursorAdapter;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// Facebook contacts list with a periodically refreshed ad banner
public class FacebookContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, ContactActionHandler, AdMarvelView.AdMarvelViewListener {

    static private final String TAG = FacebookContactsFragment.class.getSimpleName();
    /**
     * Key of the boolean extra in the loader bundle; onCreateLoader treats a missing bundle as
     * true.
     */
    static final private String LOADER_EXTRA_SHOW_OFFLINE = "offline";
    static final private int CONTACTS_LOADER_ID = 0;
    static final private int LOADER_THROTTLE_TIMEOUT = 2000;
    private View mNoFacebookLayout;
    private Button mFacebookButton;
    private View mEmptyLayout;
    private TextView mEmptyTextView;
    private ProgressBar mEmptyProgressBar;
    private ListView mListView;

    /**
     * Wraps the child adapter and adds section headers grouped on the "name" column. Its list
     * positions include header rows, so covertPosition maps them to cursor rows before the cursor
     * is read.
     */
    private SectionedCursorAdapter mAdapter;
    /**
     * Receives the same cursor as mAdapter and backs mItemActionSource, which builds the list's
     * context menu.
     */
    private FacebookContactInfoAdapter mItemActionSourceAdapter;
    private ContactActionSource mItemActionSource;
    private ContactActionFragment mContactActionFragment;
    /**
     * Stays null when the host activity does not implement the interface, and onClick checks for
     * that.
     */
    private OnLoginViaFacebookListener mLoginViaFacebookListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnLoginViaFacebookListener) {
            mLoginViaFacebookListener = (OnLoginViaFacebookListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLoginViaFacebookListener = null;
        // Timer.cancel has no effect when repeated, so cancelling again after onPause is harmless.
        requestIntervalTimer.cancel();

        // Any exception while pausing the ad is printed and swallowed so that detaching still
        // completes.
        try {
            AdMarvelView adMarvelView= (AdMarvelView)getView().findViewById(R.id.ad);
            AdMarvelView.pause(getActivity(),null,adMarvelView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnLoginViaFacebookListener {
        void onLoginViaFacebook();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());

        // Created with no cursor; the cursor arrives in onLoadFinished.
        mItemActionSourceAdapter = new FacebookContactInfoAdapter(getActivity(), null);
        mItemActionSource = new ContactActionSource(getActivity(), mItemActionSourceAdapter);
        // Context-menu choices from the action source come back to this fragment through
        // onHandleItemAction.
        mItemActionSource.setActionHandler(this);

        CursorAdapter childAdapter = new FacebookContactsAdapter(getActivity(), mItemActionSource);
        mAdapter = new SectionedCursorAdapter(getActivity(), childAdapter, "name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.contacts_facebook_fragment, container, false);

        mNoFacebookLayout = result.findViewById(R.id.nofacebook);
        mFacebookButton = (Button)result.findViewById(R.id.facebook_login);
        mEmptyLayout = result.findViewById(R.id.empty);
        mEmptyTextView = (TextView)result.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar)result.findViewById(R.id.empty_progress);

        mListView = (ListView)result.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        // The empty view appears whenever the adapter has no rows. Lines below put it in a loading
        // state with a visible spinner.
        mListView.setEmptyView(mEmptyLayout);
        mListView.setFastScrollEnabled(true);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(this);
        mFacebookButton.setOnClickListener(this);

        // The context menu uses mAdapter so that menu positions match the list's sectioned
        // positions.
        mItemActionSource.bindContextMenu(mListView, mAdapter);

        mEmptyTextView.setText(R.string.facebook_contacts_loading);
        mEmptyProgressBar.setVisibility(View.VISIBLE);

        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        // The account counts as connected only when a primary Facebook account exists and is
        // logged in. onResume repeats this check, so a login made elsewhere hides the prompt on
        // return.
        boolean isFacebookConnected =  account != null && account.isLoggedIn();
        if (isFacebookConnected) {
            // hide no Facebook available view
            mNoFacebookLayout.setVisibility(View.GONE);
        } else {
            // show no Facebook available view
            mNoFacebookLayout.setVisibility(View.VISIBLE);
        }

        // The first ad is requested here with an empty targeting map. A failure is logged and does
        // not stop view creation.
        AdMarvelView adView = (AdMarvelView)result.findViewById(R.id.ad);
        adView.setEnableClickRedirect(true);
        adView.setDisableAnimation(true);
        adView.setListener(this);
        adView.setEnableAutoScaling(true);
        try {
            Map<String, Object> targetParams = new HashMap<String, Object>();
            adView.requestNewAd(targetParams,_partnerId,_siteId,getActivity());
        }
        catch (Exception e) {
            com.lanrodex.bobsled.util.Log.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * These site and partner IDs are passed with every ad request, both here and in TimerRunnable.
     */
    private String _siteId = "YOUR_ADMARVEL_SITE_ID";
    private String _partnerId = "YOUR_ADMARVEL_PARTNER_ID";
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            // The SDK is initialized with an empty publisher map each time the fragment starts,
            // and onStop undoes it with the matching uninitialize call.
            AdMarvelView.initialize(getActivity(),publisherIds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            AdMarvelView.uninitialize(getActivity(),publisherIds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdMarvelView adMarvelView = (AdMarvelView)getView().findViewById(R.id.ad);
        // The ad view is destroyed only if it is found in the layout.
        if (adMarvelView != null)
            adMarvelView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops ad requests while the fragment is paused. A cancelled Timer cannot
        // be scheduled again, so onResume creates a new one.
        requestIntervalTimer.cancel();

        try {
            AdMarvelView adMarvelView= (AdMarvelView)getView().findViewById(R.id.ad);
            AdMarvelView.pause(getActivity(),null,adMarvelView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader, not initLoader, is used so the show-offline setting is read again on
        // every resume.
        restartLoader();
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        boolean isFacebookConnected =  account != null && account.isLoggedIn();
        if (isFacebookConnected) {
            // hide no Facebook available view
            mNoFacebookLayout.setVisibility(View.GONE);
        } else {
            // show no Facebook available view
            mNoFacebookLayout.setVisibility(View.VISIBLE);
        }
        scheduleTimeThread();
        try {
            AdMarvelView adMarvelView= (AdMarvelView)getView().findViewById(R.id.ad);
            AdMarvelView.resume(getActivity(),null,adMarvelView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartLoader() {
        AccountManager accManager = BobsledApp.getAccountManager();
        FacebookAccount facebookAccount = accManager.getPrimaryFacebookAccount();
        // With no Facebook account the flag stays true and all Facebook contacts load. If
        // areOnlineFriendsVisible returns false, the bundle carries false and onCreateLoader adds
        // the online filter.
        boolean showOffline = true;
        if (facebookAccount != null) {
            showOffline = facebookAccount.areOnlineFriendsVisible();
        }

        Bundle loaderBundle = new Bundle();
        loaderBundle.putBoolean(LOADER_EXTRA_SHOW_OFFLINE, showOffline);

        LoaderManager lm = getLoaderManager();
        lm.restartLoader(CONTACTS_LOADER_ID, loaderBundle, this);
    }

    @Override
    public void onClick(View v) {
        // Only the login button reacts, and only when a listener is attached.
        if (v == mFacebookButton && mLoginViaFacebookListener != null) {
            mLoginViaFacebookListener.onLoginViaFacebook();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Converts a list position, which counts header rows, to a cursor row, then handles it
        // with action code 2.
        onHandleItemAction(2,
                mAdapter.covertPosition(position));
    }

    @Override
    public void onHandleItemAction(int action, int position) {
        Cursor cursor = mAdapter.getCursor();
        if (!cursor.moveToPosition(position)) {
            com.lanrodex.bobsled.util.Log.e(TAG, "Invalid cursor position: " + position + ". Cann't handle action.");
            return;
        }
        FriendsData details = FriendsData.fromContactsCursor(getActivity(), cursor);
        mContactActionFragment.doAction(action, details);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;
        // Any other id returns null.
        if (id == CONTACTS_LOADER_ID) {
            boolean showOffline = true;
            if (args != null) {
                showOffline = args.getBoolean(LOADER_EXTRA_SHOW_OFFLINE);
            }

            CursorLoader loader = new CursorLoader(getActivity());
            loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);

            loader.setUri(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS);
            // When true, only type is filtered. When false, rows must also have online equal to
            // "online"; for example, offline=false binds {CONTACT_TYPE_FACEBOOK, "online"}.
            if (showOffline) {
                loader.setSelection("type = ?");
                String[] selectionArgs = {Integer.toString(BobsledConst.CONTACT_TYPE_FACEBOOK)};
                loader.setSelectionArgs(selectionArgs);
            } else {
                loader.setSelection("type = ? AND online = ?");
                String[] selectionArgs = { Integer.toString(BobsledConst.CONTACT_TYPE_FACEBOOK),
                        "online"};
                loader.setSelectionArgs(selectionArgs);
            }
            // Sorting by name matches the column the sectioned adapter groups on, so each section
            // forms one contiguous run.
            loader.setSortOrder("name ASC");
            result = loader;
        }
        return result;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the list from reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Both adapters share the cursor, so positions from the context menu and from item clicks
        // refer to the same rows.
        mAdapter.swapCursor(data);
        mItemActionSourceAdapter.swapCursor(data);
        // When the result is empty, the message changes and the spinner hides, so the empty view
        // stops showing progress.
        if (!data.moveToFirst()) {
            mEmptyTextView.setText(R.string.facebook_friends_loading);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Posted to the UI thread by the timer. It requests a new ad with an empty targeting map and
     * logs any exception under the "admarvel" tag.
     */
    private Runnable TimerRunnable =
            new Runnable() {
                public void run() {
                    try {
                        Map<String, Object> targetParams = new HashMap<String, Object>();
                        AdMarvelView view =  (AdMarvelView)FacebookContactsFragment.this.getView().findViewById(R.id.ad);
                        view.requestNewAd(targetParams,_partnerId,_siteId,getActivity());
                    }
                    catch (Exception e) {
                        com.lanrodex.bobsled.util.Log.e("admarvel",Log.getStackTraceString(e));
                    }                }

            };
    /**
     * Replaced with a new Timer on each resume by scheduleTimeThread, and cancelled in onPause and
     * onDetach.
     */
    private Timer requestIntervalTimer;
    // Requests a new ad on the UI thread every 20 seconds
    private void scheduleTimeThread(){
        // With a delay of 0 the first request fires as soon as the timer is scheduled, then again
        // every 20000 ms.
        int requestInterval = 20000;
        requestIntervalTimer = new Timer();
        requestIntervalTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the request is handed to
                // the UI thread.
                FacebookContactsFragment.this.getActivity().runOnUiThread(TimerRunnable);


            }

        }, 0, requestInterval);
    }
    @Override
    public void onReceiveAd(AdMarvelView adMarvelView) {
        com.lanrodex.bobsled.util.Log.e(TAG, "onReceiveAd");
        adMarvelView.focus(); // Refocus ad on successful ad load.
    }
    @Override
    public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
        // A failure is only logged; the next timer tick requests another ad.
        com.lanrodex.bobsled.util.Log.e(TAG, "onFailedToReceiveAd");

    }
    @Override
    public void onClickAd(AdMarvelView view, String clickUrl) {
        com.lanrodex.bobsled.util.Log.e(TAG, "onClickAd: " + clickUrl);


    }
    @Override
    public void onRequestAd(AdMarvelView adMarvelView) {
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
