/*
 * Searches two sources at once and shows the results as one list: contacts of type 1 from the
 * app's logged-in accounts provider (handled as Facebook friends) and device contacts that have a
 * phone number. Two cursor loaders store their results in a map keyed by loader ID. Each load or
 * reset rebuilds a merged cursor and swaps it into both the list adapter and the per-row info
 * adapter, so both index the same rows. setConstraint restarts both loaders with a name filter.
 * Taps go to onHandleItemAction, which builds a FriendsData from the row and passes it to the
 * shared ContactActionFragment.
 */
package com.lanrodex.bobsled.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionHandler;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.contactaction.adapter.AbstractContactInfoAdapter;
import com.lanrodex.bobsled.contactaction.adapter.FacebookContactInfoAdapter;
import com.lanrodex.bobsled.contactaction.adapter.PhoneContactInfoAdapter;
import com.lanrodex.bobsled.databinders.SearchContactAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for searching Facebook friends and phone contacts and acting on the results.
 */
public class SearchFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ContactActionHandler {

    /**
     * The log tag <code>String</code> for logging from this <code>Fragment</code>; value is <code>SearchFragment.class.getSimpleName()</code>.
     */
    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Loader manager loader ID for the Facebook friends data
     */
    private static final int FACEBOOK_FRIENDS_LOADER_ID = 1;

    /**
     * Loader manager loader ID for the phone contacts data
     */
    private static final int PHONE_CONTACTS_LOADER_ID = 0;

    /**
     * The throttle timeout for all cursor loaders. This is needed when data changes at a significant rate.
     */
    private static final int LOADER_THROTTLE_TIMEOUT = 2000; // 2 seconds

    /**
     * One photo loader is shared by the list adapter and both delegate info adapters; it is paused
     * in onPause and during flings, and stopped in onDestroy.
     */
    private ContactPhotoLoader mPhotoLoader;

    /**
     * Bound to the list; its cursor is always the merged cursor built in refreshAdapter.
     */
    private SearchContactAdapter mAdapter;

    /**
     * Gets the same merged cursor as mAdapter, so a list position means the same row in both.
     */
    private SearchContactInfo mItemActionSourceAdapter;
    /**
     * Wraps mItemActionSourceAdapter and reports actions back to this fragment, which is set as
     * its handler in onCreate.
     */
    private ContactActionSource mItemActionSource;

    /**
     * View containing contents of the contact list.
     */
    private ListView mListView;

    /**
     * Fragment to manage our contact actions
     */
    private ContactActionFragment mContactActionFragment;

    /**
     * Cursor(s) which contain our search data. The key is the LoaderManager's ID.
     */
    private Map<Integer, Cursor> mCursorMap;

    /**
     * Name filter used by onCreateLoader; null or empty adds no LIKE clause, so every row of each
     * source is returned.
     */
    private CharSequence mConstraint;


    /**
     * View shown when the contact list is empty.
     */
    private View mEmptyLayout;

    /**
     * TextView in the empty view, which is toggled when the friend list is empty.
     */
    private TextView mEmptyTextView;

    /**
     * ProgressBar in the empty view, which is toggled when the friend list is empty.
     */
    private ProgressBar mEmptyProgressBar;

    public void setConstraint(CharSequence c) {
        // Compares references, not text: passing the same object does nothing, but an equal string
        // in a different object still restarts both loaders.
        if(mConstraint != c) {
            mConstraint = c;
            // restartLoader makes onCreateLoader run again, so the new constraint is read into
            // fresh queries.
            restartCursorLoaders(); // reset the data query criteria
        }
    }

    public CharSequence getConstraint() {
        return mConstraint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // Looks up the action fragment registered under this class name, or creates one, so every
        // action in onHandleItemAction goes to the same instance.
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());

        // We need to select the dimensions of the thumbnails, based on the resolution of the current device
        final int width = (int)getResources().getDimension(R.dimen.avatar_width);
        final int height = (int)getResources().getDimension(R.dimen.avatar_height);
        mPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.prof_avatar, width, height);

        // The info adapter must exist before the action source, which wraps it; the photo loader
        // must exist before both.
        mItemActionSourceAdapter = new SearchContactInfo(getActivity(), mPhotoLoader);
        mItemActionSource = new ContactActionSource(getActivity(), mItemActionSourceAdapter);
        // Without this handler, actions from the source would not reach onHandleItemAction.
        mItemActionSource.setActionHandler(this);

        // The list adapter takes the action source, so rows can start actions through it.
        mAdapter = new SearchContactAdapter(getActivity(), mPhotoLoader, mItemActionSource);

        // Capacity 2 matches the two loader IDs that are ever stored.
        mCursorMap = new HashMap<Integer, Cursor>(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_contact_list, container, false);

        mEmptyLayout = view.findViewById(R.id.empty);
        mEmptyTextView = (TextView)view.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar)view.findViewById(R.id.empty_progress);
        // getTitleTextType may return null, and then the layout's default typeface is kept.
        Typeface typeFace = DataMngr.getMngr().getTitleTextType();
        if (typeFace != null) {
            mEmptyTextView.setTypeface(typeFace);
        }
        mListView = (ListView)view.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // Set the empty view
        mListView.setEmptyView(mEmptyLayout);
        mListView.setFastScrollEnabled(true);

        // Done after the list exists so the action source can attach its context menu to it.
        mItemActionSource.bindContextMenu(mListView);

        // Indicate the contacts are still loading in the list
        mEmptyTextView.setText(R.string.search_contacts_loading);
        // The loading state stays until refreshAdapter finds an empty result; a non-empty result
        // hides the empty view instead.
        mEmptyProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loaders are started here, after the activity exists, because getActivity is needed
        // to build each CursorLoader.
        setHasOptionsMenu(true);

        // Start the loader
        startCursorLoaders();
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
        super.onDestroy();
        // The photo loader is stopped after super.onDestroy, which does not use it.
        mPhotoLoader.stop();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {

       // A tap is handled as action ID 2 through the same method the action source calls as
       // ContactActionHandler.
       onHandleItemAction(2,position);
    }

    @Override
    public void onHandleItemAction(int actionId, int itemPosition) {
        FriendsData fd = null;
        Cursor cursor = mAdapter.getCursor();
        // moveToPosition returns false for a position outside the merged cursor; the action is
        // then logged and dropped.
        if( !cursor.moveToPosition(itemPosition)) {
            Log.e(TAG, "Invalid cursor position: "+itemPosition+". Cann't handle action.");
            return;
        }
        // Determine if this is a Facebook friend or phone contact and process accordingly
        int columnNameIndex = cursor.getColumnIndex("name");
        // MergeCursor answers column lookups from whichever sub-cursor holds the current row, so a
        // "name" column marks an accounts-provider row and its absence marks a device contact.
        if (columnNameIndex >= 0) {
            fd = FriendsData.fromContactsCursor(getActivity(), cursor);
        } else {
            fd = FriendsData.fromPhoneContactCursor(getActivity(), cursor, true);
        }
        // When FriendsData cannot be built, no action is run.
        if (fd != null) {
            mContactActionFragment.doAction(actionId, fd);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Photo loading is paused only for flings; idle and touch scrolling resume it.
        if (scrollState == SCROLL_STATE_FLING) {
            // Pause photo loading while the list is flinging
            mPhotoLoader.pause();

        } else {
            mPhotoLoader.resume();

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        if (FACEBOOK_FRIENDS_LOADER_ID == id) {
            // The trailing space lets the AND clause be appended without breaking the SQL.
            String selection = "type = ? ";
            String[] selectionArgs = new String[]{Integer.toString(1)};
            if (mConstraint != null && mConstraint.length() != 0) {
                selection += "AND name LIKE ?";
                // Example: constraint "an" gives "type = ? AND name LIKE ?" with args {"1",
                // "%an%"}, a substring match.
                selectionArgs = new String[]{Integer.toString(1), "%" + mConstraint + "%"};
            }
            cursorLoader =
                    new CursorLoader(getActivity(), DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS,
                            null, selection, selectionArgs,
                            "name ASC");

        } else if(PHONE_CONTACTS_LOADER_ID == id) {
            String filterSelection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
            String[] filterArgs = null;
            if (mConstraint != null && mConstraint.length() != 0) {
                // Example: constraint "an" gives "has_phone_number = 1 AND display_name LIKE ?"
                // with args {"%an%"}.
                filterSelection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                filterArgs = new String[]{"%" + mConstraint + "%"};
            }
            cursorLoader =
                    new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                            null, filterSelection, filterArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        }

        // For all cases, specify an update throttle to protect against frequent changes in contact data
        if (cursorLoader != null) {
            // Each loader delivers content changes at most once every 2000 ms.
            cursorLoader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
        }

        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removing the reset cursor keeps the merged cursor from referencing a cursor the loader
        // has released.
        mCursorMap.remove(loader.getId());
        refreshAdapter();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // put replaces the previous cursor for this ID, so the map holds at most one cursor per
        // loader.
        mCursorMap.put(loader.getId(), data);
        refreshAdapter();
    }

    private void refreshAdapter() {
        // Both adapters get the same cursor instance so positions stay aligned between the list
        // and the action source.
        final Cursor data = getMergedCursor();
        mAdapter.swapCursor(data);
        mItemActionSourceAdapter.swapCursor(data);
        // moveToFirst doubles as the emptiness test; a null cursor, when neither loader has a
        // result, counts as empty too.
        if (data == null || (!data.moveToFirst())) {
            // Indicate that the list is empty
            mEmptyTextView.setText(R.string.search_contacts_empty);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Return a merged cursor, which is a combination of the Facebook Friends cursor and the phone contact cursor
     * @return merged Cursor
     */
    private Cursor getMergedCursor() {
        Cursor facebookFriendsCursor = mCursorMap.get(FACEBOOK_FRIENDS_LOADER_ID);
        Cursor phoneContactsCursor = mCursorMap.get(PHONE_CONTACTS_LOADER_ID);

        Cursor mergedCursor = null;

        // Rows keep a fixed order: accounts-provider rows first, then device contacts. Example: 3
        // and 5 rows give positions 0 to 2 and 3 to 7.
        if (facebookFriendsCursor != null && phoneContactsCursor != null) {
            mergedCursor = new MergeCursor(new Cursor[]{facebookFriendsCursor, phoneContactsCursor});

        } else if (facebookFriendsCursor != null){
            mergedCursor = facebookFriendsCursor;

        } else {
            // Reached when the accounts cursor is null; this is the device contacts cursor, or
            // null if neither loader has delivered.
            mergedCursor = phoneContactsCursor;
        }

        return mergedCursor;
    }

    /**
     * initLoader reuses loaders that already exist for these IDs instead of creating new queries.
     */
    private void startCursorLoaders() {
        final LoaderManager loaderManager = getLoaderManager();
        // Start the Facebook friend loader
        loaderManager.initLoader(FACEBOOK_FRIENDS_LOADER_ID, null, this);

        // Start the phone contacts loader
        loaderManager.initLoader(PHONE_CONTACTS_LOADER_ID, null, this);

    }

    /**
     * restartLoader discards each existing loader and queries again with the current mConstraint.
     */
    private void restartCursorLoaders() {
        final LoaderManager loaderManager = getLoaderManager();
        // Restart the Facebook friend loader
        loaderManager.restartLoader(FACEBOOK_FRIENDS_LOADER_ID, null, this);

        // Restart the phone contacts loader
        loaderManager.restartLoader(PHONE_CONTACTS_LOADER_ID, null, this);

    }

    /**
     * Contact info adapter that delegates to the Facebook or phone contact adapter per row
     */
    private static class SearchContactInfo extends AbstractContactInfoAdapter {
        /**
         * Both delegates read the same merged cursor; each row is sent to the delegate that
         * matches its source.
         */
        private final FacebookContactInfoAdapter mFacebookAdapter;
        private final PhoneContactInfoAdapter mPhoneAdapter;

        public SearchContactInfo(Context context, ContactPhotoLoader loader) {
            mFacebookAdapter = new FacebookContactInfoAdapter(context,loader);
            mPhoneAdapter = new PhoneContactInfoAdapter(context,loader);
        }

       @Override
       public void swapCursor(Cursor newCursor) {
            // All three adapters are given the same cursor so a position in any of them refers to
            // the same row.
            super.swapCursor(newCursor);
            mFacebookAdapter.swapCursor(newCursor);
            mPhoneAdapter.swapCursor(newCursor);
       }

       @Override
       public int getContactType(int position) {
            final Cursor cursor = getCursor(position);
            // Stays -1 when getCursor returns null, and then every delegating method below does
            // nothing.
            int type = -1;
            if(cursor != null) {
                int colIdx = cursor.getColumnIndex("name");
                // Uses the same "name" column test as onHandleItemAction, so list info and actions
                // agree on a row's source.
                type = (colIdx >= 0) ? BobsledConst.CONTACT_TYPE_FACEBOOK : BobsledConst.CONTACT_TYPE_CONTACT;
            }
            return type;
        }

       @Override
       public String getContactName(int position) {
           int type = getContactType(position);
           String name = null;
           // A row of unknown type (-1) gives a null name.
           if(type == BobsledConst.CONTACT_TYPE_CONTACT) {
               name = mPhoneAdapter.getContactName(position);
           } else if(type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
               name = mFacebookAdapter.getContactName(position);
           }
           return name;
       }

        @Override
        public boolean isFavorite(int position) {
            int type = getContactType(position);
            boolean isFavorite = false;
            // A row of unknown type counts as not a favorite.
            if(type == BobsledConst.CONTACT_TYPE_CONTACT) {
                isFavorite = mPhoneAdapter.isFavorite(position);
            } else if(type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
                isFavorite = mFacebookAdapter.isFavorite(position);
            }
            return isFavorite;
        }

        @Override
        public void loadContactIcon(int position, ImageView icon) {
            int type = getContactType(position);
            // For a row of unknown type the ImageView is left unchanged.
            if(type == BobsledConst.CONTACT_TYPE_CONTACT) {
                mPhoneAdapter.loadContactIcon(position, icon);
            } else if(type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
                mFacebookAdapter.loadContactIcon(position, icon);
            }
        }

   }

}
