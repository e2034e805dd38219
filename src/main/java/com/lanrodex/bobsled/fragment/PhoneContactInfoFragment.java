/*
 * Shows one contact's profile: name, photo, a mobile number and one other-type number, plus a call
 * button, a favorite toggle and a picker for all of the contact's numbers. For phone-book
 * contacts, onCreateView queries the contact's phone rows into mCursor, fills the two number
 * fields, picks the number to call and builds the picker dialog on that same cursor. Other entries
 * show their id, minus a dial-out prefix, as both name and number. A separate CursorLoader started
 * in onActivityCreated reloads the friend record so the favorite button reflects stored state.
 * Calls and favorite changes are handed to a shared ContactActionFragment together with the
 * current FriendsData.
 */
package com.lanrodex.bobsled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.widget.CustomAlert;

public class PhoneContactInfoFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

  private static final String ARG_FRIEND_INFO = "friend_info";

  private static final int LOADER_THROTTLE_TIMEOUT = 2000;

  private static final int FRIEND_INFO_LOADER_ID = 0;

  private FriendsData mFriendData;

  private String mMobileNumber;

  private TextView mPrimaryMobNumber;

  private String mHomeNumber;

  private TextView mPrimaryHomeNumber;

  private Typeface mTitleType;

  private Typeface mSubType;

  private Cursor mCursor;

  private TextView mHomeText, mMobText;

  private ContactActionFragment mContactActionFragment;

  private TextView mName;

  private ImageView mProfileImage;

  private Bitmap mBitmap;

  private AlertDialog mPhoneNumberDialog;

  /**
   * Index tapped in the picker, written by dialogListener and read only when OK is pressed; starts
   * at 0 to match the dialog's initially checked row.
   */
  private int SelectedNumberPos;

  /**
   * Number handed to the call action: mobile preferred over the other-type number for phone
   * contacts, the stripped id otherwise; null when a phone contact has no number rows.
   */
  private String SelectedNumber;

  private CustomAlert mAlert;

  private BitmapDrawable drawable;

  private ProgressBar mProgressBar;

  private ImageButton mCallBtn;

  private ImageButton mMorePhoneBtn;

  private ImageButton mAddFavBtn;

  /**
   * Only records the tapped row, so Cancel leaves the shown numbers and selection unchanged; the
   * switch happens in the OK handler.
   */
  private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface _dialog, int which) {
      SelectedNumberPos = which;

    }
  };

  /**
   * Use this factory rather than the constructor: onCreate reads the friend from the arguments
   * bundle without a null check, and arguments are restored when the fragment is re-created.
   */
  public static PhoneContactInfoFragment newInstance(FriendsData friendData) {
    Bundle args = new Bundle();
    args.putSerializable(ARG_FRIEND_INFO, friendData);
    PhoneContactInfoFragment f = new PhoneContactInfoFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Args
    mFriendData = (FriendsData) getArguments().getSerializable(ARG_FRIEND_INFO);
    mTitleType = DataMngr.getMngr().getTitleTextType();
    mSubType = DataMngr.getMngr().getSubTextType();
    
    // Actions
    FragmentManager fm = getFragmentManager();
    // Calls and favorite changes in onClick go through this action fragment, looked up or created
    // under this class's name.
    mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm, getClass().getName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.contactsfriendprofile, container, false);

    // setup views
    mPrimaryHomeNumber = (TextView) view.findViewById(R.id.phoneNumber);
    mPrimaryMobNumber = (TextView) view.findViewById(R.id.mobileNumber);
    mHomeText = (TextView) view.findViewById(R.id.phoneNumberText);
    mMobText = (TextView) view.findViewById(R.id.mobileNumberText);
    mName = (TextView) view.findViewById(R.id.contact_Name);
    mProfileImage = (ImageView) view.findViewById(R.id.Contact_profImg);
    mProgressBar = (ProgressBar) view.findViewById(R.id.contact_prof_progress);
    
     mCallBtn = (ImageButton) view.findViewById(R.id.contact_callbtn);
     mAddFavBtn = (ImageButton) view.findViewById(R.id.profile_addfav);
     mMorePhoneBtn = (ImageButton) view.findViewById(R.id.MoreNumbers);
    
     mCallBtn.setOnClickListener(this);
     mAddFavBtn.setOnClickListener(this);
     mMorePhoneBtn.setOnClickListener(this);

    mPrimaryHomeNumber.setTypeface(mSubType);
    mPrimaryMobNumber.setTypeface(mSubType);
    mName.setTypeface(mTitleType);
    mPrimaryMobNumber.setTypeface(mSubType);
    mName.setText(mFriendData.name);

    // Only the phone-contact type has platform phone rows to query; any other type is treated as a
    // raw number held in _id.
    boolean isPhoneContact = mFriendData.type == BobsledConst.CONTACT_TYPE_CONTACT;

    if (isPhoneContact) {
      setPhoneNumbers(mFriendData._id);
      updateFavoriteStatus();
      // _id must parse as a long here; the photo is requested at 90 by 90 with the image view and
      // progress bar passed along.
      mBitmap = Utils.loadContactPhoto(getActivity().getContentResolver(), Long.parseLong(mFriendData._id), mProfileImage, mProgressBar, 90, 90);
      if (mBitmap != null) {
        // The photo, or the placeholder when none loads, becomes the picker dialog's icon, so it
        // has to be set before createDialog runs below.
        drawable = new BitmapDrawable(mBitmap);
      } else {
        drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.cv_icon_ph);
      }
      // Column 2 is Phone.NUMBER in the projection built by setPhoneNumbers, so the picker lists
      // the raw numbers; with no cursor no dialog is built and showNumberList shows the empty
      // alert instead.
      mPhoneNumberDialog = (mCursor != null) ? createDialog(mCursor.getColumnName(2)) : null;
    } else {
      
      SelectedNumber = mFriendData._id;
      // For example an id of "dialout-pstn-00" followed by digits becomes just the digits, which
      // are then shown as the name and used for calling.
      if (SelectedNumber.startsWith("dialout-pstn-00")) {
        SelectedNumber = SelectedNumber.substring("dialout-pstn-00".length());
      }
      
      // Hide add-favorites button for non-phone account
      mAddFavBtn.setVisibility(View.GONE);

      // Hide options button for non-phone account
      mMorePhoneBtn.setVisibility(View.GONE);
      mProfileImage.setImageResource(R.drawable.prof_avatar);
      mProgressBar.setVisibility(View.GONE);
      mName.setText(SelectedNumber);
      mHomeText.setVisibility(View.GONE);
      mMobText.setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    LoaderManager loaderManager = getLoaderManager();
    // The loader only refreshes favorite state; the numbers come from the direct query made in
    // onCreateView.
    loaderManager.initLoader(FRIEND_INFO_LOADER_ID, null, this);
  }

  @Override
  public void onDestroy() {
    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
    }
    
    // mCursor comes from a direct query rather than a loader, so this fragment must close it
    // itself.
    if (mCursor != null && !mCursor.isClosed()) {
      mCursor.close();
    }
    mCursor = null;
    super.onDestroy();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    String selection = "type = ? AND uid = ?";
    // Matches rows of type 3 whose uid equals this friend's id; the first match, if any, replaces
    // mFriendData in onLoadFinished.
    String[] selectionArgs = { String.valueOf(3), mFriendData._id };
    String sortOrder = "name ASC";
    CursorLoader loader = new CursorLoader(getActivity(), DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null, selection, selectionArgs, sortOrder);
    if (loader != null) {
      loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // With no matching row the friend data passed in the arguments stays in use.
    if (cursor.moveToFirst()) {
      mFriendData = FriendsData.fromContactsCursor(getActivity(), cursor);
      updateFavoriteStatus();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {}

  /**
   * Flips only the local copy; any value other than 1 becomes 1. The action fragment is told
   * separately in onClick.
   */
  private void toggleFavoriteState() {
    if (mFriendData.isFavorite == 1) {
      mFriendData.isFavorite = 0;
    } else {
      mFriendData.isFavorite = 1;
    }
  }

  private void updateFavoriteStatus() {
    mAddFavBtn.setSelected(mFriendData.isFavorite == 1);
  }

  /**
   * Scans the phone rows until both a mobile and a non-mobile number are seen. For example rows
   * Work, Mobile, Home: Work fills the other field, Mobile fills the mobile field, both are then
   * non-null so the loop stops and Home is never read.
   */
  private void setPhoneNumbers(String Id) {
    Context context = getActivity();
    String[] proj = { Phone._ID, Phone.TYPE, Phone.NUMBER };
    // Closes the cursor from an earlier call before replacing it.
    if (mCursor != null && !mCursor.isClosed()) {
      mCursor.close();
    }
    mCursor = context.getContentResolver().query(Phone.CONTENT_URI, proj, Phone.CONTACT_ID + " = ?", new String[] { Id }, null);
    if (mCursor != null) {
      while (mCursor.moveToNext()) {
        setNumber();
        if ((mMobileNumber != null) && (mHomeNumber != null)) {
          break;
        }
      }
    }
    // The title typeface marks the number the call button will use; the other-type row gets it
    // only when there is no mobile number.
    SelectedNumber = (mMobileNumber != null) ? mMobileNumber : mHomeNumber;
    mMobText.setTypeface((mMobileNumber != null) ? mTitleType : mSubType);
    mPrimaryMobNumber.setTypeface((mMobileNumber != null) ? mTitleType : mSubType);

    mHomeText.setTypeface((mHomeNumber != null && mMobileNumber == null) ? mTitleType : mSubType);
    mPrimaryHomeNumber.setTypeface((mHomeNumber != null && mMobileNumber == null) ? mTitleType : mSubType);
  }

  /**
   * Runs after a picker choice, when both numbers were cleared and setNumber has refilled just
   * one, so the non-null field becomes both the selected number and the one drawn in the title
   * typeface.
   */
  private void setSelected() {
    SelectedNumber = (mMobileNumber != null) ? mMobileNumber : mHomeNumber;
    mMobText.setTypeface((mMobileNumber != null) ? mTitleType : mSubType);
    mPrimaryMobNumber.setTypeface((mMobileNumber != null) ? mTitleType : mSubType);

    mHomeText.setTypeface((mHomeNumber != null) ? mTitleType : mSubType);
    mPrimaryHomeNumber.setTypeface((mHomeNumber != null) ? mTitleType : mSubType);
  }

  /**
   * Reads the row at mCursor's current position; columns 1 and 2 are Phone.TYPE and Phone.NUMBER.
   * Every non-mobile type goes into the second field, labeled with the platform's localized type
   * name followed by " : ".
   */
  private void setNumber() {
    String cNumber = mCursor.getString(2);
    int type = mCursor.getInt(1);
    if (Phone.TYPE_MOBILE == type) {
      mPrimaryMobNumber.setText(cNumber);
      mMobileNumber = cNumber;
      return;
    } else {
      mPrimaryHomeNumber.setText(cNumber);
      mHomeNumber = cNumber;
      String text = getString(Phone.getTypeLabelResource(type));
      mHomeText.setText(text + " : ");
    }
  }

  /**
   * The picker lists cName from mCursor with row 0 checked. On OK it moves the cursor to the
   * tapped row, clears both numbers and reruns setNumber and setSelected, so the chosen number
   * becomes SelectedNumber.
   */
  private AlertDialog createDialog(String cName) {
    return new AlertDialog.Builder(getActivity()).setIcon(drawable).setTitle("Contacts").setSingleChoiceItems(mCursor, 0, cName, dialogListener).setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        if (mCursor != null && mCursor.getCount() != 0) {
          mCursor.moveToPosition(SelectedNumberPos);
          mMobileNumber = null;
          mHomeNumber = null;
          setNumber();
          setSelected();
        }
      }
    }).setNegativeButton(android.R.string.no, null).create();
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
    case R.id.MoreNumbers:
      showNumberList();
      break;

    case R.id.profile_addfav:
      // doAction receives mFriendData before its favorite flag is flipped here; the button then
      // updates locally without waiting for the loader.
      mContactActionFragment.doAction(3, mFriendData);
      toggleFavoriteState();
      updateFavoriteStatus();
      break;
    case R.id.contact_callbtn:
      // The chosen number travels inside the friend object sent with action 0.
      mFriendData.selectedNumber = SelectedNumber;
      mContactActionFragment.doAction(0, mFriendData);
      break;
    }
  }

  private void showNumberList() {
    // An absent or empty phone cursor shows an alert that is built once and reused; the picker is
    // shown only if onCreateView created it.
    if (mCursor == null || mCursor.getCount() == 0) {
      if (mAlert == null) {
        mAlert = new CustomAlert(getActivity());
        mAlert.setTitle(R.string.nonumber_title);
        mAlert.setMessage(R.string.phone_contacts_empty);
        mAlert.setNeutalBtnText(R.string.btn_ok);
      }
      mAlert.show();
    } else if (mPhoneNumberDialog != null) {
      mPhoneNumberDialog.show();
    }
  }

}
