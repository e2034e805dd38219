/*
 * Carries out the actions a user picks for a contact: calling, voice message, profile, favorite
 * toggle, Facebook invite and chat. It does this from a fragment with no view, which screens
 * obtain through findOrCreateActionFragment. doAction maps a menu index to one handler, and call
 * picks a calling path by contact type. The calling paths check in the same order: home country
 * (phone paths only), network, SDK login, then the shared call and voicemail state in DataMngr,
 * and only then start CallingActivity. The fragment owns three dialogs that are built on first
 * need, reused afterwards and dismissed in onDestroy.
 */
package com.lanrodex.bobsled.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.fbutil.FacebookPublisher;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.ChatActivity;
import com.lanrodex.bobsled.activity.FacebookContactInfoActivity;
import com.lanrodex.bobsled.activity.PhoneContactInfoActivity;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.databinders.CountryAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.DialogUtil;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.view.VoiceMessage;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class ContactActionFragment extends Fragment {

    /**
     * No-network alert, built on the first failed connectivity check and shown again on later
     * failures.
     */
    private CustomAlert mAlert;
    /**
     * Shared information dialog used for both the login-in-progress message and the
     * call-in-progress message; its title and message are replaced on each use.
     */
    private CustomAlert mCancelCallDialog;
    /**
     * Backs the country picker and is read again by setCountryPreference to turn a clicked
     * position into a CountryInfo, so it must be set before that dialog can be clicked.
     */
    private CountryAdapter mCountryAdapter;
    /**
     * Country picker built once by checkHomeCountry; it is shown whenever a call is attempted
     * without a home country.
     */
    private AlertDialog mCountryListDialog;

    /**
     * Returns the fragment already registered under the tag, or adds a new one. The class name is
     * prefixed so short tags cannot clash with other fragments; for example, tag "list" becomes
     * "com.lanrodex.bobsled.fragment.ContactActionFragment.list".
     */
    static ContactActionFragment findOrCreateActionFragment(FragmentManager fm,
            String tag) {

        // The prefixed tag is what makes a later call with the same short tag find this instance
        // again instead of adding a second one.
        String tagFull = ContactActionFragment.class.getName() + "." + tag;

        ContactActionFragment f = (ContactActionFragment) fm.findFragmentByTag(tagFull);

        if (f == null) {
            f = new ContactActionFragment();
            // commit() only schedules the add, so the returned fragment has no activity until the
            // transaction runs, and getActivity() inside its methods returns null before then.
            fm.beginTransaction().add(f, tagFull).commit();
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialogs are tied to the activity's window, so they are closed here rather than left
        // to outlive the fragment.
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        if (mCancelCallDialog != null && mCancelCallDialog.isShowing()) {
            mCancelCallDialog.dismiss();
        }
        if (mCountryListDialog != null && mCountryListDialog.isShowing()) {
            mCountryListDialog.dismiss();
        }
    }

    /**
     * This method is used to check for Data Connecton is on or not.
     * 
     * @return boolean status of data connection.
     */
    public boolean isNetworkConnectionOn() {
        // Besides answering, a false result has side effects: the no-network alert appears and an
        // analytics event is sent, so callers need not show their own error.
        boolean isNetworkAvailable = true;
        if (!NetworkUtil.hasConnectivity()) {
            showExitDialog();
            isNetworkAvailable = false;
        }

        return isNetworkAvailable;
    }

    protected void reportMakeCall() {
        BobsledApp.getAnalyticsReporter().reportMakeCall(AnalyticsReportHelper.getAnalyticsUID());
    }

    protected void reportNTS(String friendid) {
        BobsledApp.getAnalyticsReporter().reportNTS(AnalyticsReportHelper.getAnalyticsUID(),
                friendid);
    }

    private void showExitDialog() {
        // The no-network condition is reported on every failed check, even when the alert is
        // already on screen.
        BobsledApp.getAnalyticsReporter().reportNoNetworkErrorCondition(
                AnalyticsReportHelper.getAnalyticsUID());

        // Reuses the single alert; show() is skipped while it is visible so repeated taps don't
        // stack windows.
        if (mAlert != null) {
            if (!mAlert.isShowing()) {
                mAlert.show();
            }
        } else {
            mAlert = new CustomAlert(getActivity());
            mAlert.setTitle(R.string.Connection_Error);
            mAlert.setMessage(R.string.connectionErrorMsg);
            // Not cancelable, so the user must press the neutral OK button to close it.
            mAlert.setCancelable(false);
            mAlert.setNeutalBtnText(R.string.btn_ok);
            mAlert.show();
        }
    }

    /**
     * The dialog is built once. Later calls reuse it with the title and message they pass.
     */
    protected void showMessageDialog(int titleResId, int msgResId) {
        if (mCancelCallDialog == null) {
            mCancelCallDialog = new CustomAlert(getActivity());
            mCancelCallDialog.setCancelable(true);
            mCancelCallDialog.setNeutalBtnText(R.string.btn_ok);
            // The listener is attached once at creation, and it closes the dialog only for the
            // neutral button.
            mCancelCallDialog.setOnButtonEvent(mCancelCallListner);
        }
        mCancelCallDialog.setTitle(titleResId);
        mCancelCallDialog.setMessage(msgResId);
        if (!mCancelCallDialog.isShowing()) {
            mCancelCallDialog.show();
        }
    }

    private CustomAlert.OnButtonEvent mCancelCallListner = new CustomAlert.OnButtonEvent() {

        @Override
        public void onButtonClick(int id) {
            // 1 is the neutral (OK) button
            if (1 == id) {
                // Ids other than 1 are ignored, leaving the dialog open.
                if (mCancelCallDialog != null && mCancelCallDialog.isShowing()) {
                    mCancelCallDialog.dismiss();
                }
            }
        }
    };

    /**
     * Returns true only when a primary phone account exists and either it already has a country id
     * or the fragment is not attached. Otherwise it shows the country picker and returns false.
     * Picking a country saves it but does not resume the call, so the user has to start the call
     * again.
     */
    public boolean checkHomeCountry() {
        AccountManager mAccountManager = BobsledApp.getAccountManager();
        boolean status = false;
        PhoneAccount phoneAccount = mAccountManager.getPrimaryPhoneAccount();
        // With no primary phone account this branch is never taken, so the picker appears even
        // though setCountryPreference will then have no account to update.
        if (phoneAccount != null && (phoneAccount.getCountryId() != null || !isAdded())) {
            status = true;
        } else {
            if (mCountryListDialog == null) {
                // Adapter and dialog are created together on first need; later failures reuse them
                // and only call show().
                List<CountryInfo> list = BobsledApp.getCountryInfoManager().getCountryInfoList();
                mCountryAdapter = new CountryAdapter(getActivity(), list,
                        CountryAdapter.SelectionMode.USER);

                mCountryListDialog = DialogUtil.getCountryListDialog(mCountryAdapter,
                        R.drawable.tick_black, mCoutryDialogListner, R.string.dialpad_title);
            }
            mCountryListDialog.show();
        }
        return status;
    }

    private DialogInterface.OnClickListener mCoutryDialogListner =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the clicked row's position in mCountryAdapter.
                    setCountryPreference(which);
                }
            };

    /**
     * The account's country id is updated only when a primary phone account exists, but the dial
     * pad country is saved either way. This is the value that callPstn later reads through
     * getCountryId() as the parsing region.
     */
    protected void setCountryPreference(int which) {
        CountryInfo countryInfo = mCountryAdapter.getItem(which);

        AccountManager mAccountManager = BobsledApp.getAccountManager();
        PhoneAccount pstnPrimaryAccount = mAccountManager.getPrimaryPhoneAccount();
        if (pstnPrimaryAccount != null) {
            pstnPrimaryAccount.setCountryId(countryInfo.getId());
            mAccountManager.setAccount(pstnPrimaryAccount);
        }
        BobsledApp.getUserSettings().setSelectedCountryForDialPad(countryInfo);
    }
    
    /**
     * Call the selected friend
     */
    protected void call(FriendsData mData) {
        if (mData.type == BobsledConst.CONTACT_TYPE_PSTN) {
            String dialInNumber = mData._id;
            // A stored id such as "dialout-pstn-0014155550100" becomes "14155550100"; ids without
            // the prefix are dialed unchanged.
            if (dialInNumber.startsWith("dialout-pstn-00")) {
                dialInNumber = dialInNumber.substring("dialout-pstn-00".length());                
            }
            callPstnNumber(mData, dialInNumber);
        } else if (mData.type == BobsledConst.CONTACT_TYPE_CONTACT) {
            // selectedNumber may be null, in which case callPstn looks the number up in the device
            // contacts.
            callPstn(mData, mData.selectedNumber);
        } else if (mData.type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
            callToFriend(mData);
        }
    }
    
    /**
     * Index order 0 to 5: call, voice message, profile, favorite toggle, invite, chat. Any other
     * index is ignored. For the invite, the contact's _id is passed as the phone number argument.
     */
    protected void doAction(int itemId, FriendsData mData) {
        switch(itemId) {
            case 0:
                call(mData);
                break;
            case 1:
                startVoiceMessageActivity(mData);
                break;
            case 2:
                startProfileActivity(mData);
                break;
            case 3:
                addRemoveFav(mData);
                break;
            case 4:
                invitetoBobsled(mData._id);
                break;
            case 5:
                startChat(mData);
                break;
            default:
                break;
        }
    }
    
    protected void callPstn(FriendsData mData, String numberToCall) {

        // When this fails, the country picker is already on screen and nothing else happens, so
        // there is no network or login prompt on that tap.
        if (checkHomeCountry()) {
            // The place-call click is reported only when the phone is idle; taps that reopen or
            // are blocked by an active call or voicemail are not counted.
            if (!DataMngr.getMngr().isCallInProgress()
                    && !DataMngr.getMngr().isVoiceMailOn()) {
                BobsledApp.getAnalyticsReporter().reportPlaceCallClick(
                        AnalyticsReportHelper.getAnalyticsUID(), numberToCall);
            }

            if (isNetworkConnectionOn()) {
                // Not logged in: the state is logged and the SDK supplies its own reason title and
                // message, falling back to the given string ids.
                if (!SDKDelegate.getInstance().state.isLoggedIn()) {
                    SDKDelegate.getInstance().state.LogState();
                    BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
                            AnalyticsReportHelper.getAnalyticsUID());
                    showMessageDialog(SDKDelegate.getInstance().getReasonTitleId(
                            R.string.sdk_connection_issue_type),
                            SDKDelegate.getInstance().getReasonMessageId(
                                    R.string.sdk_logging_in_message));
                } else {
                    String SelectedNumber = numberToCall;

                    if (SelectedNumber == null) {
                        // The projection order makes column 2 the "data1" column, which is the
                        // value read as the number below.
                        String[] proj = new String[] { "_id", "data2", "data1", };
                        Cursor cursor = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
                                "contact_id = ?", new String[] { mData._id }, null);

                        if (cursor != null) {
                            // Only the first phone row of the contact is used when it has several
                            // numbers.
                            if (cursor.moveToFirst()) {
                                SelectedNumber = cursor.getString(2);
                            }
                            cursor.close();

                        }
                    }

                    // The missing-number toast is checked before call state, so it appears even
                    // during an active call.
                    if (SelectedNumber == null) {
                        Toast.makeText(getActivity(),
                                "There is no phone number attached with this contact!",
                                Toast.LENGTH_LONG).show();
                    } else if (DataMngr.getMngr().isCallInProgress()) {
                        // Tapping the contact already in the call brings the existing
                        // CallingActivity forward with the live call's data instead of dialing
                        // again; any other contact gets the cancel-call dialog.
                        if (mData._id.equalsIgnoreCase(DataMngr.getMngr().getRawId())) {
                            Intent bIntent = new Intent(getActivity(), CallingActivity.class);
                            bIntent.putExtra("profileinfo", DataMngr.getMngr().getmCIPFriendInfo());
                            bIntent.putExtra("row_id", DataMngr.getMngr().getRawId());
                            bIntent.putExtra("call_type", DataMngr.getMngr().getCallType());
                            bIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(bIntent);
                        } else {
                            showMessageDialog(R.string.Dialog_title_cancellCall,
                                    R.string.Dialog_cancelCall_message);
                        }
                    } else if (DataMngr.getMngr().isVoiceMailOn()) {
                        Toast.makeText(getActivity(), R.string.vmail_progress, Toast.LENGTH_SHORT)
                                .show();
                    } else {

                        try {
                            AccountManager mAccountManager = BobsledApp.getAccountManager();
                            PhoneAccount phoneAccount = mAccountManager.getPrimaryPhoneAccount();

                            // Normalization runs in a fixed order: letters become digits, then
                            // only the dialable part is kept, then the result is parsed in the
                            // account's country region. Example: a number that parses as valid
                            // with country code 1 and national number 2025550143 becomes
                            // "12025550143", with no plus sign.
                            SelectedNumber = PhoneNumberUtils
                                    .convertKeypadLettersToDigits(SelectedNumber);
                            
                            SelectedNumber = PhoneNumberUtils.extractNetworkPortion(SelectedNumber);
                            
                            // A non-null primary account is expected here because checkHomeCountry
                            // passed.
                            String Prefix = phoneAccount.getCountryId();

                            Phonenumber.PhoneNumber FriendsLocal = null;

                            FriendsLocal = PhoneNumberUtil.getInstance().parse(SelectedNumber,
                                    Prefix);

                            if (PhoneNumberUtil.getInstance().isValidNumberForRegion(FriendsLocal,
                                    Prefix)) {
                                
                                String countryCode = FriendsLocal.getCountryCode()+"";  
                                SelectedNumber = countryCode
                                        + FriendsLocal.getNationalNumber();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Strips a leading plus kept by an unparsed international number, for
                        // example "+442071838750" becomes "442071838750". The length guard leaves
                        // "+" and "+1" as they are.
                        if (SelectedNumber != null && SelectedNumber.startsWith("+") && SelectedNumber.length() > 2 ) {
                        	SelectedNumber = SelectedNumber.substring(1);
                        }
                        
                        // Sets the SDK's call-action flag before the calling screen starts.
                        SDKDelegate.getInstance().state.setCallAction(true);
                        BobsledApp.getAnalyticsReporter().reportMakeCall(
                                AnalyticsReportHelper.getAnalyticsUID());
                        Intent bIntent = new Intent(getActivity(), CallingActivity.class);
                        // This path passes the contact's profile and row id along with the
                        // normalized number, unlike callPstnNumber.
                        bIntent.putExtra("call_type", 3);
                        bIntent.putExtra("pstn_number", SelectedNumber);
                        bIntent.putExtra("Call.inprogress", false);
                        bIntent.putExtra("profileinfo", mData);
                        bIntent.putExtra("row_id", mData._id);
                        startActivity(bIntent);
                    }
                }
            }
        }
    }

    /**
     * Dials a raw number taken from a dial-out id. It runs the same country, network, login and
     * call-state checks as callPstn but does no number lookup or normalization.
     */
    private void callPstnNumber(FriendsData friendData, String number) {

        if (checkHomeCountry()) {
            if (!DataMngr.getMngr().isCallInProgress()
                    && !DataMngr.getMngr().isVoiceMailOn()) {
                BobsledApp.getAnalyticsReporter().reportPlaceCallClick(
                        AnalyticsReportHelper.getAnalyticsUID(), number);
            }

            if (isNetworkConnectionOn()) {
                if (!SDKDelegate.getInstance().state.isLoggedIn()) {
                    SDKDelegate.getInstance().state.LogState();
                    BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
                            AnalyticsReportHelper.getAnalyticsUID());
                    showMessageDialog(SDKDelegate.getInstance().getReasonTitleId(
                            R.string.sdk_connection_issue_type),
                            SDKDelegate.getInstance().getReasonMessageId(
                                    R.string.sdk_logging_in_message));
                } else if (DataMngr.getMngr().isCallInProgress()) {
                    // Matches the active call by the raw id stored in DataMngr, the same as in
                    // callPstn.
                    if (friendData._id.equalsIgnoreCase(DataMngr.getMngr().getRawId())) {
                        Intent bIntent = new Intent(getActivity(), CallingActivity.class);
                        bIntent.putExtra("profileinfo", DataMngr.getMngr().getmCIPFriendInfo());
                        bIntent.putExtra("row_id", DataMngr.getMngr().getRawId());
                        bIntent.putExtra("call_type", DataMngr.getMngr().getCallType());
                        bIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(bIntent);
                    } else {
                        showMessageDialog(R.string.Dialog_title_cancellCall,
                                R.string.Dialog_cancelCall_message);
                    }
                } else if (DataMngr.getMngr().isVoiceMailOn()) {
                    Toast.makeText(getActivity(), R.string.vmail_progress, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    BobsledApp.getAnalyticsReporter().reportMakeCall(
                            AnalyticsReportHelper.getAnalyticsUID());
                    SDKDelegate.getInstance().state.setCallAction(true);
                    Intent bIntent = new Intent(getActivity(), CallingActivity.class);
                    // Only the number is passed; no profile or row id goes to CallingActivity on
                    // this path.
                    bIntent.putExtra("call_type", 2);
                    bIntent.putExtra("pstn_number", number);
                    bIntent.putExtra("Call.inprogress", false);
                    startActivity(bIntent);
                }
            }
        }
    }

    /**
     * Shared launch for app-to-app calls. It reports a make-call and an NTS event for the friend,
     * raises the call-action flag, and reuses an existing CallingActivity through CLEAR_TOP.
     */
    private void startCallingActivity(FriendsData mData, boolean Call_inprogress) {
        reportMakeCall();
        reportNTS(mData._id);
        SDKDelegate.getInstance().state.setCallAction(true);
        Intent bIntent = new Intent(getActivity(), CallingActivity.class);
        bIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bIntent.putExtra("profileinfo", mData);
        bIntent.putExtra("Call.inprogress", Call_inprogress);
        startActivity(bIntent);
    }

    /**
     * Calls a Facebook friend through the SDK. Unlike the phone paths it needs no home country, so
     * checkHomeCountry is not consulted.
     */
    protected void callToFriend(FriendsData mData) {

        if (!DataMngr.getMngr().isCallInProgress()
                && !DataMngr.getMngr().isVoiceMailOn()) {
            BobsledApp.getAnalyticsReporter().reportPlaceCallClick(
                    AnalyticsReportHelper.getAnalyticsUID(), mData._id);
        }
        if (isNetworkConnectionOn()) {
            if (!SDKDelegate.getInstance().state.isLoggedIn()) {
                SDKDelegate.getInstance().state.LogState();
                BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
                        AnalyticsReportHelper.getAnalyticsUID());
                showMessageDialog(SDKDelegate.getInstance().getReasonTitleId(
                        R.string.sdk_connection_issue_type),
                        SDKDelegate.getInstance().getReasonMessageId(
                                R.string.sdk_logging_in_message));
            } else if (DataMngr.getMngr().isCallInProgress()) {

                // The active call's friend is taken from its stored profile. If that profile or
                // either id is null, the call is treated as the same friend.
                String mID = null;
                if (DataMngr.getMngr().getmCIPFriendInfo() != null) {
                    mID = DataMngr.getMngr().getmCIPFriendInfo()._id;
                }

                if (mID != null && mData._id != null && !mID.equals(mData._id)) {
                    showMessageDialog(R.string.Dialog_title_cancellCall,
                            R.string.Dialog_cancelCall_message);
                } else {
                    // For the same friend this reopens the calling screen with the tapped
                    // contact's data, not the stored call data, and with Call.inprogress false.
                    Intent bIntent = new Intent(getActivity(), CallingActivity.class);
                    bIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    bIntent.putExtra("profileinfo", mData);
                    bIntent.putExtra("Call.inprogress", false);
                    startActivity(bIntent);
                }
            } else if (DataMngr.getMngr().isVoiceMailOn()) {
                Toast.makeText(getActivity(), R.string.vmail_progress, Toast.LENGTH_SHORT)
                        .show();
            } else {
                startCallingActivity(mData, false);
            }
        }
    }

    /**
     * Recording is blocked while a call or a voicemail is active. No network or login check is
     * made before opening the recorder.
     */
    protected void startVoiceMessageActivity(FriendsData mData) {
        if (DataMngr.getMngr().isCallInProgress()) {
            showMessageDialog(R.string.Dialog_title_cancellCall,
                    R.string.Dialog_cancelCall_message);
        } else if (DataMngr.getMngr().isVoiceMailOn()) {
            Toast.makeText(getActivity(), R.string.vmail_progress, Toast.LENGTH_SHORT).show();
        } else {
            Intent bIntent = new Intent(getActivity(), VoiceMessage.class);
            bIntent.putExtra("profileinfo", mData);
            startActivity(bIntent);
        }
    }

    protected void startProfileActivity(FriendsData mData) {

        // Phone-book and dial-out contacts share one info screen; other types open nothing.
        if ((mData.type == BobsledConst.CONTACT_TYPE_CONTACT)
                || (mData.type == BobsledConst.CONTACT_TYPE_PSTN)) {
            Intent bIntent = new Intent(getActivity(), PhoneContactInfoActivity.class);
            bIntent.putExtra("profileinfo", mData);
            startActivity(bIntent);
        } else if (mData.type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
            Intent bIntent = new Intent(getActivity(), FacebookContactInfoActivity.class);
            bIntent.putExtra("profileinfo", mData);
            startActivity(bIntent);
        }
    }

    /**
     * Toggles the favorite flag on the row matched by account_id and uid, and returns true when at
     * least one row changed. An empty accountId returns false without touching the database.
     */
    protected boolean addRemoveFav(FriendsData mData) {
        boolean success = false;
        if (!TextUtils.isEmpty(mData.accountId)) {            
            String where = "account_id = ? AND uid = ? ";
            String[] whereArgs = new String[] {
                    mData.accountId, mData._id
            };
            int rows = 0;
            ContentResolver cr = getActivity().getContentResolver();
            // Setting a favorite: Facebook rows only have their flag updated, while phone-book
            // contacts get a full row written, since they may not have one yet. Dial-out contacts
            // fall through with rows 0, so the result is false.
            if (mData.isFavorite != 1) {
                if (mData.type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
                    ContentValues values = new ContentValues();
                    values.put("isFavorite", true);
                    rows = cr.update(DBConstants.URI_CONTACTS, values, where, whereArgs);
                } else if (mData.type == BobsledConst.CONTACT_TYPE_CONTACT) {
    
                    ContentValues values = new ContentValues();
                    values.put("isFavorite", true);
                    values.put("account_id", mData.accountId);
                    values.put("uid", mData._id);
                    values.put("name", ""); //$NON-NLS-1$
                    values.put("online", ""); //$NON-NLS-1$
                    values.put("status", ""); //$NON-NLS-1$
                    values.put("imageurl", ""); //$NON-NLS-1$
                    values.put("pic", ""); //$NON-NLS-1$
                    values.put("isdeleted", false);
                    // Stored type 3 is the value this table uses for phone-book favorites written
                    // here.
                    values.put("type", 3);
                    
                    rows = cr.update(DBConstants.URI_CONTACTS, values, where, whereArgs);
                    
                    // The insert's result is not checked; it is counted as one row so the method
                    // reports success.
                    if (rows == 0) {
                        // no existing record to update, so insert one
                        cr.insert(DBConstants.URI_CONTACTS, values);
                        rows = 1;
                    }
                }
            } else {

                // Removing a favorite only clears the flag and leaves the row in place.
                ContentValues values = new ContentValues();
                values.put("isFavorite", false);
                rows = cr.update(DBConstants.URI_CONTACTS, values, where, whereArgs);
            }
            if (rows > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Opens a Facebook wall-post dialog inviting the contact, with a tracking link built from the
     * user's Facebook id and the given id. Results are reported only through toasts in the
     * listener.
     */
    protected void invitetoBobsled(String mPhoneNumber) {

        String message = "You are invited to use Bobsled";
        String caption = "Bobsled by Example Carrier";
        String description = "Bobsled lets you call your Facebook friends "
                + "and any mobile or landline number in the U.S., " + "Canada or Puerto Rico.";
        String name = "I'm using Bobsled to make free calls to my friends";

        String yourFBId = null;
        String mAccessToken = null;

        // With no Facebook account, both the id and the token stay null, and String.format writes
        // "null" into the link.
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();

        if (account != null) {
            yourFBId = account.getUserId();
        }

        if (account != null) {
            mAccessToken = account.getToken();
        }

        String link = String.format(
                "http://invite.example/start/?mt=pst&tu=Viral&s=%s&u=%s&st1=AppAnnouncement&st2=PostToCallerWall&st3=AndroidHDN",
                yourFBId, mPhoneNumber);

        String mActionJson = null;

        BobsledApp.getAnalyticsReporter().reportShareVringToCallerWallOpen(
                AnalyticsReportHelper.getAnalyticsUID());

        try {
            // Builds the action object {"name":"Get Started","link":link}; if that fails, null is
            // passed as the action.
            JSONStringer ACTION_JSON = new JSONStringer().object().key("name")
                    .value("Get Started").key("link").value(link).endObject();

            mActionJson = ACTION_JSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Post on FaceBook Wall
        FacebookPublisher.publish(getActivity(), mAccessToken, mPhoneNumber, message, caption,
                description, name, null, link, mActionJson, new Facebook.DialogListener() {

                    @Override
                    public void onFacebookError(FacebookError e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(DialogError e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle values) {
                        // Success is shown only when the completion bundle carries a post_id;
                        // completing without one shows nothing.
                        if (values.getString("post_id") != null) {
                            Toast.makeText(getActivity(), R.string.Fb_post_success, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    // A cancelled dialog gives no feedback.
                    @Override
                    public void onCancel() {
                    }
                });
    }
    
    /**
     * Opens chat with the contact's profile, without checking network, login or call state.
     */
    private void startChat(FriendsData friendsData) {
        Intent bIntent = new Intent(getActivity(), ChatActivity.class);
        bIntent.putExtra("profileinfo", friendsData);
        startActivity(bIntent);
    }
}
