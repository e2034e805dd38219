/*
 * Sends a password-reset request for an e-mail address and reports the outcome to the caller
 * through result codes. A headless TaskFragment, found again by tag across recreation, runs the
 * reset, and the activity observes it. A success alert leads to RESULT_RESET_DONE. A failure alert
 * offers a retry or RESULT_CREATE_ACCOUNT. Both results carry the e-mail under RESULT_EXTRA_EMAIL.
 */
package com.lanrodex.bobsled.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.widget.CustomAlert;

public class ForgotPasswordActivity extends BaseLoginActivity
	implements View.OnClickListener, AsyncTaskFragment.AsyncObserver<String>
{
	private final static String ASYNC_FRAGMENT_TAG = "asyncFragmentTag";
	
	public static String EXTRA_EMAIL = "email";
	/**
	 * When this extra is true, the e-mail field stays disabled, both at startup and after each
	 * progress change.
	 */
	public static String EXTRA_EMAIL_IMMUTABLE = "email_immutable"; 
	
	public static String RESULT_EXTRA_EMAIL = "email";
	/**
	 * The custom result codes start at RESULT_FIRST_USER, so they cannot clash with RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public static int RESULT_RESET_DONE = RESULT_FIRST_USER;
	public static int RESULT_CREATE_ACCOUNT = RESULT_FIRST_USER + 1;
	
	private ProgressBar mProgressBar;
	private EditText mEmailEditText;
	private Button mSubmitButton;
	private Button mCancelButton;
	
	private boolean mEmailEditTextImmutable;
	
	private TaskFragment mTaskFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forgot_password);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mEmailEditText = (EditText)findViewById(R.id.email);
		mSubmitButton = (Button)findViewById(R.id.submit);
		mCancelButton = (Button)findViewById(R.id.cancel);
		
		mSubmitButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		mEmailEditTextImmutable = intent.getBooleanExtra(EXTRA_EMAIL_IMMUTABLE, false); 
		
		String email = intent.getStringExtra(EXTRA_EMAIL);
		if (!TextUtils.isEmpty(email))
		{
			mEmailEditText.setText(email);
		}
		
		mEmailEditText.setEnabled(!mEmailEditTextImmutable);
		
		FragmentManager fm = getSupportFragmentManager();
		mTaskFragment = (TaskFragment)fm.findFragmentByTag(ASYNC_FRAGMENT_TAG);
		if (mTaskFragment == null)
		{
			mTaskFragment = new TaskFragment();
			fm.beginTransaction().add(mTaskFragment, ASYNC_FRAGMENT_TAG).commit();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == mSubmitButton)
		{
			onSubmitClicked();
		}
		else if (v == mCancelButton)
		{
			onCancelClicked();
		}
	}

	private void onSubmitClicked()
	{
		hideKeyboard();
		
		String email = mEmailEditText.getText().toString();
		// Invalid input does not start the task; validateEmail decides whether to go on.
		if (validateEmail(email))
		{
			mTaskFragment.setEmail(email);
			mTaskFragment.start();
		}
	}
	
	private void onCancelClicked()
	{
		mTaskFragment.cancel();
	}

	/**
	 * Button 2 returns RESULT_CREATE_ACCOUNT with the e-mail. Any other button leaves the activity
	 * open, so the user can edit the address and retry.
	 */
	private void showAccountNotFoundAlert(final String email)
	{
		showAlert(getString(R.string.email_notfound_alert_title),
			getString(R.string.email_notfound_alert_message_with_args, email),
			getString(R.string.try_again_title), getString(R.string.new_account_title),
			new CustomAlert.OnButtonEvent()
			{
				@Override
				public void onButtonClick(int buttonId)
				{
					// Button 2 is the "new account" button
					if (2 == buttonId)
					{
						onCreateAccount(email);
					}
				}
			});
    }

	private void showSuccessAlert(final String email)
	{
		showAlert(R.string.password_reset_sent_alert_title, R.string.password_reset_sent_alert_message,
			R.string.dismiss_title, 0, new CustomAlert.OnButtonEvent()
			{
				@Override
				public void onButtonClick(int buttonId)
				{
					// Only button 1 ends the activity with RESULT_RESET_DONE.
					if (1 == buttonId)
					{
						onPasswordResetCompleted(email);
					}
				}
			});
	}

	private void onCreateAccount(String email)
	{
		Intent data = new Intent();
		data.putExtra(RESULT_EXTRA_EMAIL, email);
		setResult(RESULT_CREATE_ACCOUNT, data);
		finish();
	}
	
	private void onPasswordResetCompleted(String email)
	{
		Intent data = new Intent();
		data.putExtra(RESULT_EXTRA_EMAIL, email);
		setResult(RESULT_RESET_DONE, data);
		finish();
	}
	
	private void setInProgressState(boolean inProgress)
	{
		int visibleInProgress = (inProgress ? View.VISIBLE : View.GONE);
		int goneInProgress = (!inProgress ? View.VISIBLE : View.GONE);
		
		// Both conditions are checked, so finishing a task does not re-enable a field the caller
		// marked as immutable.
		mEmailEditText.setEnabled(!inProgress && !mEmailEditTextImmutable);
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
		// The form is unlocked as soon as cancelling begins rather than waiting for completion.
		setInProgressState(false);
	}

	@Override
	public void onOperationCompleted(AsyncTaskFragment<String> fragment, boolean resent, AsyncTaskFragment.State state)
	{
		// The e-mail is read from the field, not from the fragment, so the alerts use whatever the
		// field shows now.
		String email = mEmailEditText.getText().toString();
		setInProgressState(false);
		
		if (resent)
		{
			return;
		}
		
		// Any failure is reported as an unknown account, whatever the error. A Cancelled state
		// shows nothing.
		if (state == AsyncTaskFragment.State.Failed)
		{
			showAccountNotFoundAlert(email);
		}
		else if (state == AsyncTaskFragment.State.Success)
		{
			showSuccessAlert(email);
		}
	}
	
	public static class TaskFragment extends AsyncTaskFragment<String>
	{
		private String mEmail;
		
		/**
		 * Must be called before start(); doInBackground reads mEmail under the same lock.
		 */
		public void setEmail(String email)
		{
			synchronized (this)
			{
				mEmail = email;
			}
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			setObserver((ForgotPasswordActivity)getActivity());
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
			
			synchronized (this)
			{
				email = mEmail;
			}
			
			Injector injector = BobsledApp.getInjector();
			AuthManager authManager = injector.getInstance(AuthManager.class);
			// A reset needs only the address, so the password in the credentials is null.
			return authManager.reset(new EmailAuthCredentials(email, null));
		}
	}
}
