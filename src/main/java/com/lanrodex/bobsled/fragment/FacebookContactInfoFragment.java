/*
 * Shows one friend's profile: name, status, photo, and online and favorite indicators. The
 * FriendsData passed to newInstance travels through the argument bundle to onCreate, is bound to
 * the views in onCreateView, and is then replaced by the first row of a cursor loader started in
 * onActivityCreated, which refreshes the two indicators. Each action button forwards a numeric
 * action code and the current FriendsData to a shared ContactActionFragment. The favorite button
 * also flips the flag locally so the button updates at once.
 */
package com.lanrodex.bobsled.fragment;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.ImageLoader;

// /User peer facbook contact info representation /
public class FacebookContactInfoFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the serialized FriendsData and onCreate reads it
     * back.
     */
    static final private String ARG_FRIEND_INFO = "friend_info";
    static final private int FRIEND_INFO_LOADER_ID = 0;
    /**
     * Minimum gap in milliseconds between reloads the loader delivers when the data changes, so
     * 2000 allows at most one refresh every two seconds.
     */
    static final private int LOADER_THROTTLE_TIMEOUT = 2000;
    private FriendsData mFriendData;
    private ImageView mProfilePict;
    private TextView mFriendName;
    private TextView mFriendStatus;
    private ImageButton mFrindCall;
    private ImageButton mFrindChat;
    private ImageButton mFrindMessage;
    private ImageButton mAddToFavorite;
    private ImageView mFriendOnline;
    private ProgressBar mProgressBar;

    private ImageButton mFriendInvite;
    private ContactActionFragment mContactActionFragment;
    private Typeface mTypeFace;
    private Typeface mTypeFace_child;

    /**
     * Creating the fragment through this factory supplies the arguments that onCreate requires;
     * onCreate reads them with getArguments() and casts the result without a null check.
     */
    public static FacebookContactInfoFragment newInstance(FriendsData data) {
        // Use bundle to store variables for later usage
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRIEND_INFO, data);
        FacebookContactInfoFragment f = new FacebookContactInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the friend from the arguments lets a framework-recreated fragment show the same
        // friend; onLoadFinished later swaps this object for fresher data.
        mFriendData = (FriendsData) getArguments().getSerializable(
                ARG_FRIEND_INFO);
        // Either typeface may be null; onCreateView applies each one only when it is set.
        mTypeFace = DataMngr.getMngr().getTitleTextType();
        mTypeFace_child = DataMngr.getMngr().getSubTextType();
        FragmentManager fm = getFragmentManager();
        // Every click handler sends its action through this fragment, which is found or created
        // with this class's name as the key.
        mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.friendprofile, container, false);

        mProfilePict = (ImageView) result.findViewById(R.id.profileImage);
        mFriendName = (TextView) result.findViewById(R.id.profileName);
        mFriendStatus = (TextView) result.findViewById(R.id.profileStatus);

        // action buttons
        mFrindCall = (ImageButton) result.findViewById(R.id.profile_call);
        mFrindChat = (ImageButton) result.findViewById(R.id.profile_chat);
        mFrindMessage = (ImageButton) result.findViewById(R.id.profile_message);
        mAddToFavorite = (ImageButton) result.findViewById(R.id.profile_addfav);
        mFriendInvite = (ImageButton) result.findViewById(R.id.profile_invite);

        mProgressBar = (ProgressBar) result.findViewById(R.id.profile_progress);
        mFriendOnline = (ImageView) result.findViewById(R.id.onlineSts);
        if (mTypeFace != null) {
            mFriendName.setTypeface(mTypeFace);
        }
        if (mTypeFace_child != null) {
            mFriendStatus.setTypeface(mTypeFace_child);
        }

        mFrindCall.setOnClickListener(this);
        mFrindChat.setOnClickListener(this);
        mFrindMessage.setOnClickListener(this);
        mAddToFavorite.setOnClickListener(this);
        mFriendInvite.setOnClickListener(this);


        mFriendName.setText(mFriendData.name);
        // The tag holds the large image URL, while DisplayImage below loads the separate profile
        // URL and drives the progress bar.
        mProfilePict.setTag(mFriendData.BigimageUrl);
        mFriendStatus.setText(mFriendData.sts);
        // The indicators are drawn from the argument data first, so the view is complete before
        // the loader returns.
        updateOnlineStatus();
        updateFavoriteStatus();
        ImageLoader.getInstance().DisplayImage(mFriendData.profileimageUrl,
                result.getContext(), mProfilePict, mProgressBar);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager lm = getLoaderManager();
        // This runs after onCreateView because onLoadFinished updates views created there.
        // initLoader reuses a loader that already exists under this id instead of querying again.
        lm.initLoader(FRIEND_INFO_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.

        // load friend info associated with current system account
        CursorLoader result = new CursorLoader(getActivity(),
                DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
                "type = ? AND uid = ?",
                new String[] {Integer.toString(1), mFriendData._id},
                "name ASC");
        // The query binds type to "1" and uid to the friend's _id, sorted by name. Only the first
        // row of the result is used.
        if (result != null) {
            result.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the current data and indicators unchanged. Otherwise the first
        // row replaces mFriendData, so later clicks send the refreshed object.
        if (data.moveToFirst()) {
            mFriendData = FriendsData.fromContactsCursor(getActivity(), data);
            updateOnlineStatus();
            updateFavoriteStatus();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.profile_addfav: {
                // The action is sent with the data before the flag flips. The flip and redraw give
                // immediate feedback, and a later load result overwrites the flag with the stored
                // value.
                mContactActionFragment.doAction(3, mFriendData);
                toggleFavoriteState();
                updateFavoriteStatus();
            } break;
            case R.id.profile_invite: {
                mContactActionFragment.doAction(4, mFriendData);
            } break;
            case R.id.profile_chat: {
                mContactActionFragment.doAction(5, mFriendData);
            } break;
            case R.id.profile_message: {
                mContactActionFragment.doAction(1, mFriendData);
            } break;
            case R.id.profile_call: {
                mContactActionFragment.doAction(0, mFriendData);
            } break;

        }
    }

    private void toggleFavoriteState() {
        // Only a value of exactly 1 becomes 0; any other value, such as 0 or 2, becomes 1.
        if (mFriendData.isFavorite == 1) {
            mFriendData.isFavorite = 0;
        } else {
            mFriendData.isFavorite = 1;
        }
    }

    private void updateOnlineStatus() {
        mFriendOnline.setImageResource(mFriendData.isOnline() ? R.drawable.online : R.drawable.offline);
    }

    private void updateFavoriteStatus() {
        // The button shows as selected only when the flag equals 1.
        mAddToFavorite.setSelected(mFriendData.isFavorite == 1);
    }

}
