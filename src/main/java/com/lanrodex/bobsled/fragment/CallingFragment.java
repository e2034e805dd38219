/*
 * Drives the screen for one voice call, outgoing or incoming, by combining the shared SDKDelegate
 * call state with DataMngr's in-progress snapshot. onCreate reads the call type and number from
 * the arguments, or from DataMngr when a call is already running, and normalizes the number.
 * onActivityCreated then either places a call, re-attaches to a running one, or registers a
 * delegate for an incoming one. The SDK reports progress through UIUpdateDelegate callbacks, which
 * post label and timer updates to the main thread through a Handler. Ending a call resets audio
 * routing, updates SDK and DataMngr state and closes the host activity. A voicemail recorded past
 * its introduction is first uploaded and published to Facebook, and a follow-up message step runs
 * before the activity closes.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.fbutil.FacebookPublisher;
import com.facebook.android.fbutil.VmailUrlGeneratorCallBack;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.urbanairship.UAirship;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.datastore.UserSettings;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.UIUpdateDelegate;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.service.IRemoteService;
import com.lanrodex.bobsled.service.IRemoteServiceCallback;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.DialogUtil;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.view.MissedCalMsg;
import com.lanrodex.bobsled.widget.CustomAlert;
import com.lanrodex.bobsled.widget.DialerGrid;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 
 * CallingFragment - calling user interface
 * 
 */

public class CallingFragment extends Fragment implements View.OnClickListener, UIUpdateDelegate,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument keys read in onCreate. When EXTRA_CALL_TYPE is absent the call type defaults to 1.
	 */
	public static final String EXTRA_PSTN_NUMBER = "pstn_number";
	public static final String EXTRA_CALL_TYPE = "call_type";
	/**
	 * updateUI reads this key again through the literal "row_id", so the two must stay equal.
	 */
	public static final String EXTRA_CONTACT_ROW_ID = "row_id";

	private static final String TAG = CallingFragment.class.getSimpleName();
	/**
	 * The loader with this id is started in onResume only for type 1 calls, and onCreateLoader
	 * builds a loader only for that combination.
	 */
	private static final int LOADER_CONTACT_STATUS_ID = 1;
	/**
	 * Passed to setUpdateThrottle, so content changes re-deliver the status cursor at most once
	 * every 2000 ms.
	 */
	private static final int LOADER_THROTTLE_TIMEOUT = 2000; // ms
	// Voicemail introduction message played right after call (ms).
	private static final int VMAIL_INTRODUCTION_MESSAGE_DURATION = 8900;

	// ui elements
	private TextView mNumberTextView;
	/**
	 * Created in onCreate on the main thread. runOnUiThread posts to it so that SDK, binder and
	 * worker callbacks touch views on that thread.
	 */
	private Handler mHandler;
	private TextView mCallInfoView;
	private ImageButton mCallSpeakerView;
	private TextView mCallPstnNumberView;
	private ImageButton mCallMuteView;
	private Button mCallEndView;
	private TextView mCallStatusView;
	private Chronometer mCallTimerView;
	private ImageView mIdentifierView;
	private ImageView mProfileImageView;
	private ProgressBar mProgressBarView;
	private ImageView mOnlineStatusView;
	private TextView mFriendNameView;
	/**
	 * Profile of the other party. E164Format rewrites its _id for numbers, sendBroadcast stores it
	 * in DataMngr, and onLoadFinished may replace it with a fresh row.
	 */
	private FriendsData mFriendsData = null;
	/**
	 * Holds the raw number from the arguments until E164Format replaces it with the international
	 * display form.
	 */
	private String mPstnNumber = null;
	/**
	 * Localized label such as "Mobile", set only for type 3 calls and shown by setNumber.
	 */
	private String mPhoneNumberType = null;
	private String mRowId;
	private AudioManager mAudioManager;
	private IntentFilter mBroadcastFilter = null;
	/**
	 * Set when the voicemail upload starts. mRunnable then leaves the activity open so the upload
	 * and publish callbacks can close it themselves.
	 */
	private boolean isPostingAudioMessage = false;
	/**
	 * Epoch milliseconds the call timer counts from. It stays -1 until startChronometer runs.
	 */
	private long mIntialTime = -1;
	/**
	 * Built in startChronometer and read by the tick listener. The pattern pads each time part to
	 * at least two digits.
	 */
	private DecimalFormat mDecimalFormatter;
	private ContentResolver mResolver;
	private SlidingDrawer mDrawerView;
	// 1 = Facebook, 2 = PSTN, 3 = phone contact
	public int mCallType;
	private DialerGrid mDialerGridView;
	ContactActionFragment mContactActionFragment;
	/**
	 * Created anew on every onResume by initService and unbound in onPause.
	 */
	private AdditionServiceConnection mConnection;
	private CustomAlert mAlert;
	/**
	 * Progress dialog shared by the voicemail upload and the follow-up message step. PosttoWall
	 * creates it.
	 */
	private DialogUtil mProgress;
	/**
	 * Saved in onAttach so finish, toasts and the publish flow can still reach the activity
	 * through getLastActivity where getActivity may already return null.
	 */
	private Activity mActivity;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	private Activity getLastActivity() {
		return mActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		UserSettings settings = BobsledApp.getUserSettings();
		mHandler = new Handler();

		// The resolver is kept for the contact and history queries, which run before any view
		// exists.
		mResolver = getActivity().getContentResolver();

		// Audio manager
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// broadcast reciever for data change
		mBroadcastFilter = new IntentFilter("com.lanrodex.bobsled.OnDataCahged");
		// One filter covers the app's own data-change action and headset plug events.
		// mBroadcastReceiver tells them apart by action.
		mBroadcastFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		FragmentManager fm = getFragmentManager();
		// Shared helper fragment, looked up by this class name. Its network check gates button
		// clicks and the voicemail upload.
		mContactActionFragment = ContactActionFragment.findOrCreateActionFragment(fm,
				getClass().getName());

		mCallType = args.getInt(EXTRA_CALL_TYPE, 1);
		// The call type is published to the shared SDK state before any branch depends on it.
		SDKDelegate.getInstance().state.setCallType(mCallType);

		// Decides whether call data comes from the arguments (new call) or from the DataMngr
		// snapshot that sendBroadcast wrote (screen recreated during a call).
		boolean callInProgress = DataMngr.getMngr().isCallInProgress();
		if (mCallType == 2) {
			mFriendsData = null;
			if (!callInProgress) {
				mPstnNumber = args.getString(EXTRA_PSTN_NUMBER);
				if (mPstnNumber == null) {
					// Returning here skips E164Format. onActivityCreated repeats the null check so
					// that it does not go on to place a call.
					finish();
					return;
				}
				mFriendsData = FriendsData.fromPstnNumber(mPstnNumber);

			} else {
				// On re-attach the friend snapshot is reused, and its name field supplies the
				// number.
				mFriendsData = DataMngr.getMngr().getmCIPFriendInfo();
				mPstnNumber = mFriendsData.name;
			}
			// Records the last dialled entry as a plain number rather than a contact, with an
			// empty contact id.
			settings.setisLastDialledContact(false, "");
			settings.setLastDialledNumber(mPstnNumber);

		} else if (mCallType == 3 && !callInProgress) {
			mRowId = args.getString(EXTRA_CONTACT_ROW_ID);
			mPstnNumber = args.getString(EXTRA_PSTN_NUMBER);
			settings.setLastDialledNumber(mPstnNumber);
			settings.setisLastDialledContact(true, mRowId);
			// The profile is resolved from the contact row id. If that fails, the serialized
			// "profileinfo" argument is used instead.
			mFriendsData = FriendsData.fromPhoneContactId(getActivity(), mRowId);
			if (mFriendsData == null) {
				mFriendsData = (FriendsData) args.getSerializable("profileinfo");
			}

			if (mFriendsData != null) {
				// This must run before E164Format, because getPhoneNumberType compares against the
				// raw dialled text.
				mPhoneNumberType = getPhoneNumberType(mFriendsData._id);
			}

		} else {
			// Type 1 calls, and type 3 calls already in progress, take the profile serialized
			// under "profileinfo".
			mFriendsData = (FriendsData) args.getSerializable("profileinfo");
		}
		// Runs last for every call type. It only acts when a number was set.
		E164Format();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calling_fragment, container, false);

		mDrawerView = (SlidingDrawer) view.findViewById(R.id.drawer);

		mNumberTextView = (TextView) view.findViewById(R.id.dialer_text);

		mDialerGridView = (DialerGrid) view.findViewById(R.id.dialer_grid);

		// Links the dialer grid to the number text view above it.
		mDialerGridView.setDisplayTextView(mNumberTextView);

		mProfileImageView = (ImageView) view.findViewById(R.id.call_image);
		mFriendNameView = (TextView) view.findViewById(R.id.call_name);
		mCallStatusView = (TextView) view.findViewById(R.id.call_state);
		mCallPstnNumberView = (TextView) view.findViewById(R.id.call_number);
		mCallMuteView = (ImageButton) view.findViewById(R.id.call_mute);
		mCallSpeakerView = (ImageButton) view.findViewById(R.id.call_loudspeaker);

		mCallEndView = (Button) view.findViewById(R.id.call_end);
		mCallTimerView = (Chronometer) view.findViewById(R.id.call_timer);
		mIdentifierView = (ImageView) view.findViewById(R.id.call_identifier);
		// Placeholder until the timer starts. The tick listener then overwrites this text on every
		// tick.
		mCallTimerView.setText("00:00:00");
		mCallInfoView = (TextView) view.findViewById(R.id.calling_info_text);
		mOnlineStatusView = (ImageView) view.findViewById(R.id.call_online_status);
		mProgressBarView = (ProgressBar) view.findViewById(R.id.call_progress);

		mCallSpeakerView.setOnClickListener(this);

		// When the screen is recreated mid-call, the toggles show the real speaker state from
		// AudioManager and the mute flag kept in DataMngr.
		if (DataMngr.getMngr().isCallInProgress()) {
			
			mCallSpeakerView.setSelected(mAudioManager.isSpeakerphoneOn());
			mCallMuteView.setSelected(DataMngr.getMngr().isMicMute());
		} else {
			mCallSpeakerView.setSelected(false);
		}
		mCallEndView.setOnClickListener(this);
		mCallMuteView.setOnClickListener(this);

		Typeface typeface = DataMngr.getMngr().getTitleTextType();
		Typeface subTypeface = DataMngr.getMngr().getSubTextType();

		// The custom typefaces are optional. When DataMngr has none, the layout's default fonts
		// stay.
		if (typeface != null) {
			mFriendNameView.setTypeface(typeface);
			mCallInfoView.setTypeface(typeface);
			mCallEndView.setTypeface(typeface);
		}
		if (subTypeface != null) {
			mCallStatusView.setTypeface(subTypeface);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A PSTN screen opened without a number is already finishing from onCreate.
		if (mCallType == 2 && mPstnNumber == null) {
			return;
		}

		// Fills name, image and number views before any branch, including the teardown branch.
		updateUI();
		// The screen can be opened with "Call.inprogress" only to tear a call down. That path
		// stops ringing, ends any active VoIP call, clears the flags, marks the SDK ready and
		// closes the activity.
		if (getArguments().getBoolean("Call.inprogress", false)) {

			SDKDelegate.getInstance().api.stopRinging();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			DataMngr.getMngr().setCallInProgress(false);
			resetSpeaker();
			SDKDelegate.getInstance().state.setCallAction(true);
			SDKDelegate.getInstance().state.setVoipReady();
			finish();

		} else {

			// A true call action means the outgoing flow, and false means an incoming call is
			// being handled.
			if (SDKDelegate.getInstance().state.isCallAction()) {
				if (!DataMngr.getMngr().isCallInProgress()) {
					// The SDK receives the friend data before makingcall starts the call.
					SDKDelegate.getInstance().api.setData(mFriendsData);
					Log.i("LANRODEX", "making call");
					makingcall();

				} else {

					// Re-attached to a running call, so the labels are restored from the SDK
					// state. In call and in voicemail also restart the timer from DataMngr's start
					// time.
					if (SDKDelegate.getInstance().state.isInCall()) {
						mCallInfoView.setText(getString(R.string.incall));
						mCallStatusView.setText(getString(R.string.incall));
						startChronometer();
					} else if (SDKDelegate.getInstance().state.isGivingCall()) {
						mCallInfoView.setText(getString(R.string.ringing));
						mCallStatusView.setText(getString(R.string.ringing));
					} else if (SDKDelegate.getInstance().state.isAttemptingCall()) {
						mCallInfoView.setText(getString(R.string.calling));
						mCallStatusView.setText(getString(R.string.calling));
					} else if (SDKDelegate.getInstance().state.isInVoicemailCall()) {
						mCallInfoView.setText(getString(R.string.invmail));
						mCallStatusView.setText(getString(R.string.invmail));
						startChronometer();
					}
				}
			} else {

				// Registers mReceiverUiDelegate, so incoming-call progress updates this screen.
				receiveCall();

				// The screen was recreated while an incoming call was still being set up, so it
				// shows ringing straight away.
				if (DataMngr.getMngr().isCallInProgress()) {
					// force UI refresh
					if (SDKDelegate.getInstance().state.isAttemptingCall()) {
						mCallInfoView.setText(getString(R.string.ringing));
						mCallStatusView.setText(getString(R.string.ringing));
						Log.i("TEST", "voip_statemachine ringing");
					}
				}
			}
			// Despite its name, this only writes the call snapshot into DataMngr, so that a
			// recreated screen takes the re-attach path.
			sendBroadcast();
		}
	}

	/**
	 * Teardown call UI.
	 */
	private void finish() {

		// Uses the activity saved in onAttach and does nothing if there is none.
		Activity activity = getLastActivity();
		if (activity != null)
			activity.finish();
	}

	/**
	 * Convert phone number to E164 format
	 */
	private void E164Format() {

		// Example: raw "1 (415) 555-0100" becomes digits 14155550100. These are parsed as
		// "+14155550100", giving E164 "+14155550100" and _id "14155550100". mPstnNumber then
		// becomes the international form "+1 415-555-0100", and _id becomes
		// "dialout-pstn-0014155550100".
		if (mPstnNumber != null) {
			try {

				AccountManager accountManager = BobsledApp.getAccountManager();
				PhoneAccount account = accountManager.getPrimaryPhoneAccount();

				PhoneNumberUtil phoneNumberUtils = PhoneNumberUtil.getInstance();
				String pstnNumber = PhoneNumberUtils.extractNetworkPortion(mPstnNumber);
				// The prefixed plus makes the digits parse as if they start with a country calling
				// code.
				Phonenumber.PhoneNumber phoneNumber = phoneNumberUtils.parse("+" + pstnNumber, account.getCountryId());
				mPstnNumber = phoneNumberUtils.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
				// _id first takes the E164 digits without the plus. The line after the display
				// formatting adds the dial-out prefix to it.
				if (mPstnNumber.startsWith("+")) {
					mFriendsData._id = mPstnNumber.substring(1);
				}

				mPstnNumber = phoneNumberUtils.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				mFriendsData._id = "dialout-pstn-00" + mFriendsData._id;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Retieve contact phone number type (eg., Home, Work, Mobile, etc...).
	 * 
	 * @param _id the id of the contact
	 * @return
	 */
	private String getPhoneNumberType(String _id) {
		// The columns are read by index below: 1 is TYPE and 2 is NUMBER.
		String[] proj = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		// Selects every phone row that belongs to the given contact id.
		Cursor cursor = mResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =  ? ", new String[] { _id }, null);
		String type = null;

		cursor.moveToFirst();
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {

				cursor.moveToPosition(i);
				String cNumber = cursor.getString(2);
				// Stored numbers are normalized first: keypad letters become digits and only the
				// dialable network portion is kept.
				cNumber = PhoneNumberUtils.extractNetworkPortion(PhoneNumberUtils
						.convertKeypadLettersToDigits(cNumber.trim()));
				// mPstnNumber here is still the raw argument, because this runs before E164Format
				// in onCreate. A non-empty stored number matches either by PhoneNumberUtils.compare
				// or by being contained in the dialled text. The first matching row decides the type.
				if (cNumber != null && cNumber.length() > 0 && (PhoneNumberUtils.compare(cNumber, mPstnNumber) || mPstnNumber.contains(cNumber))) {
					type = cursor.getString(1);
					break;
				}

			}
			cursor.close();
		}
		if (type != null) {
			// TYPE holds an integer code. getTypeLabelResource maps it to a string resource, for
			// example the mobile code to "Mobile". When no row matched, null is returned.
			type = getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(Integer.parseInt(type)));
		}

		return type;
	}

	/**
	 * Unlike Activity.runOnUiThread, this always queues the runnable through mHandler and never
	 * runs it inline.
	 */
	private void runOnUiThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	/**
	 * Binding lets AdditionServiceConnection register mCallback, which receives network-drop
	 * notices.
	 */
	private void initService() {
		mConnection = new AdditionServiceConnection();
		Intent serviceIntent = new Intent(getActivity(), CallReceiverService.class);
		getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void updateUI() {
		if (mCallType == 1) {

			// Type 1 calls show the remote profile image and online status. The other types show a
			// phone icon and hide the status.
			if (mFriendsData.profileimageUrl != null) {
				ImageLoader.getInstance().DisplayImage(mFriendsData.profileimageUrl, getActivity(),
						mProfileImageView, mProgressBarView);
			}
			mFriendNameView.setText(mFriendsData.name);
			// The larger image URL is kept as the image view's tag.
			mProfileImageView.setTag(mFriendsData.BigimageUrl);
			updateOnlineStatus();

			mProgressBarView.setVisibility(View.GONE);
			mIdentifierView.setImageResource(R.drawable.facebook_icon);
		} else {
			mIdentifierView.setImageResource(R.drawable.cv_icon_ph);
			mOnlineStatusView.setVisibility(View.INVISIBLE);
			mCallStatusView.setText(getString(R.string.ringing));
			mRowId = getArguments().getString("row_id");

			// Only phone contacts with a row id load a 90 by 90 photo from the contacts provider.
			// All others get the default avatar.
			if (mRowId != null && mCallType == 3) {
				setNumber();

				Utils.loadContactPhoto(getActivity().getContentResolver(), Long.parseLong(mRowId),
						mProfileImageView, mProgressBarView, 90, 90);

			} else {
				mProfileImageView.setImageResource(R.drawable.prof_avatar);
				mProgressBarView.setVisibility(View.INVISIBLE);
			}

			// PSTN calls show the formatted number as the name, as well as on the number line.
			if (mCallType == 2) {
				mFriendNameView.setText(mPstnNumber);
				setNumber();
			} else {
				mFriendNameView.setText(mFriendsData.name);
			}
		}
	}

	/**
	 * Display contact phone number
	 */
	private void setNumber() {
		// Example: the type "Mobile" and number "+1 415-555-0100" display as "Mobile : +1
		// 415-555-0100".
		if (mPhoneNumberType != null) {
			mCallPstnNumberView.setText(mPhoneNumberType + " : " + mPstnNumber);
		} else
			mCallPstnNumberView.setText(mPstnNumber);
		mCallPstnNumberView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// With no network connection, every button on this screen does nothing.
		if (mContactActionFragment.isNetworkConnectionOn()) {
			switch (v.getId()) {

			case R.id.call_mute:

				// The button's selected state stands for mute on. It is also stored in DataMngr so
				// a recreated screen can restore it.
				v.setSelected(!v.isSelected());
				DataMngr.getMngr().setMicMute(v.isSelected());
				makemicMute(v.isSelected());
				break;

			case R.id.call_loudspeaker:
				// Speaker state is not stored. A recreated screen reads it back from AudioManager
				// instead.
				v.setSelected(!v.isSelected());

				makespeakerMute(v.isSelected());
				break;

			case R.id.call_end:
				// Because the flag is set and never cleared here, endCall runs at most once from
				// this button per fragment instance.
				if (!isClicked) {
					isClicked = true;
					endCall();
				}

				break;
			}
		}
	}

	/**
	 * Picks the teardown from the SDK state, checked in this order, and only the first matching
	 * branch runs. Every branch except voicemail posting resets audio and closes the activity.
	 */
	private void endCall() {

		SDKDelegate.getInstance().state.logVoIPState();
		// Clearing the call action first makes later delegate callbacks, such as updateUIInCall,
		// ignore this call.
		SDKDelegate.getInstance().state.setCallAction(false);
		if (SDKDelegate.getInstance().state.isConnectingCall()) {
			SDKDelegate.getInstance().api.stopRinging();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			BobsledApp.getAnalyticsReporter().reportMakeCallCancel(
					AnalyticsReportHelper.getAnalyticsUID());
			finish();
		} else if (SDKDelegate.getInstance().state.isGivingCall()) {
			// Ending while the callee is being rung also reports userAppDataFailure to the SDK
			// before stopping the ring.
			SDKDelegate.getInstance().api.userAppDataFailure();
			SDKDelegate.getInstance().api.stopRinging();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			BobsledApp.getAnalyticsReporter().reportMakeCallCancel(
					AnalyticsReportHelper.getAnalyticsUID());
			finish();
		} else if (SDKDelegate.getInstance().state.isInCall()) {
			BobsledApp.getAnalyticsReporter().reportEndCall(
					AnalyticsReportHelper.getAnalyticsUID());
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			finish();

		} else if (SDKDelegate.getInstance().state.isInVoicemailCall()) {
			BobsledApp.getAnalyticsReporter().reportEndCall(
					AnalyticsReportHelper.getAnalyticsUID());
			BobsledApp.getAnalyticsReporter().reportVmailRecordStop(
					AnalyticsReportHelper.getAnalyticsUID());
			// Only post messages recorded past the introduction message
			long now = System.currentTimeMillis();
			long voidStateTime = SDKDelegate.getInstance().state.getVoidStateTimestamp();
			// Example: if the voicemail state began 12000 ms ago, 12000 > 8900, so the recording
			// is posted and the activity stays open for the upload. At 5000 ms the call simply
			// ends.
			if ((now - voidStateTime) > VMAIL_INTRODUCTION_MESSAGE_DURATION) {
				PosttoWall();
			} else {
				if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
					SDKDelegate.getInstance().api.endCurrentCall();
				}
				resetSpeaker();
				finish();
			}
		} else if (SDKDelegate.getInstance().state.isAnsweringCall()) {
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			finish();

		} else if (SDKDelegate.getInstance().state.isAttemptingVoiceMail()) {
			SDKDelegate.getInstance().api.stopRinging();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			finish();

		} else {
			finish();
		}

		// After the branch, a call still in the attempting state is marked ended. Any other state
		// returns to VoIP ready.
		if (SDKDelegate.getInstance().state.isAttemptingCall()) {
			SDKDelegate.getInstance().state.setVoipCallEnded();
			finish();
		} else {
			SDKDelegate.getInstance().state.setVoipReady();
		}
		// These resets run on every path, whichever branch handled the state above.
		DataMngr.getMngr().setCallInProgress(false);
		if (mCallTimerView != null)
			mCallTimerView.stop();
		// stop ringing tone
		SDKDelegate.getInstance().api.stopRinging();
	}

	/**
	 * Returns true only when it consumed Back by closing the open dialer drawer. Otherwise it
	 * returns false, after cancelling a call that is still attempting or ringing.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mDrawerView.isOpened()) {
			mDrawerView.close();
			handled = true;
		} else {
			Log.d(TAG, "onBackPressed");
			if (SDKDelegate.getInstance().state.isAttemptingCall()
					|| SDKDelegate.getInstance().state.isGivingCall()) {
				Log.d(TAG, "terminate call");
				SDKDelegate.getInstance().api.stopRinging();
				if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
					SDKDelegate.getInstance().api.endCurrentCall();
				}
				resetSpeaker();

				DataMngr.getMngr().setCallInProgress(false);

				SDKDelegate.getInstance().state.setCallAction(false);
				SDKDelegate.getInstance().state.setVoipReady();
			}
		}
		return handled;
	}

	/**
	 * endVmailProcessing calls this from its worker thread with the voicemail link, the player
	 * link and the recipient id used as the publish target.
	 */
	private VmailUrlGeneratorCallBack mGeneratorCallBack = new VmailUrlGeneratorCallBack() {

		@Override
		public void onUrlGenerated(String link, String playerlink, String fbid) {
			if (mProgress != null)
				mProgress.dismissProgress();
			FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
			// If the user cancelled the progress dialog, or no Facebook account exists, nothing is
			// published.
			if (!isCancelled && account != null) {

				String facebookId = account.getUserId();
				String accessToken = account.getToken();
				String action;

				// Builds the action link from the user's own Facebook id and the recipient id.
				String lInk = String
						.format("http://calling.callbird.example/start/?mt=pst&tu=Viral&s=%s&u=%s&st1=AppAnnouncement&st2=PostToCallerWall&st3=AndroidHDN",
								facebookId, fbid);

				
				try {
					// Produces a JSON object with "name" and "link". The action is null if the
					// stringer throws.
					action = new JSONStringer().object().key("name").value("Get Started").key("link")
							.value(lInk).endObject().toString();
				} catch (JSONException e) {
					action = null;
					e.printStackTrace();
				}

				// The outcome of publishing arrives in mDialogListener, which always continues to
				// startMisedCallDialog.
				FacebookPublisher.publish(getLastActivity(), accessToken, fbid,
						"Callbird Voice Message",
						"Callbird by Example Mobile",
						"Callbird lets you make free calls to your friends",
						"I left you a voice message. Click here to listen.", link, playerlink, action,
						mDialogListener);
			}
		}

	};

	private void PosttoWall() {
		
		
		// Posting needs a resumed fragment and a network connection. Otherwise this method does
		// nothing.
		if (isResumed() && mContactActionFragment.isNetworkConnectionOn()) {

			if(mProgress == null){
				mProgress = new DialogUtil();
			}
			
			// Cancelling this dialog runs mPogressCancel, which sets isCancelled and closes the
			// activity.
			mProgress.showProgress("Uploading Voice Message...", getLastActivity());
			mProgress.setOnCancelListener(mPogressCancel);
			isPostingAudioMessage = true;
			BobsledApp.getAnalyticsReporter().reportSendVmailAsPrivateMsgClick(
					AnalyticsReportHelper.getAnalyticsUID());
			BobsledApp.getAnalyticsReporter().reportVmailDialogOpen(
					AnalyticsReportHelper.getAnalyticsUID());

			final Activity activity = getLastActivity();

			// Voicemail processing runs off the main thread. It is keyed by mFriendsData._id,
			// which is the dial-out form for PSTN calls.
			new Thread(new Runnable() {

				@Override
				public void run() {
					SDKDelegate.getInstance().api.endVmailProcessing(mFriendsData._id, activity,
							mGeneratorCallBack);
				}
			}).start();
		}
	}

	/**
	 * Set by the progress cancel listener. It suppresses publishing when the URL callback arrives.
	 */
	private boolean isCancelled = false;

	/**
	 * Shared by both progress dialogs: cancelling either one closes the activity.
	 */
	private DialogInterface.OnCancelListener mPogressCancel = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			isCancelled = true;
			getActivity().finish();
		}
	};

	/**
	 * Every outcome dismisses the progress dialog and moves on to startMisedCallDialog. The error
	 * and cancel paths also end the call and reset audio.
	 */
	Facebook.DialogListener mDialogListener = new Facebook.DialogListener() {

		@Override
		public void onFacebookError(FacebookError e) {
			if (mProgress != null)
				mProgress.dismissProgress();

			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			Toast.makeText(getLastActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			startMisedCallDialog();
		}

		@Override
		public void onError(DialogError e) {
		
			if (mProgress != null)
				mProgress.dismissProgress();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			resetSpeaker();
			Toast.makeText(getLastActivity(), e.getMessage(), Toast.LENGTH_SHORT).show(); 
			startMisedCallDialog();
		}

		@Override
		public void onComplete(Bundle values) {
			
			// A post_id in the result means the post was made. Without one, the result counts as a
			// cancel, which ends the call and resets audio.
			if (values.getString("post_id") != null) {

				Toast.makeText(getLastActivity(), R.string.Fb_post_success, Toast.LENGTH_SHORT)
						.show();
				BobsledApp.getAnalyticsReporter().reportShareVmailToCalleeWallClick(
						mFriendsData._id);
				// Reports a zero-value purchase event to the install tracking library.
				FiksuTrackingManager.uploadPurchaseEvent(getLastActivity(), "", 0.0, "USD");

			} else {
				if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
					SDKDelegate.getInstance().api.endCurrentCall();
				}
				BobsledApp.getAnalyticsReporter().reportCancelVmailClick(
						AnalyticsReportHelper.getAnalyticsUID());
				resetSpeaker();
			}
			if (mProgress != null)
				mProgress.dismissProgress();
			startMisedCallDialog();

		}

		@Override
		public void onCancel() {
			
			if (mProgress != null)
				mProgress.dismissProgress();
			if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
				SDKDelegate.getInstance().api.endCurrentCall();
			}
			// Only the cancel path also returns the SDK to VoIP ready.
			SDKDelegate.getInstance().state.setVoipReady();

			BobsledApp.getAnalyticsReporter().reportCancelVmailClick(
					AnalyticsReportHelper.getAnalyticsUID());
			resetSpeaker();
			startMisedCallDialog();

		}
	};

	/**
	 * The Facebook account's permission chooses the follow-up. "No" only closes the activity.
	 * "Ask" opens MissedCalMsg with the link and default message. "Yes" sends the default message
	 * plus the link. Without an account, the worker runs but takes neither branch.
	 */
	private void startMisedCallDialog() {
		final Activity activity = getLastActivity();
		boolean askMe = false;
		boolean alwaysSend = false;
		boolean neverSendMessage = false;
		String defaultMessage = "";

		AccountManager accManager = BobsledApp.getAccountManager();
		FacebookAccount fbAccount = accManager.getPrimaryFacebookAccount();
		if (fbAccount != null) {
			String permission = fbAccount.getPermission();
			neverSendMessage = FacebookAccount.PERMISSION_NO.equalsIgnoreCase(permission);
			alwaysSend = FacebookAccount.PERMISSION_YES.equalsIgnoreCase(permission);
			askMe = FacebookAccount.PERMISSION_ASK.equalsIgnoreCase(permission);
			defaultMessage = fbAccount.getDefaultMessage();
		}

		if (!neverSendMessage) {

			mProgress.showProgress("Sending Message...", getLastActivity());
			mProgress.setOnCancelListener(mPogressCancel);

			// Final copies of the flags so the worker thread can capture them.
			final boolean finalAskMe = askMe;
			final String finalDefaultMessage = defaultMessage;
			final boolean finalAlwaysSend = alwaysSend;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// createMsg and invite run on this worker thread and are skipped once the
					// fragment is detached.
					if (activity != null && !isDetached()) {
						String url = SDKDelegate.getInstance().api.createMsg();
						if (finalAskMe) {
							Intent intent = new Intent(activity, MissedCalMsg.class);
							intent.putExtra("fb_invite_callback_link", url);
							intent.putExtra("fb_invite_msg", finalDefaultMessage);
							intent.putExtra("fb_invite_friend_name", mFriendsData.name);
							startActivity(intent);
						} else if (finalAlwaysSend) {

							String missMessage = finalDefaultMessage + " " + url;
							SDKDelegate.getInstance().api.invite(missMessage);
							BobsledApp.getAnalyticsReporter().reportPlaceCallClick(
									AnalyticsReportHelper.getAnalyticsUID(),
									SDKDelegate.getInstance().api.getCalleeId());

						}

						// The progress dialog must be dismissed and the activity finished on the
						// main thread, so both are posted there.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mProgress.dismissProgress();
								activity.finish();
							}
						});

					}
				}
			}).start();

		} else {
			activity.finish();
		}
	}

	private boolean isClicked = false;

	/**
	 * Order matters: the SDK state is set to trying and the history row is written before
	 * initiateCall. A result of -2 rolls back the state, clears the DataMngr snapshot and closes
	 * the screen.
	 */
	private void makingcall() {

		SDKDelegate.getInstance().state.setVoipTryingCall();
		SDKDelegate.getInstance().state.setCallAction(true);
		addDialledCalltoHistoryasMissed();
		if (SDKDelegate.getInstance().api.initiateCall(this, "Calling") == -2) {
			SDKDelegate.getInstance().state.setVoipReady();
			SDKDelegate.getInstance().state.setCallAction(false);
			DataMngr.getMngr().setCallInProgress(false);
			DataMngr.getMngr().setmCIPFriendInfo(null);
			finish();
		}
	}

	private void addDialledCalltoHistoryasMissed() {
		// Without an account id on the profile, the database id of the primary phone account is
		// used.
		String accountDbId = mFriendsData.accountId;
		if (accountDbId == null) {
			AccountManager accManager = BobsledApp.getAccountManager();
			Account account = accManager.getPrimaryPhoneAccount();
			accountDbId = Long.toString(accManager.getAccountDatabaseId(account));
		}

		String where;
		Cursor cursor;
		ContentValues values;
		boolean ret = false;
		// PSTN: a contact row keyed by the E164-based _id with type 2 is inserted, unless one
		// already exists.
		if (mCallType == 2) {
			String uid[] = { mFriendsData._id, String.valueOf(2) };
			where = "uid = ? and type = ? ";

			cursor = mResolver.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null, where, uid, null);
			if(cursor.moveToFirst())
				ret = true;
			
			cursor.close();
			if (!ret) {
				values = new ContentValues();
				values.put("uid", mFriendsData._id);
				values.put("account_id", accountDbId);
				values.put("name", mPstnNumber);
				values.put("online", "");
				values.put("status", "");
				values.put("imageurl", "");
				values.put("pic", "");
				values.put("isdeleted", false);
				values.put("type", 2);

				mResolver.insert(DBConstants.URI_CONTACTS, values);
			}
		} else if (mCallType == 3) {
			// Phone contact: the row is keyed by the contact row id, named with that id and
			// inserted with isdeleted true.
			String uid[] = { mRowId, String.valueOf(3) };
			where = "uid = ? AND type = ? ";

			cursor = mResolver.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null, where, uid, null);
			if(cursor.moveToFirst())
				ret = true;
			cursor.close();
			if (!ret) {
				values = new ContentValues();
				values.put("uid", mRowId);
				values.put("account_id", accountDbId);
				values.put("name", mRowId);
				values.put("online", "");
				values.put("status", "");
				values.put("imageurl", "");
				values.put("pic", "");
				values.put("isdeleted", true);
				values.put("type", 3);

				mResolver.insert(DBConstants.URI_CONTACTS, values);
			}
		}

		// Every call adds one conversation row with type 2 and the current time. Phone contacts
		// also store the dialled number in last_mess.
		values = new ContentValues();
		values.put("type", 2);

		if (mCallType != 3) {
			values.put("uid", mFriendsData._id);
		} else {
			values.put("uid", mRowId);
			values.put("last_mess", mPstnNumber);
		}

		values.put("currenttime", new Date().getTime());
		values.put("account_id", accountDbId);

		mResolver.insert(DBConstants.URI_CONVERSATION, values);
	}

	// UI updates for an incoming call
	UIUpdateDelegate mReceiverUiDelegate = new UIUpdateDelegate() {

		@Override
		public void updateUIOutCall(String statusText) {
		}

		@Override
		public void updateUIInCall() {
			Log.i("TEST", "updateUIInCall");
			// Switches the labels to the in-call text when the incoming call connects.
			mCallInfoView.setText(getString(R.string.incall));
			mCallStatusView.setText(getString(R.string.incall));
			// Only the first transition sets the in-call state and start time. A re-attached
			// screen keeps the existing start so the timer continues.
			if (!DataMngr.getMngr().isCallInProgress()) {
				SDKDelegate.getInstance().state.setVoipInCall();
				DataMngr.getMngr().setStartTime(System.currentTimeMillis());
			}
			startChronometer();
		}

		@Override
		public void postTofacebookWall() {
		}

		@Override
		public void finishActivity() {
			SDKDelegate.getInstance().api.stopRinging();
			DataMngr.getMngr().setCallInProgress(false);
			DataMngr.getMngr().setStartTime(-1);
			if (SDKDelegate.getInstance().state.isInCall()) {
				endCall();
			}
			SDKDelegate.getInstance().state.setVoipReady();
			runOnUiThread(mRunnable);
		}
	};

	private void receiveCall() {
		SDKDelegate.getInstance().api.recevingCall(mReceiverUiDelegate);
	}

	@Override
	public void onDestroy() {

		// Re-enables the keyguard if the receiver service holds a lock.
		if (CallReceiverService.mLock != null) {
			CallReceiverService.mLock.reenableKeyguard();
		}
		
		if (mAlert != null && mAlert.isShowing()) {
			mAlert.dismiss();
		}
		mAlert = null;
		// Clears the dialer grid before the fragment is destroyed.
		if (mDialerGridView != null) {
			mDialerGridView.clear();
		}
		super.onDestroy();
	}

	/**
	 * onCreate reads this snapshot back when it finds a call in progress.
	 */
	private void sendBroadcast() {

		DataMngr.getMngr().setCallInProgress(true);
		DataMngr.getMngr().setmCIPFriendInfo(mFriendsData);
		DataMngr.getMngr().setCallType(mCallType);
		DataMngr.getMngr().setRawId(mRowId);

	}

	@Override
	public void finishActivity() {
		SDKDelegate.getInstance().api.stopRinging();
		DataMngr.getMngr().setCallInProgress(false);
		DataMngr.getMngr().setStartTime(-1);
		if (SDKDelegate.getInstance().state.isInCall()) {

			endCall();

		}
		SDKDelegate.getInstance().state.setVoipReady();
		runOnUiThread(mRunnable);
	}

	/**
	 * Skips closing the activity while a voicemail is being posted, because the publish flow
	 * closes it later. The call action is always cleared.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Activity activity = getActivity();
			if (!isPostingAudioMessage && activity != null) {
				activity.finish();
			}
			SDKDelegate.getInstance().state.setCallAction(false);
		}
	};

	@Override
	public void postTofacebookWall() {

		// Goes through endCall, which publishes only in the voicemail state after the
		// introduction.
		endCall();
	}

	@Override
	public void updateUIInCall() {

		// Ignored unless this screen placed the call, which is the outgoing flow.
		if (SDKDelegate.getInstance().state.isCallAction()) {

			runOnUiThread(new Runnable() {
				public void run() {
					if (SDKDelegate.getInstance().state.isInCall()) {
						mCallInfoView.setText(getString(R.string.incall));
						mCallStatusView.setText(R.string.incall);
					} else if (SDKDelegate.getInstance().state.isInVoicemailCall()) {
						// The voicemail state reports the start of recording and applies the
						// current speaker toggle to the voicemail audio.
						BobsledApp.getAnalyticsReporter().reportSendVmsg(AnalyticsReportHelper.getAnalyticsUID());
						BobsledApp.getAnalyticsReporter().reportVmailRecordStart(AnalyticsReportHelper.getAnalyticsUID());
						mCallInfoView.setText(R.string.invmail);
						mCallStatusView.setText(R.string.invmail);
						// apply the current speaker selection to the voicemail call
						makespeakerMute(mCallSpeakerView.isSelected());
					}

					// Each reported state change resets the start time, so the timer counts from
					// the latest state.
					DataMngr.getMngr().setStartTime(System.currentTimeMillis());
					startChronometer();

				}

			});
		}

	}

	@Override
	public void updateUIOutCall(final String statusText) {

		// Shows the SDK-supplied status text on both labels, from the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i("TEST", "updateUIInCall+runOnUiThread" + statusText);
				mCallInfoView.setText(statusText);
				mCallStatusView.setText(statusText);
			}
		});

	}

	public void updateCallAction(final String message) {
	}

	private void startChronometer() {
		mDecimalFormatter = new DecimalFormat("#00");

		// Starting from DataMngr's start time keeps the timer continuous when the screen is
		// recreated. -1 means unset, so the current time is used.
		mIntialTime = DataMngr.getMngr().getStartTime();
		if (mIntialTime == -1) {

			mIntialTime = System.currentTimeMillis();

		}

		Log.i("TEST", "Initinal Time : " + mIntialTime);

		// The Chronometer only supplies ticks. The listener replaces its text with the elapsed
		// time.
		mCallTimerView.setOnChronometerTickListener(mTimeChagesListner);
		mCallTimerView.start();

	}

	private Chronometer.OnChronometerTickListener mTimeChagesListner = new Chronometer.OnChronometerTickListener() {
		public void onChronometerTick(Chronometer chronometer) {
			// Example: 3725000 ms gives 1 hour. The remainder 125000 gives 2 minutes, and its
			// remainder 5000 gives 5 seconds, so the text is "01:02:05".
			long time = System.currentTimeMillis() - mIntialTime;
			final String strTime = String.format("%s:%s:%s",
					mDecimalFormatter.format(time / (1000 * 60 * 60)), // HH
					mDecimalFormatter.format((time % (1000 * 60 * 60)) / (1000 * 60)), // MM
					mDecimalFormatter.format((time % (1000 * 60 * 60)) % (1000 * 60) / 1000));		// SS

			chronometer.setText(strTime);

		}

	};

	/**
	 * True mutes the microphone through the SDK, and false unmutes it.
	 */
	private void makemicMute(boolean mutestatus) {
		if (mutestatus) {
			SDKDelegate.getInstance().api.muteMic();
		} else {
			SDKDelegate.getInstance().api.unmuteMic();
		}

	}

	/**
	 * Despite the name, true turns the speakerphone on.
	 */
	private void makespeakerMute(boolean mutestatus) {

		mAudioManager.setSpeakerphoneOn(mutestatus);
	}

	@Override
	public void onPause() {
		
		super.onPause();
		UAirship.shared().getApplicationContext();
		// Reverses the receiver registration and service binding made in onResume.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		getActivity().unbindService(mConnection);

	}

	@Override
	public void onResume() {

		// The receiver and service binding are set up here and removed in onPause.
		getActivity().registerReceiver(mBroadcastReceiver, mBroadcastFilter);
		initService();
		// Only the outgoing flow sets this fragment as the SDK's receiver UI delegate.
		if (SDKDelegate.getInstance().state.isCallAction()) {
			SDKDelegate.getInstance().api.setUiAppDelegateForReciver(this);
		}

		super.onResume();
		
		// The online-status loader runs only for Facebook calls.
		if(mCallType == 1)
			getLoaderManager().initLoader(LOADER_CONTACT_STATUS_ID, null, this);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String acion = intent.getAction();
			// The headset state extra is 1 when plugged in, which deselects the speaker toggle. On
			// unplug, the toggle reflects AudioManager during a call. Audio routing itself is not
			// changed here.
			if (acion.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {

					mCallSpeakerView.setSelected(false);

				} else {
					if (DataMngr.getMngr().isCallInProgress()) {
						mCallSpeakerView.setSelected(mAudioManager.isSpeakerphoneOn());
					} else {

						mCallSpeakerView.setSelected(false);
					}
				}
			} else if (acion.equalsIgnoreCase("com.lanrodex.bobsled.OnDataCahged")) {
				
				// When the Facebook friend has no name yet, the profile is reloaded from its id
				// and the views are refreshed.
				if(mFriendsData.name == null && mCallType == 1){
					mFriendsData = FriendsData.fromFacebookContactId(getActivity(), mFriendsData._id);
					updateUI();
				}
			}

		}
	};

	// Ends the call UI when the network drops.

	IRemoteServiceCallback.Stub mCallback = new IRemoteServiceCallback.Stub() {

		@Override
		public void setNetWorkDropped() throws RemoteException {

			// Binder callbacks run off the main thread, so the teardown is posted to the handler.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
						SDKDelegate.getInstance().api.stopRinging();
						
						Context context = getLastActivity();
						if (context != null)
							Toast.makeText(context, "Network dropped", Toast.LENGTH_LONG).show();
					DataMngr.getMngr().setCallInProgress(false);
					finish();
				}
			});

		}

		@Override
		public void setLoginSuccess() throws RemoteException {

		}

		@Override
		public void setLoginFailed() throws RemoteException {

		}

		@Override
		public void setLogging() throws RemoteException {

		}

	};

	/**
	 * This implementation is used to receive callbacks from the remote service.
	 */
	class AdditionServiceConnection implements ServiceConnection {

		IRemoteService service = null;

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {

			Log.i(TAG, "onService Connected");
			this.service = IRemoteService.Stub.asInterface(boundService);
			try {
				this.service.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			Log.i(TAG, "onService DisConnected");

			if (this.service != null) {
				try {
					this.service.unregisterCallback();

				} catch (RemoteException e) {
					e.printStackTrace();
				}
				this.service = null;
			}

		}

	}

	/**
	 * Restores default audio after a call: mute cleared in both DataMngr and the SDK, and
	 * speakerphone off.
	 */
	private void resetSpeaker() {
		DataMngr.getMngr().setMicMute(false);
		mAudioManager.setSpeakerphoneOn(false);
		SDKDelegate.getInstance().api.unmuteMic();
	}
	
	/**
	 * The online status icon is shown only for Facebook calls and hidden for all others.
	 */
	private void updateOnlineStatus() {
		if(mCallType == 1) {
			mOnlineStatusView.setVisibility(View.VISIBLE);
			int resId = mFriendsData.isOnline() ? R.drawable.online : R.drawable.offline;
			mOnlineStatusView.setImageResource(resId);
		}
		else {
			mOnlineStatusView.setVisibility(View.GONE);
		}
	}
	
	// Online status display loader
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the logged-in contacts for this friend with type 1. For other ids or call types
		// it returns null.
		CursorLoader loader = null;
		
		if(id == LOADER_CONTACT_STATUS_ID && mCallType == 1) {
			loader = new CursorLoader(getActivity(), 
					DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, 
					null, 
					"type = ? AND uid = ?", 
					new String[] {	Integer.toString(1),
									mFriendsData._id }, 
					"name ASC");
		}
		
		if(loader != null) {
			loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
		}
		return loader;
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

	    // The first row replaces mFriendsData and refreshes the status icon. This repeats on each
	    // throttled content change.
	    if(cursor.moveToFirst()) {
			mFriendsData = FriendsData.fromContactsCursor(getActivity(), cursor);
			updateOnlineStatus();
	    }
	}
	
	/**
	 * Nothing keeps the cursor, so there is nothing to release.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
