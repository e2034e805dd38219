/*
 * Runs the sign-in screen: it fills the form from stored accounts, runs email or Facebook login on
 * retained background task fragments, and then opens the home screen. A click sets credentials on
 * a task fragment and starts it. The matching observer's onOperationCompleted merges the returned
 * identities into the AccountManager, marks every other active account logged out and makes the
 * new account the master. After Facebook login, a link task may attach the primary email account;
 * then the country-info task runs, and its completion starts HomeActivity. Observers are attached
 * in onPostCreate and cleared in onDestroy, so the tasks outlive activity recreation.
 */
package com.lanrodex.bobsled.view.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.fbutil.FacebookAccountInfo;
import com.facebook.android.fbutil.FacebookAuthFragment;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.AccountType;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.activity.WebPageActivity;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.Date;
import java.util.List;

/**
 * Extends BaseLoginActivity, which provides validateCredentials, hideKeyboard, showAlert,
 * showExceptionAlert and showCancelledByUserToast as used here. It also receives Facebook auth
 * callbacks from FacebookAuthFragment.
 */
public class LoginActivity extends BaseLoginActivity implements View.OnClickListener, FacebookAuthFragment.FacebookAuthListener {
    
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Tags are how onCreate finds the retained fragments again after recreation. Each must stay
	 * distinct, or two fields would resolve to the same fragment.
	 */
	private static String ASYNC_EMAIL_LOGIN_FRAGMENT_TAG = "asyncEmailLoginFragmentTag";
	private static String ASYNC_FACEBOOK_LOGIN_FRAGMENT_TAG = "asyncFacebookLoginFragmentTag";
	private static String ASYNC_EMAIL_LINK_FRAGMENT_TAG = "asyncEmailLinkFragmentTag";
	private static String ASYNC_COUNTRY_INFO_FRAGMENT_TAG = "asyncCountryInfoFragmentTag";
	
	/**
	 * Request codes for startActivityForResult. They must differ from one another, because
	 * onActivityResult routes purely on them once the Facebook fragment declines a result.
	 */
	private static int CREATE_ACCOUNT_REQUEST_ID = 1;
	private static int CONFIRM_ACCOUNT_REQUEST_ID = 2;
	private static int FORGOT_PASSWORD_REQUEST_ID = 3;
	private static int HOME_REQUEST_ID = 4;
	private static int ACCEPT_TOS_ID = 5;
	
	/**
	 * Static so the static LoginTaskFragment can read it from its background thread.
	 * doInBackground reads it and resets it to false, so one approval rides on exactly one login
	 * attempt.
	 */
	private static boolean mUserApprovedTOS = false;
	/**
	 * Records which login path ran last, so that accepting the terms page retries the same path
	 * (true means Facebook, false means email).
	 */
	private static boolean mLastLoginFB = false;
	
	private ImageView mLogoImageView;
	private ProgressBar mProgressBar;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private Button mCancelLoginButton;
	private Button mFacebookLoginButton;
	private TextView mTermsTextView;
	private Button mSignupButton;
	private TextView mForgotPasswordTextView;
	/**
	 * Task fragments are created or looked up in onCreate and get their observers in onPostCreate.
	 * Their fields stay non-null for the activity's lifetime.
	 */
	private LoginTaskFragment mEmailLoginTaskFragment;
	private LoginTaskFragment mFacebookLoginTaskFragment;
	private LinkTaskFragment mEmailLinkTaskFragment;
	private CountryInfoTaskFragment mCountryInfoLookupTaskFragment;
	private FacebookAuthFragment mFacebookAuthFragment;
	/**
	 * Set only by firstRunPreferences; getFirstRun and setFirstRun dereference it, so it must be
	 * opened first.
	 */
	private SharedPreferences mPrefs;
	private CustomAlert mAlert;
	private ImageView mSplash;
	
	/**
	 * Opens a private preferences file whose name comes from a string resource. onCreate calls it
	 * before anything else touches mPrefs.
	 */
	public void firstRunPreferences() {
	    Context mContext = getApplicationContext();
	    mPrefs = mContext.getSharedPreferences(
	    getString(R.string.first_time_login_key), Context.MODE_PRIVATE);	    
	}

	private boolean getFirstRun() {	    
	    // A missing key defaults to true, so a fresh install counts as a first run until
	    // setFirstRun(false) is stored.
	    boolean firstRun = mPrefs.getBoolean("firstRun", true);
	    return firstRun;
	}

    private void setFirstRun(boolean new_status) {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("firstRun", new_status);
        // commit() writes synchronously and returns only after the flag is persisted, before the
        // next read.
        edit.commit();
    }
    
    /**
     * One-shot per install. The first call while the flag is true uploads the registration event
     * and clears the flag; later calls do nothing. It is called after a confirmed email login or a
     * Facebook login.
     */
    private void registerFirstLoginWithFiksu(){
        if(getFirstRun()){
            FiksuTrackingManager.uploadRegistrationEvent(getApplicationContext(), "");
            setFirstRun(false);
        }
    }
    
	@Override
   protected void onCreate(Bundle savedInstanceState) {
       
       super.onCreate(savedInstanceState);
       
       // Must come first so mPrefs exists before any later first-run check.
       firstRunPreferences();
       
       setContentView(R.layout.login);

       mLogoImageView = (ImageView) findViewById(R.id.logo);
       mProgressBar = (ProgressBar) findViewById(R.id.login_progress);
       mEmailEditText = (EditText) findViewById(R.id.email);
       mPasswordEditText = (EditText) findViewById(R.id.password);
       mCancelLoginButton = (Button) findViewById(R.id.cancel_login);
       mLoginButton = (Button) findViewById(R.id.login);
       mFacebookLoginButton = (Button) findViewById(R.id.facebook_login);
       mTermsTextView = (TextView) findViewById(R.id.terms_and_conditions);
       mSignupButton = (Button) findViewById(R.id.signup);
       mForgotPasswordTextView = (TextView) findViewById(R.id.forgot_password);
       mSplash = (ImageView)findViewById(R.id.splash);
       // The splash starts hidden. onFacebookLoginClicked shows it during Facebook auth, auth
       // errors hide it, and the country-info completion shows it again before going home.
       mSplash.setVisibility(View.GONE);
       
       mPasswordEditText.setTypeface(Typeface.DEFAULT);
       
       mLoginButton.setOnClickListener(this);
       mCancelLoginButton.setOnClickListener(this);
       mFacebookLoginButton.setOnClickListener(this);
       mTermsTextView.setClickable(true);
       mTermsTextView.setOnClickListener(this);
       mSignupButton.setOnClickListener(this);
       mForgotPasswordTextView.setClickable(true);
       mForgotPasswordTextView.setOnClickListener(this);

       // clean up the dummy account if it hasn't been done.
   	dropFakeAccountContent();

       String lastEmail = null;
       EmailAccount lastEmailAccount = null;
       FacebookAccount lastFacebookAccount = null;
       // The master account decides the prefill. An email master supplies the email and, further
       // down, possibly the password; a Facebook master may trigger auto-login below.
       Account lastAccount = BobsledApp.getAccountManager().getMasterAccount();
       if (lastAccount instanceof EmailAccount) {
       	lastEmailAccount = (EmailAccount)lastAccount;
       	lastEmail = lastEmailAccount.getEmail();
       } else if (lastAccount instanceof FacebookAccount) {
       	lastFacebookAccount = (FacebookAccount)lastAccount;
       }

       // Falls back to the primary email account when the master is Facebook, absent, or an email
       // account with no email. If neither gives one, setText(null) leaves the field empty.
       if (lastEmail == null) {
       	EmailAccount primaryEmailAccount = BobsledApp.getAccountManager().getPrimaryEmailAccount();
       	if (primaryEmailAccount != null) {
       		lastEmail = primaryEmailAccount.getEmail();
       	}
       }
       mEmailEditText.setText(lastEmail);

       FragmentManager fm = getSupportFragmentManager();
       
       // Reuses the fragment retained across recreation so a running login keeps going; only when
       // none exists is a new one added. Each commit is asynchronous, but the field refers to the
       // instance right away.
       mEmailLoginTaskFragment = (LoginTaskFragment) fm.findFragmentByTag(ASYNC_EMAIL_LOGIN_FRAGMENT_TAG);
       if (mEmailLoginTaskFragment == null) {
       	mEmailLoginTaskFragment = new LoginTaskFragment();
       	fm.beginTransaction().add(mEmailLoginTaskFragment, ASYNC_EMAIL_LOGIN_FRAGMENT_TAG).commit();
       }

       mFacebookLoginTaskFragment = (LoginTaskFragment) fm.findFragmentByTag(ASYNC_FACEBOOK_LOGIN_FRAGMENT_TAG);
       if (mFacebookLoginTaskFragment == null) {
       	mFacebookLoginTaskFragment = new LoginTaskFragment();
       	fm.beginTransaction().add(mFacebookLoginTaskFragment, ASYNC_FACEBOOK_LOGIN_FRAGMENT_TAG).commit();
       }

       mEmailLinkTaskFragment = (LinkTaskFragment) fm.findFragmentByTag(ASYNC_EMAIL_LINK_FRAGMENT_TAG);
       if (mEmailLinkTaskFragment == null) {
       	mEmailLinkTaskFragment = new LinkTaskFragment();
       	fm.beginTransaction().add(mEmailLinkTaskFragment, ASYNC_EMAIL_LINK_FRAGMENT_TAG).commit();
       }
       
       mCountryInfoLookupTaskFragment = (CountryInfoTaskFragment) fm.findFragmentByTag(ASYNC_COUNTRY_INFO_FRAGMENT_TAG);
	   if (mCountryInfoLookupTaskFragment == null) {
		   mCountryInfoLookupTaskFragment = new CountryInfoTaskFragment();
	       fm.beginTransaction().add(mCountryInfoLookupTaskFragment, ASYNC_COUNTRY_INFO_FRAGMENT_TAG).commit();
	   }

       // addAndGet is expected to return the existing Facebook auth fragment or add one. It is
       // consulted first in onActivityResult.
       mFacebookAuthFragment = FacebookAuthFragment.addAndGet(fm);
       
	   // For a logged-in Facebook master, an expired token reruns Facebook auth, while a valid
	   // token skips server login and goes straight to the country lookup, whose completion opens
	   // home. A logged-in email account with a stored password only fills the password field, and
	   // the user still presses login.
	   if (lastFacebookAccount != null && lastFacebookAccount.isLoggedIn()) {
		   if (lastFacebookAccount.isTokenExpired()) {
			   // Facebook is expired. login again.
			   Log.w(TAG, "Facebook token expired, forcing login. old token hash: " + Utils.sha1Hash(lastFacebookAccount.getToken()));
			   onFacebookLoginClicked();
		   } else {
			   Log.w(TAG, "Facebook token still valid, auto logging in via facebook, token expiration "
					   + lastFacebookAccount.getTokenExpirationTime() + " token hash: " + Utils.sha1Hash(lastFacebookAccount.getToken()));
			   // kick off the country info lookup
			   mCountryInfoLookupTaskFragment.start();
		   }
	   } else if (lastEmailAccount != null && lastEmailAccount.isLoggedIn() && !TextUtils.isEmpty(lastEmailAccount.getPassword())) {
		   mPasswordEditText.setText(lastEmailAccount.getPassword());
	   }
   }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		
      // Observers attach after onCreate has created or found every fragment. Callbacks flagged
      // resent only update the progress UI in these observers and skip logging, account changes
      // and navigation.
      mEmailLoginTaskFragment.setObserver(new EmailLoginTaskObserver());
      mFacebookLoginTaskFragment.setObserver(new FacebookLoginTaskObserver());
      mEmailLinkTaskFragment.setObserver(new EmailLinkTaskObserver());
      mCountryInfoLookupTaskFragment.setObserver(new CountryInfoTaskObserver());
	}

	@Override
	protected void onDestroy() {
		
	    if (mAlert != null) {
	    	if (mAlert.isShowing()) {
	    		mAlert.dismiss();
	    	}
	    	mAlert = null;
	    }
	    
	    // Clears the observers before the activity goes away so the retained fragments stop
	    // holding callbacks bound to this instance's views. The next instance re-attaches its own
	    // in onPostCreate.
	    mEmailLoginTaskFragment.setObserver(null);
       mFacebookLoginTaskFragment.setObserver(null);
       mEmailLinkTaskFragment.setObserver(null);
       mCountryInfoLookupTaskFragment.setObserver(null);
	    
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Re-delivering an intent to the existing activity hides the splash, returning the screen
		// to the form.
		if (mSplash != null) {
			mSplash.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The Facebook fragment gets first refusal and returns true when it consumed the result.
		// Otherwise the request code picks a handler, and unknown codes go to super. For example,
		// code 5 goes to onAcceptTOSResult.
		if (!mFacebookAuthFragment.handleFacebookLoginResult(requestCode, resultCode, data)) {
			if (requestCode == HOME_REQUEST_ID) {
				onHomeResult(resultCode, data);
			} else if (requestCode == CREATE_ACCOUNT_REQUEST_ID) {
				onCreateAccountResult(resultCode, data);
			} else if (requestCode == CONFIRM_ACCOUNT_REQUEST_ID) {
				onConfirmAccountResult(resultCode, data);
			} else if (requestCode == FORGOT_PASSWORD_REQUEST_ID) {
				onForgotPasswordResult(resultCode, data);
			} else if (requestCode == ACCEPT_TOS_ID) {
				onAcceptTOSResult(resultCode, data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private void onHomeResult(int resultCode, Intent data) {
		// Home was started for result, so leaving it, for any result code, also closes login
		// instead of returning to the form.
		finish();
	}

	/**
	 * On RESULT_OK the sign-up screen must supply requestId, email and password extras. The fields
	 * are filled so that a later confirmed result can log in from them.
	 */
	private void onCreateAccountResult(int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			final String requestId = data.getStringExtra("requestId");
			final String email = data.getStringExtra("email");
			final String password = data.getStringExtra("password");
			
			mEmailEditText.setText(email);
			mPasswordEditText.setText(password);
			confirmAccount(requestId, email, password);
		}
	}
	
	private void onConfirmAccountResult(int resultCode, Intent data) {
		
		// A confirmed account logs in at once, using the email and password fields filled in
		// onCreateAccountResult or onCreate.
		if (resultCode == ConfirmAccountActivity.RESULT_CONFIRMED) {
			onLoginClicked();
		}
	}
	
	private void onForgotPasswordResult(int resultCode, Intent data) {
		
		// Both outcomes copy the returned email and clear the stale password. In the
		// create-account branch, startCreateAccountActivity reads that email back from the field.
		if (resultCode == ForgotPasswordActivity.RESULT_RESET_DONE) {
			String email = data.getStringExtra(ForgotPasswordActivity.RESULT_EXTRA_EMAIL);
			mEmailEditText.setText(email);
			mPasswordEditText.setText(null);
		} else if (resultCode == ForgotPasswordActivity.RESULT_CREATE_ACCOUNT) {
			String email = data.getStringExtra(ForgotPasswordActivity.RESULT_EXTRA_EMAIL);
			mEmailEditText.setText(email);
			mPasswordEditText.setText(null);
			startCreateAccountActivity();
		}
	}

	private void onAcceptTOSResult(int resultCode, Intent data) {
		// On acceptance, the flag set here is consumed by the next
		// LoginTaskFragment.doInBackground, and the login path recorded in mLastLoginFB is
		// retried.
		if (resultCode == RESULT_OK) {
			mUserApprovedTOS = true;
			if (mLastLoginFB == true) {
				onFacebookLoginClicked();
			} else {
				onLoginClicked();
			}
		} else {
			// On refusal the flag is cleared and the screen restarts. CLEAR_TOP with a fresh
			// LoginActivity intent plus finish() replaces this instance with a new, reset one.
			mUserApprovedTOS = false;
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * The OK handler opens account confirmation with the same request id, email and password, the
	 * same route a successful sign-up takes.
	 */
	private void showConfirmAccountAlert(final String requestId, final String email, final String password) {
		
		showAlert(R.string.info_title, R.string.account_not_confirmed_message, R.string.ok_title, 0, new CustomAlert.OnButtonEvent() {

			@Override
			public void onButtonClick(int btnId) {
				
				confirmAccount(requestId, email, password);
			}
		});
	}
	
	/**
	 * The result comes back as CONFIRM_ACCOUNT_REQUEST_ID, and only RESULT_CONFIRMED acts on it,
	 * by rerunning the email login.
	 */
	private void confirmAccount(final String requestId, final String email, final String password) {
		
		Intent intent = new Intent(this, ConfirmAccountActivity.class);
		intent.putExtra(ConfirmAccountActivity.EXTRA_REQUEST_ID, requestId);
		intent.putExtra(ConfirmAccountActivity.EXTRA_EMAIL, email);
		intent.putExtra(ConfirmAccountActivity.EXTRA_PASSWORD, password);
		startActivityForResult(intent, CONFIRM_ACCOUNT_REQUEST_ID);
	}
	
	@Override
	public void onClick(View view) {

		// Dispatches by view identity, so each listener registered in onCreate maps to one branch;
		// views not listed are ignored.
		if (view == mLoginButton) {
			onLoginClicked();
		} else if (view == mCancelLoginButton) {
			onCancelLoginClicked();
		} else if (view == mFacebookLoginButton) {
			onFacebookLoginClicked();
		} else if (view == mTermsTextView) {
			openTermsAndConditionsUrl();
		} else if (view == mSignupButton){
            startCreateAccountActivity();
		} else if (view == mForgotPasswordTextView) {
			startForgotPasswordActivity();
		}
	}

	private void openTermsAndConditionsUrl() {
		
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    
	    // The URL comes from a string resource and opens in whatever app handles ACTION_VIEW. The
	    // page is not started for result.
	    browserIntent.setData(Uri.parse(getString(R.string.terms_and_conditions_url)));
	    startActivity(browserIntent);
	}

	private void startCreateAccountActivity() {
        // Passes the current field text, which may be an empty string, as a prefill for sign-up.
        String email = mEmailEditText.getText().toString();
		
        Intent createAccountIntent = new Intent(this, CreateAccountActivity.class);
    	createAccountIntent.putExtra("email", email);
		startActivityForResult(createAccountIntent, CREATE_ACCOUNT_REQUEST_ID);
	}
	
	private void startForgotPasswordActivity() {
		
		String email = mEmailEditText.getText().toString();
		
		Intent forgotPasswordIntent = new Intent(this, ForgotPasswordActivity.class);
		forgotPasswordIntent.putExtra(ForgotPasswordActivity.EXTRA_EMAIL, email);
		startActivityForResult(forgotPasswordIntent, FORGOT_PASSWORD_REQUEST_ID);
	}

	private void startAcceptTOSActivity() {
		// Unlike the read-only terms link, this page is started for result, so only RESULT_OK
		// counts as acceptance in onAcceptTOSResult.
		Intent intent = new Intent(WebPageActivity.createTermsIntentForUserAcceptance(this));
		startActivityForResult(intent, ACCEPT_TOS_ID);
	}

	private void startHomeTabs(boolean loginViaFacebook) {

		// The login is reported before home opens. The home intent reuses the action of the intent
		// that launched login, and only non-Facebook logins ask home to show the dial pad.
		BobsledApp.getAnalyticsReporter().reportLoggedIn(AnalyticsReportHelper.getAnalyticsUID());
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setAction(getIntent().getAction());
		if (!loginViaFacebook) {
		    intent.putExtra("showDialpad", true);
		}
		startActivityForResult(intent, HOME_REQUEST_ID);
	}

    /**
     * Kept in mAlert so onDestroy can dismiss it if it is still showing. It cannot be cancelled
     * and has a single neutral button.
     */
    public void showExitDialog(int title, int msg, int btn) {    	
    	mAlert = new CustomAlert(LoginActivity.this);
    	mAlert.setTitle(title);
    	mAlert.setCancelable(false);
    	mAlert.setMessage(msg);
    	mAlert.setNeutalBtnText(btn);
    	mAlert.show();
    }

   /**
    * Each active account whose id differs from the logged-in one is flagged logged out and saved.
    * The logged-in account is skipped here and saved by the caller.
    */
   private static void markOtherAccountsAsLoggedOut(AccountManager accountManager, AccountId loggedAccountId) {

   	for (Account account : accountManager.getActiveAccounts()) {
   		if (!account.getId().equals(loggedAccountId)) {
       		account.setLoggedIn(false);
       		accountManager.setAccount(account);
   		}
   	}
   }

	@Override
	public void onFacebookAuthComplete(FacebookAuthFragment.FacebookAuthListener.Operation operation, FacebookAccountInfo accountInfo) {
		
		Log.i(TAG, "LOGIN TO Facebook FINISH time: " + new Date());
		
		// The Facebook user id, access token and expiry become the credentials for the server
		// login run by mFacebookLoginTaskFragment.
		FacebookAuthCredentials credentials = new FacebookAuthCredentials(accountInfo.id, accountInfo.accessToken, accountInfo.accessExpires);

    	mFacebookLoginTaskFragment.setCredentials(credentials);
    	mFacebookLoginTaskFragment.start();
	}

	@Override
	public void onFacebookAuthError(FacebookAuthFragment.FacebookAuthListener.Operation operation, Throwable t) {
				
		Log.i(TAG, "LOGIN TO Facebook FINISH time: " + new Date());
		mSplash.setVisibility(View.GONE);
		// A null throwable only hides the splash. A non-null one is reported to analytics and
		// shown with its message.
		if (t != null) {
			BobsledApp.getAnalyticsReporter().reportFacebookError(AnalyticsReportHelper.getAnalyticsUID(), t.getMessage());
			showAlert(getString(R.string.facebook_login_failed), t.getMessage());
		}
	}

	public void showErrorDialog(String aString){
		// Despite the name, this shows a long Toast rather than a dialog.
		Toast.makeText(this, aString, Toast.LENGTH_LONG).show();
	}
	
	public void showErrorDialog(int strId) {
		
		showErrorDialog(getString(strId));
	}

	private boolean validateLoginFields() {

	    String emailAddress = mEmailEditText.getText().toString();
	    String password = mPasswordEditText.getText().toString();
	    	    
	    // Validation is delegated to the base class's validateCredentials, using the raw field
	    // text.
	    return validateCredentials(emailAddress, password);
	}

	private void onFacebookLoginClicked() {
	
		// Set before the connectivity check so that a terms-acceptance retry follows the Facebook
		// path even if this attempt stops early.
		mLastLoginFB = true;
		
		if (NetworkUtil.hasConnectivity()) {
			
		mSplash.setVisibility(View.VISIBLE);
        Log.i(TAG, "LOGIN TO Facebook START time: " + new Date());
		mFacebookAuthFragment.login();
		}
		else{
			BobsledApp.getAnalyticsReporter().reportNoNetworkErrorCondition(AnalyticsReportHelper.getAnalyticsUID());
			// Without connectivity no auth starts. The outage goes to analytics and a
			// non-cancelable dialog is shown instead.
			showExitDialog(R.string.Connection_Error, R.string.connectionErrorMsg, R.string.btn_ok);
		}
		
	}

	private void onLoginClicked() {
		
		// Marks the email path for a terms-acceptance retry.
		mLastLoginFB = false;
		
		hideKeyboard();
		    
		if (NetworkUtil.hasConnectivity()) {			
			// If the fields fail validation nothing starts; the task runs only for valid input
			// with connectivity.
			if (validateLoginFields()) {
			    String emailAddress = mEmailEditText.getText().toString();
			    String pwd = mPasswordEditText.getText().toString();
			    EmailAuthCredentials credentials = new EmailAuthCredentials(emailAddress,pwd);

			    mEmailLoginTaskFragment.setCredentials(credentials);
		    	mEmailLoginTaskFragment.start();
			}
		} else {
		    Toast.makeText(this, "No connectivity.", Toast.LENGTH_LONG).show();

		}
	}
	
	private void onCancelLoginClicked() {
		
		// Cancels all four tasks at once, since the cancel button serves whichever login, link or
		// lookup step is running.
		mEmailLoginTaskFragment.cancel();
		mFacebookLoginTaskFragment.cancel();
		mEmailLinkTaskFragment.cancel();
		mCountryInfoLookupTaskFragment.cancel();
	}
	
	/**
	 * For inProgress true, the login button is GONE, the cancel button and progress bar are
	 * VISIBLE and the logo is INVISIBLE, so it still keeps its layout space. Inputs are disabled
	 * and only cancel stays enabled. False reverses every setting.
	 */
	private void setInProgressState(boolean inProgress) {
		
		int loginButtonVisibility = (inProgress) ? View.GONE : View.VISIBLE;
		int cancelLoginButtonVisibility = (inProgress) ? View.VISIBLE : View.GONE;
		int logoVisibility = (inProgress) ? View.INVISIBLE : View.VISIBLE;
		int progressVisibility = (inProgress) ? View.VISIBLE : View.GONE;

		mEmailEditText.setEnabled(!inProgress);
		mPasswordEditText.setEnabled(!inProgress);
		mLoginButton.setEnabled(!inProgress);
		mFacebookLoginButton.setEnabled(!inProgress);
		mForgotPasswordTextView.setEnabled(!inProgress);
		mSignupButton.setEnabled(!inProgress);
		mCancelLoginButton.setEnabled(inProgress);
		
		mLogoImageView.setVisibility(logoVisibility);
		mProgressBar.setVisibility(progressVisibility);

		mLoginButton.setVisibility(loginButtonVisibility);
		mCancelLoginButton.setVisibility(cancelLoginButtonVisibility);
	}
	
	private void showOperationErrorAlert(LoginTaskFragment loginTaskFragment) {
		
     	Throwable error = loginTaskFragment.getError();
     	// For an AuthException with code 4, the alert offers try again and new account. Button id
     	// 2 opens sign-up with the email from the field. Any other error falls through to the
     	// generic exception alert.
     	if (error instanceof AuthException) {
     		AuthException ae = (AuthException)error;
     		// account not found
     		if (ae.getCode() == 4) {
	     		// The email is read from the failed task's credentials, so the message names the
	     		// address that was actually tried.
	     		EmailAuthCredentials credentials = (EmailAuthCredentials)loginTaskFragment.getCredentials();
	         	showAlert(getString(R.string.email_notfound_alert_title), getString(R.string.email_notfound_alert_message_with_args, credentials.getEmail()),
	         			getString(R.string.try_again_title), getString(R.string.new_account_title), new CustomAlert.OnButtonEvent() {
	 				
			     		@Override
			      	public void onButtonClick(int buttonId) {
		
			      		// second button: create a new account
			      		if (2 == buttonId) {
			 					startCreateAccountActivity();
			      		}
			      	}
	         	});
	         	return;
     		}
     	}
     	
     	showExceptionAlert(error);
	}

	private void dropFakeAccountContent() {

		// Looks up the first accounts row with the literal uid and Facebook type. If the cursor is
		// null or empty, nothing is deleted.
		boolean hasAccount = false;
		int id = 0;
		Cursor cursor = getContentResolver().query(DBConstants.URI_ACCOUNTS, null, "uid = ? AND type = ? ",
				new String[] { "_fakeUserId_", AccountType.Facebook.toSqlString() }, null);
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
				hasAccount = true;
			}
			cursor.close();
		}

		if (hasAccount) {
			// Contacts and conversations are deleted before the account row, so no rows are left
			// pointing at a removed account id. For example, _id 7 deletes rows whose account_id
			// is "7", then the account itself.
			getContentResolver().delete(DBConstants.URI_CONTACTS, "account_id = ? ", new String[] { String.valueOf(id) });
			getContentResolver().delete(DBConstants.URI_CONVERSATION, "account_id = ? ", new String[] { String.valueOf(id) });
			getContentResolver().delete(DBConstants.URI_ACCOUNTS, "_id = ? ", new String[] { String.valueOf(id) });
		}
	}
	
	/**
	 * Retained task that runs the server login for either credential type. Credentials are set on
	 * the UI thread and read in the background under this fragment's monitor.
	 */
	public static class LoginTaskFragment extends AsyncTaskFragment<List<AuthIdentity>> {
		
		private AuthCredentials mAuthCredentials;
		
		public void setCredentials(AuthCredentials authCredentials) {
			synchronized (this) {
				mAuthCredentials = authCredentials;
			}
		}

		public AuthCredentials getCredentials() {
			return mAuthCredentials;
		}

		@Override
		protected List<AuthIdentity> doInBackground() throws Exception {

			AuthCredentials credentials;
			// Takes a snapshot under the lock, so a setCredentials call during the request cannot
			// change what is sent.
			synchronized(this) {
				credentials = mAuthCredentials;
			}
			
			Injector injector = BobsledApp.getInjector();
        	AuthManager authManager = injector.getInstance(AuthManager.class);
        	// Read-and-clear. Only the attempt right after terms acceptance sends approved as
        	// true; every later attempt sends false.
        	boolean approved = mUserApprovedTOS;
        	mUserApprovedTOS = false;
        	return authManager.login(credentials, approved);
		}
	}
   	
   /**
    * With primary credentials set, it links the second identity to the primary and returns the
    * primary's identities. With none set, it falls back to a plain login with the second
    * credentials.
    */
   public static class LinkTaskFragment extends AsyncTaskFragment<List<AuthIdentity>> {
   	
   	private AuthCredentials mPrimaryAuthCredentials;
		private AuthCredentials mAuthCredentials;
		
		public void setPrimaryCredentials(AuthCredentials authCredentials) {
			synchronized (this) {
				mPrimaryAuthCredentials = authCredentials;
			}
		}

		public void setCredentials(AuthCredentials authCredentials) {
			synchronized (this) {
				mAuthCredentials = authCredentials;
			}
		}

		public AuthCredentials getCredentials() {
			return mAuthCredentials;
		}

		@Override
		protected List<AuthIdentity> doInBackground() throws Exception {

			AuthCredentials credentials;
			AuthCredentials primaryCredentials;
			synchronized(this) {
				credentials = mAuthCredentials;
				primaryCredentials = mPrimaryAuthCredentials;
			}

	     Injector injector = BobsledApp.getInjector();
	     AuthManager authManager = injector.getInstance(AuthManager.class);
	     
	     List<AuthIdentity> result;
	     if (primaryCredentials != null) {
	    	 authManager.link(primaryCredentials, credentials);
	    	 result = authManager.get(primaryCredentials);
	     } else {
	    	 result = authManager.login(credentials);
	     }
	     return result;
		}
   }

   /**
    * Handles the email login outcome. Success updates accounts and moves on toward home,
    * cancellation shows a toast, and failure either asks for terms acceptance or shows an error.
    */
   private class EmailLoginTaskObserver implements AsyncTaskFragment.AsyncObserver<List<AuthIdentity>> {

		@Override
   	public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {

   		setInProgressState(true);
   		
   		if (!resent) {
   		   Log.i(TAG, "LOGIN TO Lanrodex START time: " + new Date());
   		}
   	}

   	@Override
   	public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {
   		
   		// Disabling cancel while cancellation is pending stops repeated cancel presses.
   		mCancelLoginButton.setEnabled(false);
   	}

   	@Override
   	public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> abstractAsyncTaskFragment, boolean resent, AsyncTaskFragment.State state) {
   		
   		LoginTaskFragment loginTaskFragment = (LoginTaskFragment)abstractAsyncTaskFragment;
   		
   		setInProgressState(false);

   		if (!resent) {

   			Log.i(TAG, "LOGIN TO Lanrodex FINISH time: " + new Date());
   			
   			if (state == AsyncTaskFragment.State.Success) {
   				
   	    		AuthCredentials authCredentials = loginTaskFragment.getCredentials();
   	    		EmailAuthCredentials emailAuthCredentials = (EmailAuthCredentials)authCredentials;
   	    		List<AuthIdentity> authIdentities = abstractAsyncTaskFragment.getResult();
   	    		
   	    		AccountManager accountManager = BobsledApp.getAccountManager();
   	    		// Identities are merged first so that getAccount can find the email account for
   	    		// this address; the cast on the next lines depends on that.
   	    		accountManager.updateAccountsFromIdentities(authIdentities);
   	        	
   	    		
					AccountId accountId = EmailAccount.newId(emailAuthCredentials.getEmail());
					EmailAccount emailAccount = (EmailAccount)accountManager.getAccount(accountId);
					// Stores the password that succeeded, which onCreate later uses to prefill the
					// field.
					emailAccount.setPassword(emailAuthCredentials.getPassword());
   	    		LoginActivity.markOtherAccountsAsLoggedOut(accountManager, accountId);
   	    		// A confirmed account becomes the logged-in master and starts the country lookup
   	    		// that leads home. An unconfirmed one becomes master but stays logged out, and the
   	    		// alert sends the user to confirmation, whose success reruns this login.
   	    		if (emailAccount.isConfirmed()) {
   	    			emailAccount.setLoggedIn(true);
   	    			accountManager.setAccount(emailAccount);
   	    			accountManager.setMasterAccount(emailAccount);

   		    		registerFirstLoginWithFiksu();
   	    			// kick off the country info lookup 
					mCountryInfoLookupTaskFragment.start();
   	    		} else {
   	    			emailAccount.setLoggedIn(false);
   	    			accountManager.setAccount(emailAccount);
   	    			accountManager.setMasterAccount(emailAccount);
   	    			showConfirmAccountAlert(emailAccount.getRequestId(), emailAccount.getEmail(), emailAccount.getPassword());
   	    		}
   	     	} else if (state == AsyncTaskFragment.State.Cancelled) {
   	     		
   	   		showCancelledByUserToast();
   	     	} else if (state == AsyncTaskFragment.State.Failed) {

   	     		Throwable error = loginTaskFragment.getError();
   	     		if (error instanceof AuthException) {
   	     			AuthException ae = (AuthException)error;
   	     			// user has to accept the terms of service first
   	     			if (ae.getCode() == 12) {
   	     				startAcceptTOSActivity();
   	     				return;
   	     			}
   	     		}
   	     		showOperationErrorAlert(loginTaskFragment);
   	     	}
   		}
   	}
   }
   
   /**
    * Same shape as the email observer, but success stores the new token, starts the call receiver
    * service and may link the primary email account before the lookup.
    */
   private class FacebookLoginTaskObserver implements AsyncTaskFragment.AsyncObserver<List<AuthIdentity>> {

		@Override
   	public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {
   		
   		setInProgressState(true);
   		
   		if (!resent) {
   			Log.i(TAG, "LOGIN TO Lanrodex START time: " + new Date());
   		}
   		
   	}

   	@Override
   	public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {
   		
   		mCancelLoginButton.setEnabled(false);
   	}

   	@Override
   	public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> abstractAsyncTaskFragment, boolean resent, AsyncTaskFragment.State state) {

   		LoginTaskFragment loginTaskFragment = (LoginTaskFragment)abstractAsyncTaskFragment;
   		setInProgressState(false);

   		if (!resent) {
   			
   			Log.i(TAG, "LOGIN TO Lanrodex FINISH time: " + new Date());
   			
   	     	if (state == AsyncTaskFragment.State.Success) {
	   			
     			AuthCredentials authCredentials = loginTaskFragment.getCredentials();
	      		FacebookAuthCredentials facebookAuthCredentials = (FacebookAuthCredentials)authCredentials;
	      		List<AuthIdentity> authIdentities = abstractAsyncTaskFragment.getResult();
	      		
	      		AccountManager accountManager = BobsledApp.getAccountManager();
	      		accountManager.updateAccountsFromIdentities(authIdentities);
	         	
					AccountId accountId = FacebookAccount.newId(facebookAuthCredentials.getUID());
					FacebookAccount facebookAccount = (FacebookAccount)accountManager.getAccount(accountId);
					// The fresh token and its expiry go onto the account, and onCreate's next
					// expiry check reads them.
					facebookAccount.setToken(facebookAuthCredentials.getToken());
					facebookAccount.setTokenExpirationTime(facebookAuthCredentials.getTokenExpirationTime());
					Log.w(TAG, "Facebook logged with token expiration " + facebookAccount.getTokenExpirationTime()
							+ " token hash: " + Utils.sha1Hash(facebookAccount.getToken()));
	      		LoginActivity.markOtherAccountsAsLoggedOut(accountManager, accountId);
	      		facebookAccount.setLoggedIn(true);
	      		accountManager.setAccount(facebookAccount);
	      		accountManager.setMasterAccount(facebookAccount);
	      		
	      		Intent intent = new Intent(LoginActivity.this, CallReceiverService.class);
		    	startService(intent);
		    	
				BobsledApp.getAnalyticsReporter().reportFBAppApprove(AnalyticsReportHelper.getAnalyticsUID());
	      		
	      		BobsledApp.registerAPPIDwithVovoxServer();
		    	registerFirstLoginWithFiksu();
		    	
		    	EmailAccount emailAccount = BobsledApp.getAccountManager().getPrimaryEmailAccount();
		    	// An active primary email account with a stored password is linked, with Facebook
		    	// as primary. Otherwise the lookup starts directly. Either way it ends at home,
		    	// because the link observer starts the lookup on every outcome.
		    	if (emailAccount != null && emailAccount.isActive() && emailAccount.getPassword() != null) {
		    		
		    		mEmailLinkTaskFragment.setPrimaryCredentials(new FacebookAuthCredentials(facebookAccount.getUserId(), facebookAccount.getToken(), facebookAccount.getTokenExpirationTime()));
		    		mEmailLinkTaskFragment.setCredentials(new EmailAuthCredentials(emailAccount.getEmail(), emailAccount.getPassword()));
		    		mEmailLinkTaskFragment.start();
		    	} else {
		    		// kick off the country info lookup 
		    		mCountryInfoLookupTaskFragment.start();
		    	}
   			} else if (state == AsyncTaskFragment.State.Cancelled) {
   					
   	     		showCancelledByUserToast();
   	     	} else if (state == AsyncTaskFragment.State.Failed){

   	     		Throwable error = loginTaskFragment.getError();
	     		if (error instanceof AuthException) {
	     			AuthException ae = (AuthException)error;
	     			// user has to accept the terms of service first
	     			if (ae.getCode() == 12) {
	     				startAcceptTOSActivity();
	     				return;
	     			}
	     		}
   	     		showOperationErrorAlert(loginTaskFragment);
   	     	}
   		}
   	}
   }
   
   /**
    * Completes the optional email link after a Facebook login. It saves the email account without
    * making it master and without logging out other accounts.
    */
   private class EmailLinkTaskObserver implements AsyncTaskFragment.AsyncObserver<List<AuthIdentity>> {

		@Override
   	public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {

   		setInProgressState(true);
   		
   		if (!resent) {
   			Log.i(TAG, "LINK TO Lanrodex START time: " + new Date());
   		}
   		
   	}

   	@Override
   	public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> task, boolean resent) {

   		mCancelLoginButton.setEnabled(false);
   	}

   	@Override
   	public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> abstractAsyncTaskFragment, boolean resent, AsyncTaskFragment.State state) {

   		LinkTaskFragment loginTaskFragment = (LinkTaskFragment)abstractAsyncTaskFragment;
   		setInProgressState(false);

   		if (!resent) {
   			
   			Log.i(TAG, "LINK TO Lanrodex FINISH time: " + new Date());

   			if (state == AsyncTaskFragment.State.Success) {

    				AuthCredentials authCredentials = loginTaskFragment.getCredentials();
	      		EmailAuthCredentials emailAuthCredentials = (EmailAuthCredentials)authCredentials;
	      		List<AuthIdentity> authIdentities = abstractAsyncTaskFragment.getResult();
	      		
	      		AccountManager accountManager = BobsledApp.getAccountManager();
	      		accountManager.updateAccountsFromIdentities(authIdentities);
	         	
					AccountId accountId = EmailAccount.newId(emailAuthCredentials.getEmail());
					EmailAccount emailAccount = (EmailAccount)accountManager.getAccount(accountId);
					emailAccount.setPassword(emailAuthCredentials.getPassword());
	      		// The linked email account is marked logged in only when confirmed, but is saved
	      		// either way with the password used for linking.
	      		if (emailAccount.isConfirmed()) {
	      			emailAccount.setLoggedIn(true);
	      		}
	      		accountManager.setAccount(emailAccount);
	      		
		    	// kick off the country info lookup 
		    	mCountryInfoLookupTaskFragment.start();
   			} else if (state == AsyncTaskFragment.State.Cancelled || state == AsyncTaskFragment.State.Failed) {
   				// kick off the country info lookup 
   				mCountryInfoLookupTaskFragment.start();
   			}
   		}
   	}

   }

   /**
    * Final step before home. It loads country data through the country info manager and returns no
    * result.
    */
   public static class CountryInfoTaskFragment extends AsyncTaskFragment<Void> {

		@Override
		protected Void doInBackground() throws Exception {

			BobsledApp.getCountryInfoManager().setupCountryInfo();
			return null;
		}
   }
   
   /**
    * Completion in any state, whether Success, Cancelled or Failed, opens home unless the callback
    * is resent. Unlike the other observers, even the progress reset is skipped for resent
    * callbacks.
    */
   private class CountryInfoTaskObserver implements AsyncTaskFragment.AsyncObserver<Void> {

		@Override
		public void onOperationStarted(AsyncTaskFragment<Void> task, boolean resent) {

	   		setInProgressState(true);
	   		
   		if (!resent) {
   			Log.i(TAG, "Country info lookup started: " + new Date());
   		}
   	}

   	@Override
   	public void onOperationCancelling(AsyncTaskFragment<Void> task, boolean resent) {
   		
   		Log.i(TAG, "Country info lookup cancelling");
   	}

   	@Override
   	public void onOperationCompleted(AsyncTaskFragment<Void> abstractAsyncTaskFragment, boolean resent, AsyncTaskFragment.State state) {

   		if (!resent) {
   			setInProgressState(false);
   			
   			Log.i(TAG, "Country info lookup finished: " + new Date());
   			mSplash.setVisibility(View.VISIBLE);
   			AccountManager accountManager = BobsledApp.getAccountManager();
   			FacebookAccount facebookAccount = accountManager.getPrimaryFacebookAccount();
   			// Decided from the stored primary Facebook account rather than the path just taken.
   			// After an email login, any active Facebook account was marked logged out, so this is
   			// false and home shows the dial pad.
   			boolean loginViaFacebook = facebookAccount != null && facebookAccount.isLoggedIn();
   			startHomeTabs(loginViaFacebook);
   		}
   	}
   }
   
}
