/*
 * Lets a user create an e-mail account and pick a country, then hands the new credentials back to
 * the calling activity. Two headless AsyncTaskFragments do the background work:
 * CountryInfoTaskFragment loads country data when the screen opens, and TaskFragment sends the
 * create request. The activity is the observer for the create task, and the inner
 * CountryInfoTaskObserver watches the country task. Both observers toggle the same in-progress UI
 * state. The country spinner always shows exactly one row; tapping it opens SelectCountryActivity,
 * and the returned id replaces mSelectedCountryId. On success the activity finishes with RESULT_OK
 * and extras holding the request id, e-mail and password.
 */
package com.lanrodex.bobsled.view.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.country.CountryInfoManager;
import com.lanrodex.bobsled.databinders.CountryAdapter;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.widget.ClickableSpinner;

import java.io.IOException;
import java.util.Date;

public class CreateAccountActivity extends BaseLoginActivity 
	implements View.OnClickListener, AsyncTaskFragment.AsyncObserver<String>
{
	private final static String TAG = CreateAccountActivity.class.getSimpleName();
	/**
	 * Tag under which the create-account TaskFragment is registered, so onCreate can find it again
	 * after the activity is recreated.
	 */
	private static String ASYNC_FRAGMENT_TAG = "asyncFragmentTag";
	private static String COUNTRY_ASYNC_FRAGMENT_TAG = "countryAsyncFragmentTag";

	public final static String EXTRA_EMAIL = "email";
	
	public final static String EXTRA_REQUEST_ID = "requestId";
	/**
	 * Holds the same key string as EXTRA_EMAIL; onOperationCompleted writes the result e-mail
	 * under EXTRA_EMAIL.
	 */
	public final static String EXTRA_RESULT_EMAIL = "email";
	public final static String EXTRA_RESULT_PASSWORD = "password";

	private static final int SELECT_COUNTRY_REQUEST_ID = 1;
	
	/**
	 * Stays null until the country lookup completes or the user picks a country; validateFields
	 * refuses to submit while it is null.
	 */
	private String mSelectedCountryId;

	private ProgressBar mProgressBar;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private ClickableSpinner mCountrySpinner;
	private Button mSubmitButton;
	private Button mCancelButton;
	
	private TaskFragment mTaskFragment;
	private CountryInfoTaskFragment mCountryInfoTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_account);
        
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mEmailEditText = (EditText)findViewById(R.id.email);
		mPasswordEditText = (EditText)findViewById(R.id.password);
		mCountrySpinner = (ClickableSpinner)findViewById(R.id.country);
		mSubmitButton = (Button)findViewById(R.id.submit);
		mCancelButton = (Button)findViewById(R.id.cancel);
		
		mCountrySpinner.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		if (!TextUtils.isEmpty(email))
		{
			mEmailEditText.setText(email);
		}
		
		// Each fragment is looked up by tag before one is created, so recreating the activity does
		// not add a second fragment under the same tag.
		FragmentManager fm = getSupportFragmentManager();
		
		mTaskFragment = (TaskFragment)fm.findFragmentByTag(ASYNC_FRAGMENT_TAG);
		if (mTaskFragment == null)
		{
			mTaskFragment = new TaskFragment();
			fm.beginTransaction().add(mTaskFragment, ASYNC_FRAGMENT_TAG).commit();
		}
		
		mCountryInfoTask = (CountryInfoTaskFragment)fm.findFragmentByTag(COUNTRY_ASYNC_FRAGMENT_TAG);
		if (mCountryInfoTask == null)
		{
			mCountryInfoTask = new CountryInfoTaskFragment();
			fm.beginTransaction().add(mCountryInfoTask, COUNTRY_ASYNC_FRAGMENT_TAG).commit();
		}
		
		// The country observer is attached on every onCreate and cleared in onDestroy, so the
		// fragment never points at a destroyed activity.
		mCountryInfoTask.setObserver(new CountryInfoTaskObserver());
		mCountryInfoTask.start();
		
		if (savedInstanceState == null)
		{
			// A null state means a fresh open rather than a recreation, so the open event is
			// reported once per visit.
			BobsledApp.getAnalyticsReporter().reportCreateAccountOpen();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		mCountryInfoTask.setObserver(null);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the spinner adapter on each call, because SingleCountryAdapter binds to a single
	 * country fixed at construction.
	 */
	private void setSelectedCountryId(String countryId)
	{
		mSelectedCountryId = countryId;
		mCountrySpinner.setAdapter(new SingleCountryAdapter(this, mSelectedCountryId));
	}
	
	/**
	 * Takes the SIM country code when the country manager knows it and otherwise falls back to
	 * "US". For example, a null or unrecognized code from the TelephonyManager gives "US".
	 */
	private String getDefaultCountryId()
	{
		CountryInfoManager countryInfoManager = BobsledApp.getCountryInfoManager();
		
		String countryId = null;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			countryId = tm.getSimCountryIso();
		}
		
		if (countryId == null || countryInfoManager.getCountryInfoForId(countryId) == null)
		{
			countryId = "US";
		}
		
		return countryId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick, or a result without an id, keeps the current country.
		if (requestCode == SELECT_COUNTRY_REQUEST_ID)
		{
			if (resultCode == RESULT_OK)
			{
				String countryId = data.getStringExtra(SelectCountryActivity.EXTRA_COUNTRY_ID);
				if (countryId != null)
				{
					setSelectedCountryId(countryId);
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == mCountrySpinner)
		{
			onSelectCountryClicked();
		}
		else if (v == mSubmitButton)
		{
			onSubmitClicked();
		}
		else if (v == mCancelButton)
		{
			onCancelClicked();
		}
	}

	private void onSelectCountryClicked()
	{
		Intent intent = new Intent(this, SelectCountryActivity.class);
		intent.putExtra(SelectCountryActivity.EXTRA_COUNTRY_ID, mSelectedCountryId);
		startActivityForResult(intent, SELECT_COUNTRY_REQUEST_ID);
	}

	/**
	 * The order matters: the connectivity check and field validation come before any account
	 * change. Only after both pass is the chosen country written to the primary phone account and
	 * the create task started.
	 */
	private void onSubmitClicked()
	{
		hideKeyboard();
		
		if (!NetworkUtil.hasConnectivity())
		{
			Toast.makeText(this, "No connectivity.", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!validateFields())
		{
			return;
		}
		
		AccountManager manager = BobsledApp.getAccountManager();
		
		PhoneAccount account = manager.getPrimaryPhoneAccount();
		account.setCountryId(mSelectedCountryId);
		
		manager.setAccount(account);
		
		String email = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		
		// The credentials must be set before start(), because doInBackground reads them when the
		// task runs.
		mTaskFragment.setCredentials(email, password);
		mTaskFragment.start();
	}
	
	private void onCancelClicked()
	{
		mTaskFragment.cancel();
		mCountryInfoTask.cancel();
	}
	
	public void showErrorDialog(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	public void showErrorDialog(int resId)
	{
		showErrorDialog(getString(resId));
	}
	
	/**
	 * Returns true only if validateCredentials accepts the e-mail and password and a country is
	 * selected. Each failing check shows its own alert.
	 */
	public boolean validateFields()
	{
		boolean retValue = false;
		
		String email = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		
		if (validateCredentials(email, password))
		{
			if (mSelectedCountryId == null)
			{
				showAlert(R.string.country_empty_title, R.string.country_empty_message);
			}
			else
			{
				retValue = true;
			}
		}
		
		return retValue;
	}
	
	private void showOperationErrorAlert(Throwable ex)
	{
		if (ex instanceof AuthException)
		{
			AuthException aex = (AuthException)ex;
			// Code 3: the e-mail address is already taken
			if (aex.getCode() == 3)
			{
				showAlert(R.string.email_taken_title, R.string.email_taken_message, R.string.ok_title, 0, null);
				return;
			}
		}
		
		showExceptionAlert(ex);
	}

	/**
	 * Swaps the Submit and Cancel buttons and locks the inputs while a task runs. The create task
	 * and the country lookup both use this method, so either one completing re-enables the form.
	 */
	private void setInProgressState(boolean inProgress)
	{
		int visibleInProgress = (inProgress ? View.VISIBLE : View.GONE);
		int goneInProgress = (!inProgress ? View.VISIBLE : View.GONE);
		
		mEmailEditText.setEnabled(!inProgress);
		mPasswordEditText.setEnabled(!inProgress);
		mCountrySpinner.setEnabled(!inProgress);
		mSubmitButton.setEnabled(!inProgress);
		mCancelButton.setEnabled(inProgress);
		mSubmitButton.setVisibility(goneInProgress);
		mCancelButton.setVisibility(visibleInProgress);
		
		mProgressBar.setVisibility(visibleInProgress);
	}

	@Override
	public void onOperationStarted(AsyncTaskFragment<String> fragnment, boolean resent)
	{
		setInProgressState(true);
	}

	@Override
	public void onOperationCancelling(AsyncTaskFragment<String> fragnment, boolean resent)
	{
		// Only Cancel is disabled here; the rest of the UI stays in the busy state until
		// onOperationCompleted.
		mCancelButton.setEnabled(false);
	}

	@Override
	public void onOperationCompleted(AsyncTaskFragment<String> fragment, boolean resent, AsyncTaskFragment.State state)
	{
		setInProgressState(false);
		
		// When resent is true, only the UI state is restored. The result was already handled, so
		// no toast is shown, no analytics are reported and the activity does not finish again.
		if (resent)
		{
			return;
		}
		
		if (state == AsyncTaskFragment.State.Success)
		{
			Toast.makeText(this, "Account created.", Toast.LENGTH_LONG).show();
			
			BobsledApp.getAnalyticsReporter().reportCreateAccountRequest();
			
			Intent data = new Intent();
			data.putExtra(EXTRA_REQUEST_ID, fragment.getResult());
			data.putExtra(EXTRA_EMAIL, mEmailEditText.getText().toString());
			data.putExtra(EXTRA_RESULT_PASSWORD, mPasswordEditText.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}
		else if (state == AsyncTaskFragment.State.Cancelled)
		{
			showCancelledByUserToast();
		}
		else if (state == AsyncTaskFragment.State.Failed)
		{
			showOperationErrorAlert(fragment.getError());
		}
	}
	
	/**
	 * When the lookup completes for the first time, it picks the default country whatever the
	 * final state was, so a cancelled or failed lookup still ends with a country set.
	 */
	private class CountryInfoTaskObserver implements AsyncTaskFragment.AsyncObserver<Void>
	{
		@Override
		public void onOperationStarted(AsyncTaskFragment<Void> fragment, boolean resent)
		{
			setInProgressState(true);
			
			if (!resent)
			{
				Log.i(TAG, "Country info lookup started: " + new Date());
			}
		}

		@Override
		public void onOperationCancelling(AsyncTaskFragment<Void> fragment, boolean resent)
		{
			Log.i(TAG, "Country info lookup cancelling");
		}

		@Override
		public void onOperationCompleted(AsyncTaskFragment<Void> fragment, boolean resent, AsyncTaskFragment.State state)
		{
			if (!resent)
			{
				setInProgressState(false);
				
				Log.i(TAG, "Country info lookup finished: " + new Date());
				
				setSelectedCountryId(getDefaultCountryId());
			}
		}
	}
	
	public static class CountryInfoTaskFragment extends AsyncTaskFragment<Void>
	{
		@Override
		protected Void doInBackground() throws Exception
		{
			BobsledApp.getCountryInfoManager().setupCountryInfo();
			return null;
		}
	}
	
	/**
	 * Carries the e-mail and password from the UI thread into doInBackground. Its result string
	 * becomes the EXTRA_REQUEST_ID extra when the task succeeds.
	 */
	public static class TaskFragment extends AsyncTaskFragment<String>
	{
		private String mEmail;
		private String mPassword;
		
		public void setCredentials(String email, String password)
		{
			// The fields are written and read under the same lock, so doInBackground always sees
			// an e-mail and password that were set together.
			synchronized (this)
			{
				mEmail = email;
				mPassword = password;
			}
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// Registers the current activity as observer each time the fragment is attached to a
			// newly created activity.
			setObserver((CreateAccountActivity)getActivity());
		}
		
		@Override
		public void onDetach()
		{
			super.onDetach();
			setObserver(null);
		}

		@Override
		protected String doInBackground() throws Exception
		{
			String email;
			String password;
			
			synchronized (this)
			{
				email = mEmail;
				password = mPassword;
			}
			
			Injector injector = BobsledApp.getInjector();
			AuthManager authManager = injector.getInstance(AuthManager.class);
			// The second argument to create is always false here.
			return authManager.create(new EmailAuthCredentials(email, password), false);
		}
	}
	
	/**
	 * A spinner adapter with exactly one row showing the chosen country's name and flag. getItem
	 * returns null and getItemId returns 0 because the row is only for display.
	 */
	private static class SingleCountryAdapter extends BaseAdapter
	{
		private final Context mContext;

		private final CountryInfo mCountryInfo;
		private final LayoutInflater mInflater;
		private Drawable mCountryFlag;
			
		public SingleCountryAdapter(Context context, String countryId)
		{
			// Keeps the application context, so this adapter and its cached flag do not hold on to
			// the activity.
			mContext = context.getApplicationContext();
			mInflater = LayoutInflater.from(mContext);
			// If the id is unknown, mCountryInfo is null, and getView leaves the row's name and
			// flag as inflated.
			mCountryInfo = BobsledApp.getCountryInfoManager().getCountryInfoForId(countryId);
		}
		
		@Override
		public int getCount()
		{
			return 1;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = mInflater.inflate(R.layout.create_account_country, parent, false);
			}

			TextView countryName = (TextView)view.findViewById(R.id.country_name);
			ImageView countryFlag = (ImageView)view.findViewById(R.id.country_flag);
				
			if (mCountryInfo != null)
			{
				countryName.setText(mCountryInfo.getName());
				countryFlag.setImageDrawable(getCountryFlagDrawable());
			}
			
			return view;
		}
			
		/**
		 * Loads the flag on first use and caches it in mCountryFlag. If loading throws
		 * IOException, it returns null and the next call tries again.
		 */
		private Drawable getCountryFlagDrawable()
		{
			Drawable drawable = null;
				
			try
			{
				if (mCountryFlag == null)
				{
					mCountryFlag = CountryAdapter.loadFlag(mContext, mCountryInfo.getId());
				}
				
				drawable = mCountryFlag;
			}
			catch (IOException e)
			{
			}
				
			return drawable;
		}
	}
}
