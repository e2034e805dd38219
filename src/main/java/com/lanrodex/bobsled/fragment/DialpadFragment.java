/*
 * Drives a phone dialpad screen. Keypad presses play a local tone and append to the mDialedNumer
 * buffer, and during an active SDK call they also send DTMF; each change goes through
 * useFormatter. useFormatter normalises the number with libphonenumber, infers its country,
 * updates the flag button and the selected dialpad country in user settings, and rewrites the text
 * view. The call button either restores the last dialed number when nothing beyond a country code
 * was entered, or checks network, login, call and voicemail state before starting CallingActivity
 * with a PSTN number and call type. Contact picks come back through onActivityResult, which keeps
 * a normalised copy so call() can recognise a contact call, and onResume rebuilds the flag and a
 * "+code" starting text from the selected or home country.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.activity.BobsledAccountCreditSettingsActivity;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.EmailAccountSettingsActivity;
import com.lanrodex.bobsled.activity.PhoneNumberSelectorActivity;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.databinders.CountryAdapter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.util.ToneDialModel;
import com.lanrodex.bobsled.widget.CustomAlert;
import com.lanrodex.service.vx_dtmf_type;

import java.io.InputStream;
import java.util.List;

public class DialpadFragment extends SherlockFragment implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * contact pick from an email login result.
	 */
	private final static int PHONE_SELECTOR_REQUEST = 666;
	private final static int LOGIN_EMAIL_ACCOUNT_REQUEST = 777;

	private ImageButton mDelete;

	private AudioManager mAudioManager;
	private ToneGenerator mToneGenerator;
	private CustomAlert mAlert;
	private CustomAlert mCancelCallDialog;
	private FriendsData mFriendsData;

	private ToneDialModel mToneDialModel;

	private ImageButton mCountryFlag;
	private TextView mNumberText;
	private Typeface mTypeface;

	/**
	 * Key labels appended to the dialed number. Their order matches the mNumber button ids and
	 * mDTMFNumbers, so the tag index set in onCreateView picks the same key in all three arrays:
	 * index 9 is "*", 10 is "0" and 11 is "#".
	 */
	private final String[] mNumbers = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
	/**
	 * DTMF codes sent to the SDK when a key is pressed during a call, in the same order as
	 * mNumbers.
	 */
	private static final vx_dtmf_type[] mDTMFNumbers = { vx_dtmf_type.dtmf_1, vx_dtmf_type.dtmf_2,
		vx_dtmf_type.dtmf_3, vx_dtmf_type.dtmf_4, vx_dtmf_type.dtmf_5, vx_dtmf_type.dtmf_6, vx_dtmf_type.dtmf_7,
		vx_dtmf_type.dtmf_8, vx_dtmf_type.dtmf_9, vx_dtmf_type.dtmf_star, vx_dtmf_type.dtmf_0,
		vx_dtmf_type.dtmf_pound };

	private ImageButton mContacts;
	private CustomAlert mEnterNumber;
	private Button mCall;

	/**
	 * Last number parsed by useFormatter or onResume; each parse replaces it.
	 */
	private Phonenumber.PhoneNumber mPhonenumber;
	/**
	 * Picked contact number in the same form call() builds for pstnNumber: keypad letters
	 * converted, network portion only, and a leading "+" removed when longer than two chars. It
	 * stays null until a contact is picked.
	 */
	private String mContactNumber;
	/**
	 * Number buffer behind mNumberText. It holds either raw key input or formatter output, and it
	 * is reset to empty after a call is started.
	 */
	private String mDialedNumer = "";
	/**
	 * Cached length of mDialedNumer, refreshed at the start of call() and deleteChar() before it
	 * is used.
	 */
	private int len;

	/**
	 * Placeholder flag shown whenever no country applies. It is loaded once in onCreate and
	 * recycled in onDestroy.
	 */
	private Bitmap mNoFlag = null;
	private AlertDialog mCountyListDialog;
	private CustomAlert mNoCountriesAlert;
	private CountryAdapter mCountryAdapter;
	private ImageButton mCredits;

	private final int[] mNumber = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
		R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.hash };

	/**
	 * Filled in onCreateView from the mNumber ids; each button's tag is its index here.
	 */
	private ImageButton[] mButtons = new ImageButton[12];

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			// Decodes the empty-flag asset once; on failure the error is printed and mNoFlag stays
			// null.
			try {
				InputStream is = getActivity().getAssets().open("flags/EMPTY.png");
				mNoFlag = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.dialpad, container, false);
			len = mDialedNumer.length();
			// The fragment can build its view more than once while mToneGenerator persists, so any
			// generator from an earlier view is released before a new one is made.
			if (mToneGenerator != null) {
				mToneGenerator.release();
			}
			// Tones play on the music stream at volume 80 on ToneGenerator's 0–100 scale.
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			mToneDialModel = new ToneDialModel();

			// number text box
			mNumberText = (TextView) view.findViewById(R.id.dial_text);
			mNumberText.setLongClickable(true);
			// The long-click handler consumes the event and does nothing else.
			mNumberText.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});

			mTypeface = DataMngr.getMngr().getTitleTextType();
			mNumberText.setTypeface(mTypeface);

			// call button
			mCall = (Button) view.findViewById(R.id.call);
			mCall.setTypeface(mTypeface);
			mCall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					CountryInfo countryInfo = BobsledApp.getUserSettings().getUserHomeCountry();
					List<CountryInfo> list = BobsledApp.getCountryInfoManager().getCountryInfoList();

					// With no home country and a non-empty country list, the call is not placed:
					// the picker opens, and homeCountryPickerListener stores the choice and
					// refreshes through onResume. With no home country and no list, call()
					// proceeds anyway.
					if (countryInfo == null) {
						if (list != null && list.size() > 0) {
							initCountryDialog(list, homeCountryPickerListener, R.string.dialpad_title);
						} else {
							call();
						}
					} else {
						call();
					}
				}
			});

			mCredits = (ImageButton) view.findViewById(R.id.credits);
			mCredits.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					buyCredits();
				}
			});

			// delete button
			mDelete = (ImageButton) view.findViewById(R.id.delete);

			mCountryFlag = (ImageButton) view.findViewById(R.id.Country_flag);

			// Each view creation resets the dialpad country to the home country, possibly null,
			// and onResume later uses it to seed the flag and the "+code" text.
			CountryInfo countryInfo = BobsledApp.getUserSettings().getUserHomeCountry();
			BobsledApp.getUserSettings().setSelectedCountryForDialPad(countryInfo);

			// A long press clears the number, the flag and the dialpad country at once; a short
			// press removes one char through deleteChar.
			mDelete.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					mNumberText.setText("");
					mDialedNumer = "";
					BobsledApp.getUserSettings().setSelectedCountryForDialPad(null);
					mCountryFlag.setImageBitmap(mNoFlag);
					return true;
				}
			});

			mDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					deleteChar();
				}
			});

			// Contacts button
			mContacts = (ImageButton) view.findViewById(R.id.contacts);
			mContacts.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Disables the contacts button until onActivityResult re-enables it, so the
					// selector can't be launched twice.
					setInProgressState(true);
					Intent intent = new Intent();
					intent.setClass(getActivity(), PhoneNumberSelectorActivity.class);
					startActivityForResult(intent, PHONE_SELECTOR_REQUEST);
				}
			});

			// Tapping the flag discards the typed number before the list is shown, so the onResume
			// refresh after a pick starts from an empty buffer and can seed the chosen country's
			// "+code".
			mCountryFlag.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mNumberText.setText("");
					mDialedNumer = "";
					showCountryList();
				}
			});

			// The tag set here is the index onClick uses to pick both the label and the DTMF code.
			for (int i = 0; i < 12; i++) {
				mButtons[i] = (ImageButton) view.findViewById(mNumber[i]);
				mButtons[i].setOnClickListener(this);
				mButtons[i].setTag(i);

			}
			return view;
		}

	/**
	 * Returns the stored dialpad country only when the country manager accepts it as callable for
	 * the user, and null otherwise; callers then fall back to the home country.
	 */
	public CountryInfo getCountryForDialpad() {

		CountryInfo countryInfo = BobsledApp.getUserSettings().getSelectedCountryForDialPad();
		if (!BobsledApp.getCountryInfoManager().isValidCallingCountryForUser(countryInfo)) {
			countryInfo = null;
		}

		return countryInfo;
	}

	/**
	 * Builds a flag drawable from the asset "flags/<PREFIX>.png" with the prefix upper-cased, so
	 * "gb" loads "flags/GB.png". Every exception is caught, so a null prefix or a missing or
	 * undecodable asset returns null.
	 */
	public Drawable getCountryDrawable(String prefix) {

		Drawable drawable = null;
		try {
			String flagName = prefix.toUpperCase();
			InputStream is = getActivity().getAssets().open("flags/" + flagName + ".png");

			// Create a drawable from the stream
			drawable = Drawable.createFromStream(is, flagName);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Do the things required by the Buy Credits button. This requires the user to be logged in to an email account.
	 * If they are then we proceed to the credit settings. If not we prompt the user to setup an email account.
	 */
	private void buyCredits() {
		// The analytics event is reported on every tap, before the login check.
		BobsledApp.getAnalyticsReporter().reportDialpadCreditButtonClicked(
				AnalyticsReportHelper.getAnalyticsUID());
		AccountManager accountManager = BobsledApp.getAccountManager();
		EmailAccount account = accountManager.getPrimaryEmailAccount();
		if (account != null && account.isLoggedIn()) {
			openCreditSettings();
		} else {
			showEmailAccountRequiredAlert();
		}
	}

	/**
	 * Either restores the last dialed number into the buffer or tries to start a call, depending
	 * on what has been typed.
	 */
	private void call() {
		// Uses the callable dialpad country, falling back to the home country, only to recognise a
		// bare country code below.
		CountryInfo country = getCountryForDialpad();
		if (country == null) {
			country = BobsledApp.getUserSettings().getUserHomeCountry();
		}

		// remove "+" if the dialed number starts with "+"
		String tmpNumber = mDialedNumer;
		if (tmpNumber.startsWith("+") && tmpNumber.length() > 1) {
			tmpNumber = tmpNumber.substring(1);
		}

		len = mDialedNumer.length();
		// Empty input, or input that is only "+" plus the country code (e.g. "+44" with code
		// "44"), counts as nothing typed. The last dialed number is then restored and shown
		// instead of placing a call; if none is stored, execution falls through to the checks
		// below.
		if (len == 0
				|| (country != null && country.getCode().equals(tmpNumber))) {

			final String numb = BobsledApp.getUserSettings().getLastDialedNum();

			if (numb.length() != 0) {
				// deleteChar trims the current buffer and may clear the dialpad country before the
				// stored number replaces the buffer.
				deleteChar();
				mDialedNumer = numb;

				// A typed last number only re-derives the flag through addPrefix. A last contact
				// number is replayed through onActivityResult as if the selector had returned it,
				// which reloads mFriendsData and sets mContactNumber so a later call() can match
				// it as a contact call.
				if (!BobsledApp.getUserSettings().isLastDialledContact()) {
					this.addPrefix(mDialedNumer);
				} else {

					Intent i = new Intent();
					String lastRowId = BobsledApp.getUserSettings().getLastDialedRowId();
					FriendsData f = FriendsData.fromContactId(getActivity(), lastRowId);

					i.putExtra("profileinfo", f);
					i.putExtra(PhoneNumberSelectorActivity.RESULT_EXTRA_PHONE_NUMBER, mDialedNumer);
					onActivityResult(PHONE_SELECTOR_REQUEST, Activity.RESULT_OK, i);
				}
				this.useFormatter();
				mNumberText.setText(mDialedNumer);
				return;
			}
		}

		// Place-call analytics are reported only when no call or voicemail is active and the
		// number is non-empty.
		if (!(DataMngr.getMngr().isCallInProgress()
					|| DataMngr.getMngr().isVoiceMailOn() || (mDialedNumer.length() == 0))) {
			BobsledApp.getAnalyticsReporter().reportPlaceCallClick(AnalyticsReportHelper.getAnalyticsUID(),
					mDialedNumer);
		}

		// When offline, isNetworkConnectionOn shows the connection alert itself and nothing else
		// happens. Otherwise the checks run in this order: SDK login, active call, voicemail,
		// empty number, emergency number. The call starts only when all of them pass.
		if (isNetworkConnectionOn()) {
			if (!SDKDelegate.getInstance().state.isLoggedIn()) {
				SDKDelegate.getInstance().state.LogState();
				BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
						AnalyticsReportHelper.getAnalyticsUID());

				final int errorTitleId = SDKDelegate.getInstance().getReasonTitleId(R.string.sdk_connection_issue_type);
				final int errorMessageId = SDKDelegate.getInstance().getReasonMessageId(R.string.sdk_logging_in_message);
				showMessageDialog(errorTitleId, errorMessageId);
			} else if (DataMngr.getMngr().isCallInProgress()) {
				showMessageDialog(R.string.Dialog_title_cancellCall, R.string.Dialog_cancelCall_message);
			} else if (DataMngr.getMngr().isVoiceMailOn()) {
				Toast.makeText(getActivity(), R.string.vmail_progress, Toast.LENGTH_SHORT).show();
			} else if (len == 0) {
				showAlertDialog(R.string.Dialog_enter_number);
			} else if (PhoneNumberUtils.isEmergencyNumber(mDialedNumer) == true) {
				showAlertDialog(R.string.emergencyNumber);
				return;
			} else {
				BobsledApp.getAnalyticsReporter()
				.reportMakeCall(AnalyticsReportHelper.getAnalyticsUID());
				// Marks the call action in the SDK state before CallingActivity starts.
				SDKDelegate.getInstance().state.setCallAction(true);
				Intent callIntent = new Intent(getActivity(), CallingActivity.class);

				String pstnNumber = mDialedNumer;

				try {
					// Keypad letters become digits and extractNetworkPortion drops spaces and any
					// post-dial part. A leading "+" is then removed when at least two chars
					// follow, so "+1 555 0100" becomes "+15550100" and then "15550100".
					pstnNumber = PhoneNumberUtils.convertKeypadLettersToDigits(pstnNumber);
					// strip the params
					pstnNumber = PhoneNumberUtils.extractNetworkPortion(pstnNumber);

					if (pstnNumber.startsWith("+") && (pstnNumber.length() > 2)) {
						pstnNumber = pstnNumber.substring(1);
					}

					// A number that equals or contains the stored contact number is sent as
					// call_type 3 with contact data. Any other number is sent as call_type 2 and
					// clears the last-dialled-contact flag in settings.
					if ((mContactNumber != null && pstnNumber.contains(mContactNumber))
							|| pstnNumber.equals(mContactNumber)) {
						// stucture intent and pass FriendsData in there

						callIntent.putExtra("call_type", 3);

						if (mFriendsData != null) {
							// row_id comes from the picked contact when mFriendsData is set, and
							// otherwise from the last dialed row id in settings.
							callIntent.putExtra("row_id", mFriendsData._id);
							callIntent.putExtra("profileinfo", mFriendsData);
						} else {
							// populated via the recent call
							callIntent.putExtra("row_id", BobsledApp
									.getUserSettings().getLastDialedRowId());
						}

					} else {
						callIntent.putExtra("call_type", 2);
						BobsledApp.getUserSettings().setisLastDialledContact(false, "");
					}

					callIntent.putExtra("pstn_number", pstnNumber);
					callIntent.putExtra("Call.inprogress", false);
					startActivity(callIntent);

					// After launch the buffer is cleared and the call button disabled; onResume
					// re-enables the button unless the SDK reports an active VoIP call.
					mDialedNumer = "";
					mCall.setEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false and shows the connection alert when NetworkUtil reports no connectivity.
	 */
	private boolean isNetworkConnectionOn() {
		boolean isOn = true;
		if (!NetworkUtil.hasConnectivity()) {
			showExitDialog();
			isOn = false;
		}
		return isOn;
	}

	private void showExitDialog() {

		// The analytics event is reported on every call. A single non-cancelable alert is reused:
		// after it is first built, later calls only show it again if it is hidden.
		BobsledApp.getAnalyticsReporter().reportNoNetworkErrorCondition(
				AnalyticsReportHelper.getAnalyticsUID());

		if (mAlert != null) {
			if (!mAlert.isShowing()) {
				mAlert.show();
			}
			return;
		}

		mAlert = new CustomAlert(getActivity());
		mAlert.setTitle(R.string.Connection_Error);
		mAlert.setMessage(R.string.connectionErrorMsg);
		mAlert.setCancelable(false);
		mAlert.setNeutalBtnText(R.string.btn_ok);
		mAlert.show();
	}

	/**
	 * One alert is shared by all callers, and its message is replaced on every call; if it is
	 * already visible, only its text changes.
	 */
	private void showAlertDialog(int message) {

		if (mEnterNumber == null) {
			mEnterNumber = new CustomAlert(getActivity());
			mEnterNumber.setTitle(R.string.Message_bob);
			mEnterNumber.setCancelable(true);
			mEnterNumber.setNeutalBtnText(android.R.string.ok);
			mEnterNumber.setOnButtonEvent(mDialogMsgListner);
		}
		mEnterNumber.setMessage(message);

		if (!mEnterNumber.isShowing()) {
			mEnterNumber.show();
		}

	}

	/**
	 * A dialog shared by the login, active-call and other title-plus-message errors. Its button
	 * listener dismisses it only for button id 1.
	 */
	private void showMessageDialog(int title, int message) {

		if (mCancelCallDialog == null) {
			mCancelCallDialog = new CustomAlert(getActivity());
			mCancelCallDialog.setCancelable(true);
			mCancelCallDialog.setNeutalBtnText(R.string.btn_ok);
			mCancelCallDialog.setOnButtonEvent(new CustomAlert.OnButtonEvent() {

				@Override
				public void onButtonClick(int btnId) {
					if (1 == btnId) {
						if (mCancelCallDialog != null && mCancelCallDialog.isShowing()) {
							mCancelCallDialog.dismiss();
						}
					}
				}
			});
		}

		mCancelCallDialog.setTitle(title);
		mCancelCallDialog.setMessage(message);

		if (!mCancelCallDialog.isShowing()) {
			mCancelCallDialog.show();
		}
	}

	/**
	 * Cancels the enter-number alert whatever button id is reported.
	 */
	private CustomAlert.OnButtonEvent mDialogMsgListner = new CustomAlert.OnButtonEvent() {

		@Override
		public void onButtonClick(int btnId) {
			mEnterNumber.cancel();
		}
	};

	/**
	 * Dismisses the no-countries alert whatever button id is reported.
	 */
	private CustomAlert.OnButtonEvent mNoCountriesListener = new CustomAlert.OnButtonEvent() {

		@Override
		public void onButtonClick(int btnId) {
			mNoCountriesAlert.dismiss();
		}

	};

	/**
	 * Removes the last char and then reformats, so useFormatter may rewrite the remaining text
	 * rather than just shorten it. If the buffer is already empty, the flag and the dialpad
	 * country are cleared.
	 */
	private void deleteChar() {
		len = mDialedNumer.length();
		if (len != 0) {
			mDelete.setEnabled(true);
			mDialedNumer = mDialedNumer.substring(0, len - 1);
			this.useFormatter();
		} else if (len == 0) {
			BobsledApp.getUserSettings().setSelectedCountryForDialPad(null);
			mCountryFlag.setImageBitmap(mNoFlag);
		}

		len = mDialedNumer.length();
		// If only "+" remains (e.g. after deleting the "4" from "+4"), the buffer is emptied. The
		// flag and the dialpad country are cleared for that case and for an empty buffer.
		if (len == 1 && mDialedNumer.startsWith("+")) {
			mDialedNumer = mDialedNumer.substring(0, len - 1);
			mCountryFlag.setImageBitmap(mNoFlag);
			BobsledApp.getUserSettings().setSelectedCountryForDialPad(null);
		} else if (len == 0) {
			mCountryFlag.setImageBitmap(mNoFlag);
			BobsledApp.getUserSettings().setSelectedCountryForDialPad(null);
		}
		mNumberText.setText(mDialedNumer);
	}

	/**
	 * The local tone plays only in normal ringer mode, and an InterruptedException from
	 * ToneDialModel.dial is printed and ignored. During an SDK call the matching DTMF code is also
	 * sent; in both cases the key label is appended and displayed.
	 */
	public void onClick(View v) {
		int pos = (Integer) v.getTag();

		try {
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mToneDialModel.dial(pos, mToneGenerator);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (SDKDelegate.getInstance().state.isInCall()) {
			SDKDelegate.getInstance().api.sendDtmfRequest(mDTMFNumbers[pos]);
			displayNumber(mNumbers[pos], true);
		} else {
			displayNumber(mNumbers[pos], false);
		}
	}

	/**
	 * After the key is appended, addPrefix receives the whole dialed number and re-derives the
	 * flag from its leading digits. useFormatter then reshapes the buffer before the text view is
	 * updated.
	 */
	private void displayNumber(String number, boolean isIncall) {
		String prefix = "";
		if (number != null) {
			mDialedNumer = mDialedNumer + number;
			if (prefix != null && prefix.length() == 0) {
				if (prefix.startsWith("+")) {
					prefix = prefix.substring(1);
				}
				this.addPrefix(prefix + mDialedNumer);
			}
			this.useFormatter();
			mNumberText.setText(mDialedNumer);

		}
	}

	/**
	 * The region is the callable dialpad country or, failing that, the home country; nothing
	 * happens when it is null or has an empty id. The buffer is normalised, parsed in that region
	 * and rewritten in INTERNATIONAL format if valid for the region. A number that is valid
	 * elsewhere is formatted the same way and the region switches to the number's own.
	 */
	private void useFormatter() {
		CountryInfo country = getCountryForDialpad();
		if (country == null) {
			country = BobsledApp.getUserSettings().getUserHomeCountry();
		}
		try {

			if (country != null && country.getId() != null
					&& country.getId().length() != 0) {

				AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance()
					.getAsYouTypeFormatter(country.getId());

				mDialedNumer = PhoneNumberUtils
					.convertKeypadLettersToDigits(mDialedNumer);
				mDialedNumer = PhoneNumberUtils.extractNetworkPortion(mDialedNumer);

				String countryId = country.getId();
				mPhonenumber = PhoneNumberUtil.getInstance().parse(mDialedNumer, countryId);

				if (PhoneNumberUtil.getInstance().isValidNumberForRegion(mPhonenumber, countryId)) {
					mDialedNumer = PhoneNumberUtil.getInstance().format(mPhonenumber,
							PhoneNumberFormat.INTERNATIONAL);
				} else if (PhoneNumberUtil.getInstance().isValidNumber(mPhonenumber)) {
					mDialedNumer = PhoneNumberUtil.getInstance().format(mPhonenumber,
							PhoneNumberFormat.INTERNATIONAL);
					countryId = PhoneNumberUtil.getInstance().getRegionCodeForNumber(mPhonenumber);

				} else {
					// we neither have a MNC nor a Valid number, so assume a
					// missing '+'
					String tmpNumber = "+" + mDialedNumer;
					mPhonenumber.clear();
					mPhonenumber = PhoneNumberUtil.getInstance().parse(tmpNumber, countryId);
					if (PhoneNumberUtil.getInstance().isValidNumber(mPhonenumber)) {
						countryId = PhoneNumberUtil.getInstance().getRegionCodeForNumber(mPhonenumber);
						mDialedNumer = PhoneNumberUtil.getInstance().format(mPhonenumber,
								PhoneNumberFormat.INTERNATIONAL);
					} else {
						countryId = PhoneNumberUtil.getInstance().getRegionCodeForNumber(mPhonenumber);
					}

				}

				// The region found above selects the dialpad country and its flag only when it
				// maps to a known country the user may call. Otherwise the empty flag is shown and
				// the setting is left as it was.
				country = null;

				if ((countryId != null) && (countryId.length() > 0)) {
					country = BobsledApp.getCountryInfoManager().getCountryInfoForId(countryId);
				}

				if (country != null
					&& BobsledApp.getCountryInfoManager().isValidCallingCountryForUser(country)) {
					BobsledApp.getUserSettings().setSelectedCountryForDialPad(country);
					mCountryFlag.setImageDrawable(country.getFlagDrawable());

				} else {
					mCountryFlag.setImageBitmap(mNoFlag);
				}

				// The result is replayed into the formatter built for the starting region, with a
				// "+" fed first when the text lacks one. The formatter's last output replaces the
				// buffer.
				String number = "";
				if (!this.mDialedNumer.startsWith("+")) {
					number = formatter.inputDigit('+');
				}

				for (int i = 0; i < this.mDialedNumer.length(); i++) {
					char inputChar = this.mDialedNumer.charAt(i);
					number = formatter.inputDigit(inputChar);
				}
				this.mDialedNumer = number;
			}

		} catch (Exception e) {
			// Any exception, such as a parse failure, is printed, and the buffer keeps whatever
			// normalisation was already applied.
			e.printStackTrace();
		}
	}

	/**
	 * Needs a callable dialpad country as the default region; without one it shows the empty flag
	 * and stops. The input gets a "+" if it lacks one, so its leading digits are read as a country
	 * calling code. If that resolves to a known country the user may call, the flag and the
	 * selected dialpad country switch to it; otherwise nothing changes.
	 */
	private void addPrefix(String aprefix) {

		CountryInfo country = getCountryForDialpad();
		if (country == null) {
			mCountryFlag.setImageBitmap(mNoFlag);
			return;
		}

		try {
			String plus = "";

			if (!aprefix.startsWith("+")) {
				plus = "+";
			}

			PhoneNumber phone = PhoneNumberUtil.getInstance()
				.parseAndKeepRawInput(plus + aprefix, country.getId());
			String lPrefix = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phone);
			if (lPrefix != null && lPrefix.length() > 0) {
				CountryInfo aCountry = BobsledApp.getCountryInfoManager().getCountryInfoForId(
						lPrefix);

				if (aCountry != null
					&& BobsledApp.getCountryInfoManager().isValidCallingCountryForUser(aCountry)) {
					mCountryFlag.setImageDrawable(aCountry.getFlagDrawable());
					BobsledApp.getUserSettings().setSelectedCountryForDialPad(aCountry);
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Frees the tone generator and the placeholder bitmap and closes the network alert before the
	 * superclass teardown.
	 */
	@Override
		public void onDestroy() {
			if (mToneGenerator != null) {
				mToneGenerator.release();
			}
			if (mNoFlag != null) {
				if (!mNoFlag.isRecycled()) {
					mNoFlag.recycle();
					mNoFlag = null;

				}
			}
			if (mAlert != null && mAlert.isShowing()) {
				mAlert.dismiss();
			}
			super.onDestroy();
		}

	/**
	 * Without a home country, the full country list is shown and a pick sets the home country.
	 * With one, only ILD calling countries are shown and a pick sets just the dialpad country. A
	 * null or empty list shows the no-countries alert instead.
	 */
	private void showCountryList() {
		CountryInfo countryInfo = BobsledApp.getUserSettings().getUserHomeCountry();
		List<CountryInfo> list = BobsledApp.getCountryInfoManager().getCountryInfoList();

		if (countryInfo == null) {
			if (list != null && list.size() > 0) {
				initCountryDialog(list, homeCountryPickerListener, R.string.dialpad_title);
			} else {
				showNoCountriesAlert();
			}
		} else {
			list = BobsledApp.getCountryInfoManager().getILDCallingCountries();
			if (list != null && list.size() > 0) {
				initCountryDialog(list, dialpadListener, R.string.pref_country);
			} else {
				showNoCountriesAlert();
			}
		}
	}

	private void showNoCountriesAlert() {
		if (mNoCountriesAlert == null) {
			mNoCountriesAlert = new CustomAlert(getActivity());
			mNoCountriesAlert.setTitle(R.string.dialpad_button_nocountries_title);
			mNoCountriesAlert.setCancelable(false);
			mNoCountriesAlert.setNeutalBtnText(android.R.string.ok);

			mNoCountriesAlert.setOnButtonEvent(mNoCountriesListener);
		}
		mNoCountriesAlert.setMessage(R.string.dialpad_button_nocountries_message);
		if (!mNoCountriesAlert.isShowing()) {
			mNoCountriesAlert.show();
		}

	}

	/**
	 * Builds a new adapter and dialog unless the previous dialog is still showing, in which case
	 * the call is ignored. The adapter is kept in mCountryAdapter so the listeners can look up the
	 * tapped row by position.
	 */
	private void initCountryDialog(List<CountryInfo> list, DialogInterface.OnClickListener listener, int titleResource) {

		if (mCountyListDialog == null || !mCountyListDialog.isShowing()) {

			mCountryAdapter = new CountryAdapter(getActivity(), list,
					CountryAdapter.SelectionMode.USER_DIALPAD);
			mCountryAdapter.setChekmarkResource(R.drawable.tick_black);

			mCountyListDialog = new AlertDialog.Builder(getActivity())
				.setTitle(titleResource)
				.setAdapter(mCountryAdapter, listener)
				.create();

			mCountyListDialog.show();
			mCountryAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Stores the picked country for the dialpad, then runs onResume directly to refresh the flag
	 * and the number text.
	 */
	private DialogInterface.OnClickListener dialpadListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final CountryInfo countryInfo = mCountryAdapter.getItem(which);
			if (countryInfo != null) {
				BobsledApp.getUserSettings().setSelectedCountryForDialPad(countryInfo);
			}
			DialpadFragment.this.onResume();
		}

	};

	/**
	 * Saves the pick as the home country on the primary phone account, locally and on the server,
	 * and notifies the country manager. It also selects the pick for the dialpad only if the
	 * country is callable, then runs onResume to refresh.
	 */
	private DialogInterface.OnClickListener homeCountryPickerListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final CountryInfo countryInfo = mCountryAdapter.getItem(which);
			if (countryInfo != null) {

				// Store the user-selected country as the home country.
				BobsledApp.getAccountManager().getPrimaryPhoneAccount().setCountryId(countryInfo.getId());
				BobsledApp.getAccountManager().setAccount(BobsledApp.getAccountManager().getPrimaryPhoneAccount());
				BobsledApp.getAccountManager().updateUserHomeCountryOnServer(countryInfo.getId());

				// Country changed. Notify Country Manager about this change.
				BobsledApp.getCountryInfoManager().onHomeCountryChange();

				// Only allow calling to the set dialpad country if valid.
				boolean callable = BobsledApp.getCountryInfoManager().isValidCallingCountryForUser(countryInfo);
				if (callable) {
					BobsledApp.getUserSettings().setSelectedCountryForDialPad(countryInfo);
				}
			}
			DialpadFragment.this.onResume();
		}

	};

	/**
	 * With a usable dialpad country, an empty buffer becomes "+" plus its code, so code "44" gives
	 * "+44". A non-empty buffer keeps its text and shows that country's flag if it is valid for
	 * the region or cannot be parsed. With no usable country, an empty buffer is seeded from the
	 * home country the same way; otherwise the empty flag is shown.
	 */
	@Override
		public void onResume() {
			super.onResume();
			CountryInfo country = getCountryForDialpad();

			if (country != null && country.getFlagDrawable() != null) {
				if (mDialedNumer != null && mDialedNumer.length() > 0) {
					try {
						mPhonenumber = PhoneNumberUtil.getInstance().parse(mDialedNumer, country.getId());

						if (PhoneNumberUtil.getInstance().isValidNumberForRegion(mPhonenumber, country.getId())) {
							mCountryFlag.setImageDrawable(country.getFlagDrawable());

						} else {
							// should not show country flag if the input is a
							// invalid number
							mCountryFlag.setImageBitmap(mNoFlag);
						}

					} catch (NumberParseException e) {

						e.printStackTrace();
						if (country != null && country.getFlagDrawable() != null && mDialedNumer.length() > 0) {
							mCountryFlag.setImageDrawable(country.getFlagDrawable());

						} else {

							country = BobsledApp.getUserSettings().getUserHomeCountry();

							if (country == null) {
								mCountryFlag.setImageBitmap(mNoFlag);
							} else {
								mCountryFlag.setImageDrawable(country.getFlagDrawable());

								final String countryCode = country.getCode();
								if (countryCode.length() != 0) {
									mDialedNumer = "+" + countryCode;
								}

							}
						}

					}
				} else {
					mCountryFlag.setImageDrawable(country.getFlagDrawable());

					final String countryCode = country.getCode();
					if (countryCode.length() != 0) {
						mDialedNumer = "+" + countryCode;
					}

				}
			} else if (mDialedNumer.length() == 0) {
				country = BobsledApp.getUserSettings().getUserHomeCountry();

				if (country == null) {
					mCountryFlag.setImageBitmap(mNoFlag);
				} else {
					mCountryFlag.setImageDrawable(country.getFlagDrawable());

					final String countryCode = country.getCode();
					if (countryCode.length() != 0) {
						mDialedNumer = "+" + countryCode;
					}

				}
			} else {
				mCountryFlag.setImageBitmap(mNoFlag);
			}

			// mNumberText and mCall are null until onCreateView runs, while the country pickers
			// can call onResume directly.
			if (mNumberText != null) {
				// When the country changes, use the formatter to convert the number to the correct format
				this.useFormatter();
				mNumberText.setText(mDialedNumer);
			}

			if (mCall != null) {
				// The call button stays disabled while the SDK reports an active VoIP call.
				if (SDKDelegate.getInstance().state.hasActiveVoIPCall()) {
					mCall.setEnabled(false);
				} else {
					mCall.setEnabled(true);
				}
			}

			// Trigger a country detection request.
			BobsledApp.getCountryInfoManager().triggerDetectCountryAsync();
		}

	@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			setInProgressState(false);
			switch (requestCode) {
				case PHONE_SELECTOR_REQUEST:
					if (resultCode == Activity.RESULT_OK) {
						try {

							mDialedNumer = data
								.getStringExtra(PhoneNumberSelectorActivity.RESULT_EXTRA_PHONE_NUMBER);
							mFriendsData = (FriendsData) data.getSerializableExtra("profileinfo");

							mDialedNumer = PhoneNumberUtils
								.convertKeypadLettersToDigits(mDialedNumer);
							// strip the params
							mDialedNumer = PhoneNumberUtils.extractNetworkPortion(mDialedNumer);

						} catch (Exception e) {
							e.printStackTrace();
						}

						// always reset country to home country
						CountryInfo country = BobsledApp.getUserSettings().getUserHomeCountry();
						// The home country then serves as useFormatter's starting region, and
						// useFormatter may switch it to the number's own country.
						BobsledApp.getUserSettings().setSelectedCountryForDialPad(country);

						// Kept so call() can tell a contact call from a typed number. It is stored
						// after formatting, in the same form call() builds for the dialed number.
						this.useFormatter();
						mNumberText.setText(mDialedNumer);
						mContactNumber = PhoneNumberUtils.extractNetworkPortion(
								PhoneNumberUtils.convertKeypadLettersToDigits(mDialedNumer));
						// For example, a formatted "+1 555-0100" is kept as "15550100".
						if (mContactNumber != null && mContactNumber.startsWith("+")
								&& mContactNumber.length() > 2) {
							mContactNumber = mContactNumber.substring(1);
						}

					}
					break;
				case LOGIN_EMAIL_ACCOUNT_REQUEST:
					// After a successful login started by openEmailAccountSettings, the credits
					// screen opens.
					if (resultCode == Activity.RESULT_OK) {
						// The user has logged in to an email account.
						// Go to the credit settings screen.
						openCreditSettings();
					}
					break;
				default:
					break;
			}

		}

	/**
	 * Only the contacts button is toggled.
	 */
	private void setInProgressState(boolean inProgress) {
		mContacts.setEnabled(!inProgress);
	}

	/**
	 * Open the email account settings activity, bring it to the front of the stack.
	 */
	private void openEmailAccountSettings() {

		// When a primary email account exists, its id is passed and the settings screen is asked
		// to finish on login; without one, the screen opens with no extras. Its result returns
		// under LOGIN_EMAIL_ACCOUNT_REQUEST.
		final AccountManager accountManager = BobsledApp.getAccountManager();
		final EmailAccount account = accountManager.getPrimaryEmailAccount();
		Intent intent = new Intent(getActivity(), EmailAccountSettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if(account != null){
			intent.putExtra(EmailAccountSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
			intent.putExtra(EmailAccountSettingsActivity.EXTRA_FINISH_ON_LOGIN, true);
		}

		startActivityForResult(intent, LOGIN_EMAIL_ACCOUNT_REQUEST);
	}

	/**
	 * Open the credit settings activity and bring it to the front of the stack.
	 */
	private void openCreditSettings() {

		// The account id extra is added only when a primary email account exists.
		final AccountManager accountManager = BobsledApp.getAccountManager();
		final EmailAccount account = accountManager.getPrimaryEmailAccount();
		Intent intent = new Intent(getActivity(), BobsledAccountCreditSettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (account != null) {
			intent.putExtra(BobsledAccountCreditSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
		}
		startActivity(intent);
	}

	/**
	 * Show an alert stating that the email account is required for credits.
	 */
	private void showEmailAccountRequiredAlert() {
		// The alert is wrapped in a DialogFragment shown through the fragment manager. OK opens
		// the email account settings and Cancel only closes the alert.
		DialogFragment dialogFragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialpad_email_account_required_for_credits_title)
					.setMessage(R.string.dialpad_email_account_required_for_credits_message)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Launch settings
							openEmailAccountSettings();
						}
					})
					.create();
			}
		};
		dialogFragment.show(getFragmentManager(), "emailAccountRequiredDialog");
	}
}
