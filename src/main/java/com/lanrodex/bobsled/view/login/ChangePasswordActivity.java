/*
 * Changes the password of an email account. The user enters an email, a new password and its
 * confirmation; an email passed as EXTRA_EMAIL is filled in and locked. Submit validates through
 * the base class helpers, stores the credentials in the headless TaskFragment and starts it. The
 * fragment's worker calls AuthManager.update and reports back through the AsyncObserver callbacks,
 * which switch the fields between editing and in-progress states. On success, the locally stored
 * EmailAccount gets the new password and an alert finishes the screen when button 1 is pressed.
 * The fragment is looked up by tag first, so a restored instance is reused rather than added
 * again.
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
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthUpdatableInfo;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.List;

/**
 * activity to provide UI for password changing.
 */
public class ChangePasswordActivity extends BaseLoginActivity implements View.OnClickListener, AsyncTaskFragment.AsyncObserver<List<AuthIdentity>> {
    private static String ASYNC_FRAGMENT_TAG = "asyncFragmentTag";
    
    /**
     * Intent extra key for an email to fill in and lock.
     */
    public static String EXTRA_EMAIL = "email";

    /**
     * Set when the email was passed in the intent, so the email field stays disabled.
     */
    private boolean mKeepEmailDisabled = false;
    
    private ProgressBar mProgressBar;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    private Button mSubmitButton;
    private Button mCancelButton;
    private TaskFragment mTaskFragment;
    private CustomAlert mAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mEmailEditText = (EditText) findViewById(R.id.email);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        mPasswordConfirmEditText = (EditText) findViewById(R.id.password_confirm);
        mSubmitButton = (Button) findViewById(R.id.submit);
        mCancelButton = (Button) findViewById(R.id.cancel);

        mSubmitButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        //Populate fields with passed values and lock necessary of them.
        Intent intent = getIntent();
        String email = intent.getStringExtra(EXTRA_EMAIL);
        // TextUtils.isEmpty treats null and "" alike, and both leave the email field editable.
        if (!TextUtils.isEmpty(email)) {
            mKeepEmailDisabled = true;
            mEmailEditText.setText(email);
            mEmailEditText.setEnabled(false);
        }
        
        FragmentManager fm = getSupportFragmentManager();
        // Without this lookup, each recreation of the activity would add another fragment under
        // the same tag.
        mTaskFragment = (TaskFragment)fm.findFragmentByTag(ASYNC_FRAGMENT_TAG);
        if (null == mTaskFragment)
        {
            mTaskFragment = new TaskFragment();
            fm.beginTransaction().add(mTaskFragment, ASYNC_FRAGMENT_TAG).commit();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        if (null != mAlert && mAlert.isShowing())
        {
            mAlert.dismiss();
        }
        mAlert = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitButton) {
            onSubmitClicked();
        } else if (v == mCancelButton) {
            onCancelClicked();
        }
    }

    /**
     * Perform credentials validation and start password changing if validation was successful.
     */
    private void onSubmitClicked() {
        hideKeyboard();
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String passwordConfirmed = mPasswordConfirmEditText.getText().toString();
        
        // The && short-circuits, so the confirmation is checked only when the email and password
        // pass.
        boolean validationResult = validateCredentials(email, password) && validatePasswordConfirmation(password, passwordConfirmed);
        
        if (validationResult) {
            // Credentials are stored before start so that doInBackground reads the values just
            // entered.
            mTaskFragment.setCredentials(email, password);
            mTaskFragment.start();
        }
    }

    private void onCancelClicked() {
        // onOperationCancelling then returns the fields to the editable state.
        mTaskFragment.cancel();
    }

    private void showPasswordChangeFailedAlert() {
        // The alert has a "try again" button and no listener, so dismissing it leaves the form as
        // it was for another attempt.
        showAlert(R.string.password_change_failed_alert_title, R.string.password_change_failed_alert_message, R.string.try_again_title, 0, null);
    }

    private void showPasswordChangedAlert() {
        showAlert(R.string.password_changed_alert_title, R.string.password_changed_alert_message, R.string.dismiss_title, 0,
                new CustomAlert.OnButtonEvent() {
                    @Override
                    public void onButtonClick(int buttonId) {
                        // Only button id 1 closes the screen; any other id leaves it open.
                        if (1 == buttonId) {
                            finish();
                        }
                    }
                });
    }

    /**
     * Changes ui field state depending on whether background process is running.
     */
    private void setInProgressState(boolean inProgress) {
        // For inProgress true, the cancel button and progress bar become VISIBLE and submit
        // becomes GONE. False reverses this.
        int visibleInProgress =  (inProgress) ? View.VISIBLE : View.GONE;
        int goneInProgress = (inProgress) ? View.GONE : View.VISIBLE;
        
        // An email locked from the intent stays disabled even after the operation ends.
        if (!mKeepEmailDisabled) {
            mEmailEditText.setEnabled(!inProgress);
        }
        
        mPasswordEditText.setEnabled(!inProgress);
        mPasswordConfirmEditText.setEnabled(!inProgress);
        
        mSubmitButton.setEnabled(!inProgress);
        // Cancel is enabled only while an operation runs, the opposite of submit.
        mCancelButton.setEnabled(inProgress);
        
        mSubmitButton.setVisibility(goneInProgress);
        mCancelButton.setVisibility(visibleInProgress);
        mProgressBar.setVisibility(visibleInProgress);
    }
    
    @Override
    public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> fragnment, boolean resent) {
        setInProgressState(true);
    }
    
    @Override
    public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> fragnment, boolean resent) {
        setInProgressState(false);
    }
    
    @Override
    public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> fragment, boolean resent, AsyncTaskFragment.State state) {
        // The cast holds because this activity only observes its own TaskFragment.
        TaskFragment task = (TaskFragment)fragment;
        // The UI is reset before the resent check, so a result re-delivered after recreation still
        // restores the editable state.
        setInProgressState(false);
        //skip results that are being re-delivered.
        if (resent) return;
        
        // Any state other than Failed or Success only resets the UI.
        if (state == AsyncTaskFragment.State.Failed) {
            showPasswordChangeFailedAlert();
        } else if (state == AsyncTaskFragment.State.Success) {
            //Get related account and update password
            AccountId accId = EmailAccount.newId(task.getEmail());
            AccountManager accManager = BobsledApp.getAccountManager();
            // getOrCreateAccount makes the account if none exists for this email. The cast expects
            // the account for an email id to be an EmailAccount.
            EmailAccount emailAccount = (EmailAccount)accManager.getOrCreateAccount(accId);
            // Keeps the stored password in step with the server after a successful change.
            emailAccount.setPassword(task.getPassword());
            accManager.setAccount(emailAccount);
            
            showPasswordChangedAlert();
        }
    }
    
    /**
     * A background processor to perform the password update.
     */
    public static class TaskFragment extends AsyncTaskFragment<List<AuthIdentity>> {
        private String mEmail;
        private String mPassword;

        public void setCredentials(String email, String password) {
            // The lock is needed because this is called on the UI thread while doInBackground
            // reads both fields on a worker thread under the same monitor. Holding it for both
            // assignments means the worker never sees a new email with an old password.
            synchronized (this) {
                mEmail = email;
                mPassword = password;
            }
        }

        public String getEmail() {
            return mEmail;
        }

        public String getPassword() {
            return mPassword;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Reattaches the observer each time the fragment attaches to a new activity. The cast
            // requires the host to be ChangePasswordActivity.
            setObserver((ChangePasswordActivity) getActivity());
        }
        
        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the observer stops callbacks from reaching an activity that has gone away.
            setObserver(null);
        }

        @Override
        protected List<AuthIdentity> doInBackground() throws Exception {
            String email;
            String password;
            
            synchronized (this) {
                email = mEmail;
                password = mPassword;
            }
            
            Injector injector = BobsledApp.getInjector();
            AuthManager manager = injector.getInstance(AuthManager.class);
            // The same password serves as the credential and as the new password in the update
            // info; the second update field is passed as null.
            return manager.update(new EmailAuthCredentials(email, password), new EmailAuthUpdatableInfo(password, null));
        }
    }
}
