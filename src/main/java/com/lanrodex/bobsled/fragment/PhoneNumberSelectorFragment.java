package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.databinders.PhoneContactsAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;

/**
 * Fragment that helps the user select a phone number from their contact list.
 * It should be hosted by an activity that implements OnPhoneNumberSelectedListener.
 */
public class PhoneNumberSelectorFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Loader manager loader ID for the contact data
     */
    private static final int PHONE_CONTACTS_LOADER_ID = 0;

    /**
     * The throttle timeout for all cursor loaders. This is needed when data changes at a significant rate.
     */
    private static final int LOADER_THROTTLE_TIMEOUT = 2000; // 2 seconds

    /**
     * Thumbnail loader shared with the list adapter. It is paused in onPause and during flings,
     * resumed in onResume and when a fling ends, and stopped once in onDestroy.
     */
    private ContactPhotoLoader mPhotoLoader;

    /**
     * View containing contents of the contact list.
     */
    private ListView mListView;

    /**
     * The main cursor adapter for the contact list.
     */
    private CursorAdapter mAdapter;

    /**
     * Activity that implements OnPhoneNumberSelectedListener
     */
    private OnPhoneNumberSelectedListener mOnPhoneNumberSelectedListener;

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

    /**
     * The selected friend's data
     */
    private FriendsData mSelectedFriendData;

    /**
     * The selected friend's cursor with the phone number data
     */
    private Cursor mSelectedFriendNumbersCursor;

    /**
     * The dialog associated with the number multiple choice selector
     */
    private AlertDialog mPhoneNumberDialog;

    /**
     * Interface for callback notifications about phone numbers that have selected from the user's contacts
     */
    public interface OnPhoneNumberSelectedListener {

        /**
         * Called when a phone number was selected for a friend
         * @param fd data about the friend
         * @param phoneNumber the phone number that has been selected
         */
        void onPhoneNumberSelected(FriendsData fd, String phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We need to select the dimensions of the thumbnails, based on the resolution of the current device
        final int width = (int)getResources().getDimension(R.dimen.avatar_width);
        final int height = (int)getResources().getDimension(R.dimen.avatar_height);
        mPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.prof_avatar, width, height);

        // The adapter starts with no cursor. Rows appear only after onLoadFinished swaps in the
        // contacts cursor.
        mAdapter = new PhoneContactsAdapter(getActivity(), mPhotoLoader, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_number_selector_contact_list, container, false);

        mEmptyLayout = view.findViewById(R.id.empty);
        mEmptyTextView = (TextView)view.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar)view.findViewById(R.id.empty_progress);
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

        // Indicate the phone contacts are still loading in the list
        mEmptyTextView.setText(R.string.phone_contacts_loading);
        mEmptyProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Start the loader
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(PHONE_CONTACTS_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement the notification interface, as this is how things are communicated to it.
        mOnPhoneNumberSelectedListener = (OnPhoneNumberSelectedListener)activity;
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
        if (mSelectedFriendNumbersCursor != null) {
            mSelectedFriendNumbersCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // Find or create the contact action fragment for this context.
        final FragmentManager fragMgr = getFragmentManager();
        final ContactActionFragment cFrag = ContactActionFragment.findOrCreateActionFragment(fragMgr, getClass().getName());
        // In case a new fragment was created and is still pending, force the transaction above to execute now.
        fragMgr.executePendingTransactions();
        // Only select a number if the home country check passes.
        if (cFrag.checkHomeCountry()) {
            mAdapter.getCursor().moveToPosition(position);
            selectNumber(view);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Only a fling pauses loading. Idle and touch scrolling both resume it, so thumbnails load
        // while the user drags slowly.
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

        if(PHONE_CONTACTS_LOADER_ID == id) {
            // Only contacts with at least one phone number are listed. A picked row therefore
            // normally has one or more numbers to query.
            final String filterSelection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";

            cursorLoader =
                    new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                            null, filterSelection, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        }

        // For all cases, specify an update throttle to protect against frequent changes in contact data
        if (cursorLoader != null) {
            // Reloads caused by contact changes are delivered at most once per 2000 ms, however
            // often the data changes.
            cursorLoader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
        }

        // Null for any id other than PHONE_CONTACTS_LOADER_ID.
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to release this cursor, so the adapter must drop its reference
        // before the list reads it again.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // moveToFirst is false for an empty cursor. With rows present the ListView hides the empty
        // view itself, so the loading text needs no reset there.
        if (data == null || (!data.moveToFirst())) {
            // Indicate that the list is empty
            mEmptyTextView.setText(R.string.phone_contacts_empty);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Create a dialog to display for the user to select which phone number
     * to send to the callout
     */
    private AlertDialog createDialog() {

        // 'which' is a row index into mSelectedFriendNumbersCursor, because the dialog's items are
        // built from that same cursor.
        final DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Move the numbers cursor to the chosen row and read its number.
                if (mSelectedFriendNumbersCursor == null || mSelectedFriendNumbersCursor.getCount() == 0) {
                    return;
                }
                mSelectedFriendNumbersCursor.moveToPosition(which);
                String selectedNumber = mSelectedFriendNumbersCursor.getString(mSelectedFriendNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                dialog.dismiss();
                mOnPhoneNumberSelectedListener.onPhoneNumberSelected(mSelectedFriendData, selectedNumber);
            }
        };

        // Row 0 starts checked and each item shows the NUMBER column. Tapping an item commits the
        // choice at once; there is no confirm button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.phone_contacts_number_selector_title)
                .setSingleChoiceItems(mSelectedFriendNumbersCursor, 0,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        mDialogListener)
                .create();
    }

    /**
     * Forward the number that was selected from mListView, or spawn a popup containing
     * multiple numbers from which the user will select one.
     *
     * @param view The view of the item that was clicked on.
     */
    private void selectNumber(View view) {
        // Builds the friend from the adapter cursor's current row, then loads that contact's
        // numbers by its id.
        mSelectedFriendData = FriendsData.fromPhoneContactCursor(getActivity(), mAdapter.getCursor(), true);
        setPhoneNumbers(mSelectedFriendData._id);

        // If there is more than one number we will pop up a dialog so that the user can
        // choose which one to use.
        if (mSelectedFriendNumbersCursor.getCount() > 1) {
            mPhoneNumberDialog = createDialog();
            mPhoneNumberDialog.show();
        }
        else if (mSelectedFriendNumbersCursor.getCount() != 0) {
            // Notify the activity that the number has been selected
            mSelectedFriendNumbersCursor.moveToFirst();
            String selectedNumber = mSelectedFriendNumbersCursor.getString(mSelectedFriendNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            mOnPhoneNumberSelectedListener.onPhoneNumberSelected(mSelectedFriendData, selectedNumber);
        }

    }

    /**
     * Set the phone numbers associated with this friend in a cursor.
     * @param Id the contact id whose phone numbers are queried
     */
    private void setPhoneNumbers(String Id) {
        // _ID is projected because the dialog's cursor-backed list needs an _id column, as
        // CursorAdapter requires. NUMBER supplies the labels and the chosen value.
        String[] proj = {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        // Replaces the held numbers cursor. Both selectNumber and the dialog listener read this
        // field.
        if (mSelectedFriendNumbersCursor != null) {
            mSelectedFriendNumbersCursor.close();
        }
        mSelectedFriendNumbersCursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + Id,
                null,
                null);
    }

}
