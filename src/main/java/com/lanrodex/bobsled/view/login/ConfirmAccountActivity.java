/*
 * Drives the screen where a user enters an emailed confirmation code for a new email account. The
 * activity reads the email, password and request id from its launching intent. It then wires three
 * headless task fragments: one submits the code, one calls create again to resend and returns a
 * new request id, and one checks whether the email identity is already marked authenticated. Each
 * fragment reports through an observer that is set in onPostCreate and cleared in onDestroy. When
 * either the confirm task or the status check succeeds, the activity sets RESULT_CONFIRMED with
 * the email and finishes once the user dismisses an alert.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.email.EmailAuthIdentity;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.List;

public class ConfirmAccountActivity extends BaseLoginActivity implements View.OnClickListener
{
    // Result returned to the calling Activity.
    protected static final String EXTRA_RESULT_EMAIL = "email";
    /**
     * Set only by onAccountConfirmed. Its value 1 differs from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so callers must compare against this constant rather than RESULT_OK.
     */
    public static int RESULT_CONFIRMED = 1;

    /**
     * validateFields accepts only codes of exactly this many characters. With 5, "1234" and
     * "123456" are both rejected; the characters themselves are not checked.
     */
    public static int CONFIRMATION_CODE_LEN = 5;
    /**
     * Same key text as EXTRA_RESULT_EMAIL, but this one is read from the launching intent, while
     * the other is written into the result intent.
     */
    public static String EXTRA_EMAIL = "email";
    public static String EXTRA_PASSWORD = "password";
    /**
     * Used both as the intent extra and as the saved-instance-state key for the request id.
     */
    public static String EXTRA_REQUEST_ID = "requestId";
    /**
     * The tags let onCreate find the fragments the fragment manager restored after recreation,
     * instead of adding duplicates.
     */
    private static String ASYNC_CONFIRM_FRAGMENT_TAG = "asyncConfirmFragmentTag";
    private static String ASYNC_RESEND_FRAGMENT_TAG = "asyncResendFragmentTag";
    private static String ASYNC_GET_INFO_FRAGMENT_TAG = "asyncGetInfoFragmentTag";

    private ProgressBar mProgressBar;
    private TextView mStatusTextView;
    private EditText mCodeEditText;
    private TextView mEmailTextView;
    private Button mSubmitButton;
    private Button mCancelButton;
    private TextView mResendTextView;

    /**
     * Email and password are read from the intent on every create and never change. The request id
     * can be replaced by a resend, so it is the only one of the three that is saved.
     */
    private String mEmail;
    private String mPassword;
    private String mRequestId;

    private ConfirmTaskFragment mConfirmTaskFragment;
    private ResendTaskFragment mResendTaskFragment;
    private GetInfoTaskFragment mGetConfirmedStateTaskFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_account);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mStatusTextView = (TextView) findViewById(R.id.status);
        mEmailTextView = (TextView) findViewById(R.id.confirm_intro_part2);
        mCodeEditText = (EditText) findViewById(R.id.code);
        mSubmitButton = (Button) findViewById(R.id.submit);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mResendTextView = (TextView) findViewById(R.id.resend);

        mSubmitButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mResendTextView.setOnClickListener(this);

        Intent intent = getIntent();
        // After recreation the saved value wins over the intent, because a successful resend may
        // have replaced the id the intent still holds.
        mRequestId = savedInstanceState != null
                ? savedInstanceState.getString(EXTRA_REQUEST_ID)
                : intent.getStringExtra(EXTRA_REQUEST_ID);
        mEmail = intent.getStringExtra(EXTRA_EMAIL);
        mPassword = intent.getStringExtra(EXTRA_PASSWORD);

        // Missing extras only produce a toast; setup continues with the null values.
        if (mRequestId == null)
        {
            Toast.makeText(this, "Failed to retrieve request id. Internal error.", Toast.LENGTH_LONG).show();
        }

        if (mEmail == null || mPassword == null)
        {
            Toast.makeText(this, "Email or password are empty. Internal error.", Toast.LENGTH_LONG).show();
        }

        FragmentManager fm = getSupportFragmentManager();
        // On first creation new fragments are added under their tags. On recreation the restored
        // ones are looked up, so the fields always point at the instances the fragment manager
        // holds.
        if (savedInstanceState == null)
        {
            mConfirmTaskFragment = new ConfirmTaskFragment();
            mResendTaskFragment = new ResendTaskFragment();
            mGetConfirmedStateTaskFragment = new GetInfoTaskFragment();

            fm.beginTransaction()
                    .add(mConfirmTaskFragment, ASYNC_CONFIRM_FRAGMENT_TAG)
                    .add(mResendTaskFragment, ASYNC_RESEND_FRAGMENT_TAG)
                    .add(mGetConfirmedStateTaskFragment, ASYNC_GET_INFO_FRAGMENT_TAG)
                    .commit();
        }
        else
        {
            mConfirmTaskFragment = (ConfirmTaskFragment) fm.findFragmentByTag(ASYNC_CONFIRM_FRAGMENT_TAG);
            mResendTaskFragment = (ResendTaskFragment) fm.findFragmentByTag(ASYNC_RESEND_FRAGMENT_TAG);
            mGetConfirmedStateTaskFragment = (GetInfoTaskFragment) fm.findFragmentByTag(ASYNC_GET_INFO_FRAGMENT_TAG);
        }

        // Rebuilt on every create from the intent extras and shared by all three fragments, so
        // each task sees the same email and password.
        AuthCredentials credentials = new EmailAuthCredentials(mEmail, mPassword);
        mConfirmTaskFragment.setCredentials(credentials);
        mResendTaskFragment.setCredentials(credentials);

        // Stays null unless a logged-in master account exists. A null value makes
        // GetInfoTaskFragment log in with the new credentials instead of linking them.
        AuthCredentials masterCredentials = null;
        Account masterAccount = BobsledApp.getAccountManager().getMasterAccount();
        if (masterAccount != null && masterAccount.isLoggedIn())
        {
            masterCredentials = AccountManager.credentialsForAccount(masterAccount);
        }
        mGetConfirmedStateTaskFragment.setMasterCredentials(masterCredentials);
        mGetConfirmedStateTaskFragment.setCredentials(credentials);

        mEmailTextView.setText(mEmail);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Observers are attached here, after onCreate has found or made the fragments, so any
        // fragment field used here is already set.
        mConfirmTaskFragment.setObserver(new ConfirmObserver());
        mResendTaskFragment.setObserver(new ResendObserver());
        mGetConfirmedStateTaskFragment.setObserver(new GetConfirmedStateTaskObserver());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the request id needs saving; everything else is rebuilt from the intent.
        outState.putString(EXTRA_REQUEST_ID, mRequestId);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaching observers keeps a task that finishes after destruction from touching this
        // activity's views.
        mConfirmTaskFragment.setObserver(null);
        mResendTaskFragment.setObserver(null);
        mGetConfirmedStateTaskFragment.setObserver(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume re-checks whether the email is already confirmed, unless a check or a
        // confirm is still running or being cancelled, so they never overlap.
        if (AsyncTaskFragment.State.Running != mGetConfirmedStateTaskFragment.getState() &&
            AsyncTaskFragment.State.Cancelling != mGetConfirmedStateTaskFragment.getState() &&
            AsyncTaskFragment.State.Running != mConfirmTaskFragment.getState() &&
            AsyncTaskFragment.State.Cancelling != mConfirmTaskFragment.getState())
        {
            mGetConfirmedStateTaskFragment.start();
        }

        BobsledApp.getAnalyticsReporter().reportConfirmationCodePrompt();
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
        else if (v == mResendTextView)
        {
            onResendClicked();
        }
    }

    private void onSubmitClicked()
    {
        hideKeyboard();

        // Connectivity is checked before validation, so an offline user sees only the toast and no
        // code alert.
        if (!NetworkUtil.hasConnectivity())
        {
            Toast.makeText(this, "No connectivity.", Toast.LENGTH_LONG).show();
        }
        else if (validateFields())
        {
            String code = mCodeEditText.getText().toString();
            mConfirmTaskFragment.setParameters(mRequestId, code);
            // The background status check is stopped before confirming, so two paths cannot both
            // call onAccountConfirmed; it restarts on a resume once the confirm has ended.
            mGetConfirmedStateTaskFragment.cancel();
            mConfirmTaskFragment.start();
        }
    }

    private void onCancelClicked()
    {
        // The single cancel button is shown for both confirm and resend, so it cancels both; the
        // status check is not cancelled here.
        mConfirmTaskFragment.cancel();
        mResendTaskFragment.cancel();
    }

    private void onResendClicked()
    {
        if (!NetworkUtil.hasConnectivity())
        {
            Toast.makeText(this, "No connectivity.", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Stopping the status check keeps it from running alongside the resend. onResume
            // starts it again once no check or confirm is running.
            mGetConfirmedStateTaskFragment.cancel();
            mResendTaskFragment.start();
        }
    }

    private void onAccountConfirmed()
    {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_EMAIL, mEmail);
        // The result is set before the alert, so it is already in place whenever the activity
        // finishes.
        setResult(RESULT_CONFIRMED, data);

        showConfirmationSucceededAlert();
        BobsledApp.getAnalyticsReporter().reportAccountAuthenticated();
    }

    private void showConfirmationSucceededAlert()
    {
        showAlert(R.string.info_title, R.string.email_confirmation_success, R.string.ok_title, 0, new CustomAlert.OnButtonEvent() {
            @Override
            public void onButtonClick(int btnId) {
                // The activity finishes only from this button callback, not when the alert is
                // shown.
                ConfirmAccountActivity.this.finish();
            }
        });
    }

    /**
     * Returns true only when the length equals CONFIRMATION_CODE_LEN; each failure shows its own
     * alert. For "12", the empty check fails, 2 < 5 picks the too-short message with 5 filled in,
     * and the method returns false.
     */
    public boolean validateFields()
    {
        String code = mCodeEditText.getText().toString();
        boolean valid = false;

        if (TextUtils.isEmpty(code))
        {
            showAlert(R.string.confirmation_code_empty_title, R.string.confirmation_code_empty_message);
        }
        else if (code.length() < CONFIRMATION_CODE_LEN)
        {
            showAlert(getString(R.string.confirmation_code_invalid_title),
                      getString(R.string.confirmation_code_too_short_message, CONFIRMATION_CODE_LEN));
        }
        else if (code.length() > CONFIRMATION_CODE_LEN)
        {
            showAlert(getString(R.string.confirmation_code_invalid_title),
                      getString(R.string.confirmation_code_too_long_message, CONFIRMATION_CODE_LEN));
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    private void setInProgressState(boolean inProgress)
    {
        // The two values are always opposite, so Submit and Cancel swap places, and the progress
        // bar and status text show only while a task runs.
        int visibleInProgress = inProgress ? View.VISIBLE : View.GONE;
        int goneInProgress = inProgress ? View.GONE : View.VISIBLE;

        mCodeEditText.setEnabled(!inProgress);
        mSubmitButton.setEnabled(!inProgress);
        mResendTextView.setEnabled(!inProgress);
        // Cancel is enabled only while in progress. The cancelling callbacks disable it early to
        // stop repeated presses.
        mCancelButton.setEnabled(inProgress);
        mSubmitButton.setVisibility(goneInProgress);
        mCancelButton.setVisibility(visibleInProgress);
        mProgressBar.setVisibility(visibleInProgress);
        mStatusTextView.setVisibility(visibleInProgress);
    }

    /**
     * Submits the request id and code. The activity must call setParameters before start, because
     * doInBackground reads whatever pair is set.
     */
    public static class ConfirmTaskFragment extends
        AsyncTaskFragment<Void>
    {
        private AuthCredentials mCredentials;
        private String mRequestId;
        private String mCode;

        public void setCredentials(AuthCredentials credentials)
        {
            // Writes and reads of the task's fields go through this lock. doInBackground copies
            // them under the same lock before use.
            synchronized (this)
            {
                mCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials()
        {
            return mCredentials;
        }

        public void setParameters(String requestId, String code)
        {
            synchronized (this)
            {
                mRequestId = requestId;
                mCode = code;
            }
        }

        @Override
        protected Void doInBackground()
            throws Exception
        {
            String requestId;
            String code;
            // Both values are copied in one locked block, so the request id and code always come
            // from the same setParameters call.
            synchronized (this)
            {
                requestId = mRequestId;
                code = mCode;
            }

            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            // Any exception from confirm leaves doInBackground. ConfirmObserver shows the
            // fragment's error when the state is Failed.
            authManager.confirm(requestId, code);
            return null;
        }
    }

    /**
     * Asks the server to create the account again with the stored credentials. The returned string
     * becomes the new request id.
     */
    public static class ResendTaskFragment extends
        AsyncTaskFragment<String>
    {
        private AuthCredentials mCredentials;

        public void setCredentials(AuthCredentials credentials)
        {
            synchronized (this)
            {
                mCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials()
        {
            return mCredentials;
        }

        @Override
        protected String doInBackground()
            throws Exception
        {
            AuthCredentials credentials;
            synchronized (this)
            {
                credentials = mCredentials;
            }

            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            // The boolean argument is passed as true on every resend; the String result is read
            // back by ResendObserver through getResult.
            return authManager.create(credentials, true);
        }
    }

    /**
     * Maps confirm-task events onto the shared progress UI and, on completion, onto the success,
     * cancel or error paths.
     */
    private class ConfirmObserver implements AsyncTaskFragment.AsyncObserver<Void>
    {
        @Override
        public void onOperationStarted(AsyncTaskFragment<Void> fragment,
                                       boolean resent)
        {
            setInProgressState(true);
            mStatusTextView.setText(R.string.confirmation_code_progress_confirming);
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<Void> fragment,
                                 boolean resent)
        {
            // Only the button is disabled here; the progress state is reset later in
            // onOperationCompleted.
            mCancelButton.setEnabled(false);
        }

        @Override
        public void onOperationCompleted(AsyncTaskFragment<Void> fragment,
                                         boolean resent,
                                         AsyncTaskFragment.State state)
        {
            setInProgressState(false);
            // The progress UI is reset in every case, but outcomes are acted on only when resent
            // is false.
            if (!resent)
            {
                if (state == AsyncTaskFragment.State.Success)
                {
                    onAccountConfirmed();
                }
                else if (state == AsyncTaskFragment.State.Cancelled)
                {
                    showCancelledByUserToast();
                }
                else if (state == AsyncTaskFragment.State.Failed)
                {
                    showExceptionAlert(fragment.getError());
                }
            }
        }
    }

    /**
     * Same progress handling as ConfirmObserver, but success stores the returned request id
     * instead of ending the screen.
     */
    private class ResendObserver implements AsyncTaskFragment.AsyncObserver<String>
    {
        @Override
        public void onOperationStarted(AsyncTaskFragment<String> fragment,
                                       boolean resent)
        {
            setInProgressState(true);
            mStatusTextView.setText(R.string.confirmation_code_progress_resending);
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<String> fragment,
                                 boolean resent)
        {
            mCancelButton.setEnabled(false);
        }

        @Override
        public void onOperationCompleted(AsyncTaskFragment<String> fragment,
                                         boolean resent,
                                         AsyncTaskFragment.State state)
        {
            setInProgressState(false);
            if (!resent)
            {
                if (state == AsyncTaskFragment.State.Success)
                {
                    showAlert(getString(R.string.email_was_resent_title),
                            getString(R.string.email_was_resent_message, mEmail),
                            getString(R.string.ok_title));

                    // Replacing the id makes the next submit use the newest request.
                    // onSaveInstanceState keeps it across recreation.
                    mRequestId = fragment.getResult();
                    BobsledApp.getAnalyticsReporter().reportCreateAccountRequest();
                }
                else if (state == AsyncTaskFragment.State.Cancelled)
                {
                    showCancelledByUserToast();
                }
                else if (state == AsyncTaskFragment.State.Failed)
                {
                    showExceptionAlert(fragment.getError());
                }
            }
        }
    }

    /**
     * The start and cancelling callbacks do nothing, because the status check runs without any
     * visible progress.
     */
    private class GetConfirmedStateTaskObserver implements AsyncTaskFragment.AsyncObserver<List<AuthIdentity>>
    {
        @Override
        public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> list,
                                 boolean resent)
        {
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> list, boolean resent)
        {
        }

        @Override
        public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> fragment,
                                         boolean resent, AsyncTaskFragment.State state)
        {
            GetInfoTaskFragment task = (GetInfoTaskFragment) fragment;

            if (!resent && state == AsyncTaskFragment.State.Success)
            {
                EmailAuthCredentials credentials =
                        (EmailAuthCredentials) task.getCredentials();
                List<AuthIdentity> info = fragment.getResult();
                // Boxed so it has three states: null means no email identity matched, which is
                // treated like unconfirmed.
                Boolean confirmed = null;

                for (AuthIdentity identity : info)
                {
                    if (!(identity instanceof EmailAuthIdentity))
                    {
                        continue;
                    }

                    EmailAuthIdentity emailIdentity = (EmailAuthIdentity) identity;
                    // The match uses exact String.equals, so an identity whose email differs only
                    // in letter case is skipped.
                    if (emailIdentity.email.equals(credentials.getEmail()))
                    {
                        confirmed = emailIdentity.authenticated;
                        break;
                    }
                }

                // confirmed != null is checked first, so unboxing never hits null. isResumed keeps
                // the success alert from firing while the fragment is not resumed.
                if (fragment.isResumed() && confirmed != null && confirmed)
                {
                    onAccountConfirmed();
                }
            }
        }
    }

    /**
     * Fetches the identity list used to decide whether the email is already authenticated. The
     * master credentials choose between linking and a plain login.
     */
    public static class GetInfoTaskFragment extends
        AsyncTaskFragment<List<AuthIdentity>>
    {
        private AuthCredentials mMasterAuthCredentials;
        private AuthCredentials mAuthCredentials;

        public void setMasterCredentials(AuthCredentials credentials)
        {
            synchronized (this)
            {
                mMasterAuthCredentials = credentials;
            }
        }

        public void setCredentials(AuthCredentials credentials)
        {
            synchronized (this)
            {
                mAuthCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials()
        {
            return mAuthCredentials;
        }

        @Override
        protected List<AuthIdentity> doInBackground()
            throws Exception
        {
            AuthCredentials credentials;
            AuthCredentials masterCredentials;
            synchronized (this)
            {
                credentials = mAuthCredentials;
                masterCredentials = mMasterAuthCredentials;
            }

            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);

            List<AuthIdentity> result;
            // With a master account, the identities come from the master after linking. Otherwise
            // they come from logging in with the new email credentials.
            if (masterCredentials != null)
            {
                // Link the new credentials to the logged-in master account,
                // then fetch the master account's identities.
                authManager.link(masterCredentials, credentials);

                result = authManager.get(masterCredentials);
            }
            else
            {
                // The returned list is scanned by GetConfirmedStateTaskObserver for the
                // EmailAuthIdentity matching this email.
                result = authManager.login(credentials);
            }
            return result;
        }
    }
}
