/*
 * Shows the user's favorite contacts in a list and a banner ad that refreshes on a timer. A
 * CursorLoader queries the logged-in accounts' contacts for rows with isFavorite = 1, sorted by
 * name. Each loaded cursor goes to both the list adapter and the contact-info adapter behind the
 * action source, so clicks and context-menu actions turn a row position into a FriendsData for the
 * shared ContactActionFragment. An edit mode, switched from the options menu, lets the user select
 * rows and clear their favorite flag through the content resolver, after which the loader
 * restarts. The photo loader and the ad timer follow pause and resume, and the photo loader also
 * pauses while the list is flung.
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
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.contactaction.ContactActionHandler;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.contactaction.adapter.AbstractBobsledContactInfoAdapter;
import com.lanrodex.bobsled.contactaction.adapter.FacebookContactInfoAdapter;
import com.lanrodex.bobsled.databinders.FavoriteContactAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own loader callback, scroll and click listener, contact action handler and ad
 * listener, so all of these events arrive on this one instance.
 */
public class FavoritesFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, ContactActionHandler, AdMarvelView.AdMarvelViewListener {

    /**
     * Built anew by scheduleTimeThread on each onResume and cancelled in onPause and onDetach; a
     * cancelled java.util.Timer cannot take new tasks, so it cannot be reused across resumes.
     */
    private Timer requestIntervalTimer;
    private static final String TAG = FavoritesFragment.class.getSimpleName();
    /**
     * Milliseconds for setUpdateThrottle, so content changes reload the favorites cursor at most
     * once every 2 seconds.
     */
    private static final int LOADER_THROTTLE_TIMEOUT = 2000;

    /**
     * The only id onCreateLoader handles; unfavoriteSelectedUsers restarts the loader with it.
     */
    private static final int CONTACTS_LOADER_ID = 0;

    private FavoriteContactAdapter mAdapter;
    private ContactPhotoLoader mPhotoLoader;
    private ContactActionFragment mContactActionFragment;

    /**
     * Gets the same cursor as mAdapter in onLoadFinished, so action positions line up with list
     * rows.
     */
    private AbstractBobsledContactInfoAdapter mItemActionSourceAdapter;
    private ContactActionSource mItemActionSource;

    private TextView mEmptyTextView;
    private View mEmptyLayout;
    private ListView mListView;
    private ProgressBar mEmptyProgressBar;

    /**
     * Passed unchanged to both the first ad request in onCreateView and each timed request.
     */
    private String _siteId;
    private String _partnerId;

    public FavoritesFragment(){
        _siteId = "YOUR_ADMARVEL_SITE_ID";
        _partnerId = "YOUR_ADMARVEL_PARTNER_ID";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops further timed ad requests once there is no activity, since the timer task posts
        // through getActivity().
        requestIntervalTimer.cancel();
        try{
            AdMarvelView adMarvelView= (AdMarvelView) getView().findViewById(R.id.ad);
            AdMarvelView.pause(getActivity(), null, adMarvelView);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine if a contact action fragment has already been stored in this
        // activity, otherwise store a newly created one
        FragmentManager fm = getFragmentManager();
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, this.getClass().getName());

        // getDimension returns pixels as a float, and the cast drops the fraction, so 72.5 becomes
        // 72.
        int w  = (int) getResources().getDimension(R.dimen.avatar_width);
        int h = (int) getResources().getDimension(R.dimen.avatar_height);

        mPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.prof_avatar, w, h);

        // One photo loader serves both the info adapter and the list adapter, so pausing it on
        // fling or in onPause affects both.
        mItemActionSourceAdapter = new FacebookContactInfoAdapter(getActivity(), mPhotoLoader);
        mItemActionSource = new ContactActionSource(getActivity(), mItemActionSourceAdapter);
        // Routes context-menu actions picked on a row back into onHandleItemAction.
        mItemActionSource.setActionHandler(this);
        mAdapter = new FavoriteContactAdapter(getActivity(), mPhotoLoader, mItemActionSource);

    }


    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.favorite_contact_list, container, false);

        mEmptyLayout = view.findViewById(R.id.empty);

        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.empty_progress);

        Typeface titleTypeFace = DataMngr.getMngr().getTitleTextType();
        if(titleTypeFace != null){
            mEmptyTextView.setTypeface(titleTypeFace);
        }

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // While the cursor has no rows the list shows mEmptyLayout; it starts with the loading
        // text and spinner set below, and onLoadFinished swaps these for the empty message.
        mListView.setEmptyView(mEmptyLayout);
        mListView.setFastScrollEnabled(true);

        mItemActionSource.bindContextMenu(mListView);

        mEmptyTextView.setText(R.string.favorite_contacts_loading);
        mEmptyProgressBar.setVisibility(View.VISIBLE);

        // Admarvel view creation
        AdMarvelView adMarvelView = (AdMarvelView) view.findViewById(R.id.ad);
        adMarvelView.setEnableClickRedirect(true);
        adMarvelView.setDisableAnimation(true);
        adMarvelView.setListener(this);
        adMarvelView.setEnableAutoScaling(true);
        try{
            // An empty map sends the ad request with no extra targeting values.
            Map<String, Object> targetingParams = new HashMap<String, Object>();
            adMarvelView.requestNewAd(targetingParams,_partnerId, _siteId, getActivity());
        }
        catch (Exception e){
            com.lanrodex.bobsled.util.Log.e(TAG, Log.getStackTraceString(e));
        }


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu run and the edit-mode menu groups
        // appear.
        setHasOptionsMenu(true);

        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with this id, such as after a configuration change,
        // and delivers its last cursor again instead of querying anew.
        lm.initLoader(CONTACTS_LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        try{
            // Initializes the ad SDK with an empty map, so no per-network publisher ids are
            // supplied; onStop undoes this with the same empty map.
            Map<AdMarvelUtils.SDKAdNetwork, String> networkPublisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            AdMarvelView.initialize(getActivity(), networkPublisherIds);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        try{
            Map<AdMarvelUtils.SDKAdNetwork, String> networkPublisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            AdMarvelView.uninitialize(getActivity(), networkPublisherIds);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdMarvelView adMarvelView = (AdMarvelView)getView().findViewById(R.id.ad);
        if(adMarvelView != null) {
            adMarvelView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops photo loading for good; pause and resume handle the shorter gaps.
        mPhotoLoader.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Photo loads halt while hidden and restart in onResume.
        mPhotoLoader.pause();

        // Cancelling ends the repeating ad task; onResume builds a fresh Timer rather than
        // rescheduling this one.
        requestIntervalTimer.cancel();
        try{
            AdMarvelView adMarvelView= (AdMarvelView) getView().findViewById(R.id.ad);
            AdMarvelView.pause(getActivity(), null, adMarvelView);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mPhotoLoader.resume();

        // Fires one ad request at once and then one every requestInterval milliseconds until
        // onPause.
        scheduleTimeThread();

        try{
            AdMarvelView adMarvelView= (AdMarvelView) getView().findViewById(R.id.ad);
            AdMarvelView.resume(getActivity(), null, adMarvelView);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // In edit mode only group3 is shown; otherwise group1 is shown, and group2 only while the
        // list has rows.
        if (mAdapter.isEditable()) {
            menu.setGroupVisible(R.id.group1, false);
            menu.setGroupVisible(R.id.group2, false);
            menu.setGroupVisible(R.id.group3, true);
        } else {
            menu.setGroupVisible(R.id.group1, true);
            // With a count of 0, group2 is hidden, and onLoadFinished invalidates the menu so this
            // follows each reload.
            menu.setGroupVisible(R.id.group2, mAdapter.getCount() == 0 ? false : true);
            menu.setGroupVisible(R.id.group3, false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        // Ids not matched here fall through to the superclass call below.
        switch (item.getItemId()) {

            case R.id.cancel:
                exitEditMode();
                break;
            case R.id.delete:
                // The selected ids are read before edit mode is left.
                unfavoriteSelectedUsers();
                exitEditMode();
                break;
            case R.id.edit:
                enterEditMode();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Contact action handler
     */
    @Override
    public void onHandleItemAction(int actionId, int itemPosition) {

        // List positions map straight to cursor rows because both adapters share the cursor from
        // onLoadFinished.
        Cursor cursor = mAdapter.getCursor();

        // A position outside the current cursor, for example after a reload that returned fewer
        // rows, is logged and ignored.
        if (!cursor.moveToPosition(itemPosition)) {
            com.lanrodex.bobsled.util.Log.e(TAG, "Invalid cursor position: " + itemPosition + ". Cann't handle action.");
            return;
        }

        // When no FriendsData can be built from the row, no action is started.
        FriendsData data = FriendsData.fromContactsCursor(getActivity(), cursor);
        if (data != null) {
            mContactActionFragment.doAction(actionId, data);
        }

    }

    /**
     * Click handlers
     *
     **/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap is sent as action id 2 through the same path as context-menu actions.
        onHandleItemAction(2, position);
    }



    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling pauses photo loading; idle or touch scrolling resumes it, so images fill in
        // once the list slows.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        }
        else {
            mPhotoLoader.resume();
        }
    }

    /**
     * Loader methods
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        switch (id) {

            case CONTACTS_LOADER_ID: {

                // The selection argument is the string "1", and rows come back ordered by name
                // ascending.
                cursorLoader = new CursorLoader(getActivity(), DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
                        "isFavorite = ? ", new String[] { "1" }, "name ASC");
                cursorLoader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
                break;
            }

        }

        // Any id other than CONTACTS_LOADER_ID yields null.
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the list adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Both adapters must see the same cursor, or action positions would point at the wrong
        // contacts.
        mItemActionSourceAdapter.swapCursor(cursor);

        // Rebuilds the menu so group2's visibility matches the new row count.
        getSherlockActivity().invalidateOptionsMenu();

        // moveToFirst returns false only for zero rows; then the empty view shows the empty
        // message instead of the spinner.
        if(!cursor.moveToFirst()){
            mEmptyTextView.setText(R.string.favorite_contacts_empty);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }

    /***
     * Helper methods
     */
    private void enterEditMode() {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again and show the edit-mode
        // groups.
        mAdapter.setEditable(true);
        getSherlockActivity().invalidateOptionsMenu();
    }

    private void exitEditMode() {
        mAdapter.setEditable(false);
        getSherlockActivity().invalidateOptionsMenu();
    }

    private void unfavoriteSelectedUsers() {

        AccountManager accManager = BobsledApp.getAccountManager();
        Set<Account> accounts = accManager.getActiveAccounts();
        // Builds a WHERE clause on account_id restricted to the active accounts; each uid
        // condition is appended to it.
        String sql = AccountManager.compileAcountsSqlWhereStatement(accManager, accounts, "account_id");

        // Issues one update per selected uid, so three selected contacts mean three update calls.
        for (String uid : mAdapter.getSelectedIds()) {
            ContentValues cv  = new ContentValues();
            // Stored false no longer matches the loader's isFavorite = "1" selection, so the row
            // drops out on reload.
            cv.put("isFavorite", false);

            ContentResolver cr = getActivity().getContentResolver();
            cr.update(DBConstants.URI_CONTACTS, cv, sql + " AND uid = ?", new String[] { uid });
        }

        // With nothing selected no update ran, so the loader is not restarted.
        if (mAdapter.getSelectedIds().size() != 0) {
            getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
        }
    }
    /**
     * 20000 ms, so one ad request every 20 seconds while resumed.
     */
    private final static int requestInterval = 20000;
    /**
     * Posted to the UI thread because the timer runs on its own background thread, and the ad view
     * must be used from the UI thread.
     */
    private Runnable TimerRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                Map<String, Object> targetingParams = new HashMap<String,Object>();

                // call AdMarvel Ad Request Method
                AdMarvelView adMarvelView= (AdMarvelView) getView().findViewById(R.id.ad);

                adMarvelView.requestNewAd(targetingParams, _partnerId, _siteId,
                        getActivity());
            } catch (Exception e) {
                com.lanrodex.bobsled.util.Log.e("admarvel", Log.getStackTraceString(e));
            }
        }
    };

    // thread for Ad Request
    private void scheduleTimeThread() {

        //Timer to schedule ad requests
        requestIntervalTimer = new Timer();
        // The zero delay makes the first request fire right at resume, then repeat at the fixed
        // interval.
        requestIntervalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(TimerRunnable);
            }
        }, 0, requestInterval);

    }

    @Override
    public void onReceiveAd(AdMarvelView adMarvelView) {
        com.lanrodex.bobsled.util.Log.e(TAG, "onReceiveAd");
        // Called when an ad arrives; it gives the ad view focus.
        adMarvelView.focus();
    }

    @Override
    public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
        // Failures are only logged; the next timed request in 20 seconds acts as the retry.
        com.lanrodex.bobsled.util.Log.e(TAG, "onFailedToReceiveAd");
    }

    @Override
    public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
        // Logs the click URL only; redirection is left to setEnableClickRedirect set in
        // onCreateView.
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
