/*
 * Manages sign-in for one email account: the user types an email and password, and the fragment
 * opens create, confirm, reset and change-password screens or starts background link and unlink
 * tasks. Two headless task fragments, found or added by tag in onCreate, do the auth work and
 * report through observers attached in onStart and detached in onStop, so results reach the views
 * only while the screen is started. Completion paths end in updateUI, which rebuilds field
 * contents, visibility and enabled states from mAccount. Sub-screen results come back through
 * onActivityResult and can chain, e.g. create account, then confirm, then connect.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment.AsyncObserver;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment.State;
import com.lanrodex.bobsled.view.login.ChangePasswordActivity;
import com.lanrodex.bobsled.view.login.ConfirmAccountActivity;
import com.lanrodex.bobsled.view.login.CreateAccountActivity;
import com.lanrodex.bobsled.view.login.ForgotPasswordActivity;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.List;

/**
 * {@link EmailAccountSettingsFragment} allows to edit and manage settings of the {@link EmailAccount}. It contains
 * email and password fields and also shows different actions: sign in, sign out, create and confirm and reset
 * new account and change password. Also it shows current state -- whether account is in progress state or not.
 */
public class EmailAccountSettingsFragment extends SherlockFragment {

    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreate.
     */
    private static final String ARG_ACCOUNT_ID = "account_id";
    private static final String ARG_FINISH_ON_LOGIN = "finish_on_login";

    /**
     * Request codes passed to startActivityForResult; onActivityResult routes on them, so they
     * must stay distinct from each other.
     */
    private static int CREATE_ACCOUNT_REQUEST_ID = 1;
    private static int CONFIRM_ACCOUNT_REQUEST_ID = 2;
    private static int FORGOT_PASSWORD_REQUEST_ID = 3;

    /**
     * Tags under which the headless task fragments are registered; onCreate looks them up by these
     * tags so a recreated screen reattaches to the existing task fragments instead of adding new
     * ones.
     */
    private static final String ASYNC_EMAIL_LOGIN_FRAGMENT_TAG = "asyncEmailLoginFragmentTag";
    private static final String ASYNC_UNLINK_FRAGMENT_TAG = "asyncUnlinkFragmentTag";

    /**
     * Id of the edited account, or null when the screen starts with no account; replaced by the id
     * derived from the email once a login or unlink completes.
     */
    private AccountId mAccountId;
    /**
     * Cached account that every UI rule reads; it is reloaded from the manager after each login or
     * logout so its flags are current. When it is null, the UI rules treat the user as signed out.
     */
    private EmailAccount mAccount;

    private LinkTaskFragment mEmailLinkTaskFragment;
    private UnlinkTaskFragment mUnlinkTaskFragment;

    private AuthValidationFragment mValidationFragment;
    private AccountManager mAccountManager;

    private TextView mSignupTextView;
    private TextView mForgotPasswordTextView;
    private EditText mAccountEmail;
    private EditText mAccountPassword;
    private Button mChangePasswordButton;
    private View mAuxiliaryActionView;
    private Button mConnectButton;
    private Button mDisconnectButton;
    private ProgressBar mProgressBar;

    /**
     * Whether the host activity finishes with RESULT_OK after a successful login; never null after
     * onCreate because it is read with Bundle.getBoolean.
     */
    private Boolean mFinishOnLogIn;

    /**
     * Packs the arguments into a Bundle so Android can recreate the fragment with the same state.
     * accountId may be null to start from empty fields; a null finishOnLogIn reads back as false.
     */
    public static EmailAccountSettingsFragment newInstance(AccountId accountId, Boolean finishOnLogIn) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ACCOUNT_ID, accountId);
        args.putSerializable(ARG_FINISH_ON_LOGIN, finishOnLogIn);
        EmailAccountSettingsFragment fragment = new EmailAccountSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountId = (AccountId) getArguments().getSerializable(EmailAccountSettingsFragment.ARG_ACCOUNT_ID);
        // Bundle.getBoolean returns the default false when the stored value is missing or null.
        mFinishOnLogIn = getArguments().getBoolean(EmailAccountSettingsFragment.ARG_FINISH_ON_LOGIN);
        mAccountManager = BobsledApp.getAccountManager();

        // Without an id the account stays null and the screen starts blank; the cast requires the
        // id to belong to an email account.
        if (mAccountId != null) {
            mAccount = (EmailAccount) mAccountManager.getAccount(mAccountId);
        }

        // Get or create async operation fragments

        FragmentManager fm = getFragmentManager();

        // Get login fragment or create new one

        mEmailLinkTaskFragment = (LinkTaskFragment) fm.findFragmentByTag(ASYNC_EMAIL_LOGIN_FRAGMENT_TAG);

        // A task fragment is added only when none is registered under its tag, so after a
        // configuration change the existing one, possibly mid-operation, is reused; the unlink
        // fragment below follows the same pattern. The add is committed asynchronously, so the
        // fragment may not be attached yet when onCreate returns.
        if (mEmailLinkTaskFragment == null) {
            mEmailLinkTaskFragment = new LinkTaskFragment();
            fm.beginTransaction().add(mEmailLinkTaskFragment, ASYNC_EMAIL_LOGIN_FRAGMENT_TAG).commit();
        }

        // Get unlink fragment or create new one

        mUnlinkTaskFragment = (UnlinkTaskFragment) fm.findFragmentByTag(ASYNC_UNLINK_FRAGMENT_TAG);

        if (mUnlinkTaskFragment == null) {
            mUnlinkTaskFragment = new UnlinkTaskFragment();
            fm.beginTransaction().add(mUnlinkTaskFragment, ASYNC_UNLINK_FRAGMENT_TAG).commit();
        }

        // Get validation fragment and show alerts fragment

        mValidationFragment = AuthValidationFragment.findOrCreateActionFragment(fm, getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container because the fragment manager adds the view
        // itself; updateUI runs before returning, so the first frame already shows the stored
        // account.
        View view = inflater.inflate(R.layout.email_account_settings_fragment, container, false);

        // Retrieve views

        mAccountEmail = (EditText) view.findViewById(R.id.email);
        mAccountPassword = (EditText) view.findViewById(R.id.password);
        mChangePasswordButton = (Button) view.findViewById(R.id.change_password);
        mAuxiliaryActionView = view.findViewById(R.id.auxiliary);
        mSignupTextView = (TextView) view.findViewById(R.id.signup);
        mForgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mConnectButton = (Button) view.findViewById(R.id.connect);
        mDisconnectButton = (Button) view.findViewById(R.id.disconnect);

        // Setup handlers

        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeAccountPassword();
            }
        });

        // The sign-up and forgot-password text views are made clickable so they act as links into
        // their screens.
        mSignupTextView.setClickable(true);
        mSignupTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        mForgotPasswordTextView.setClickable(true);
        mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetAccountPassword();
            }
        });

        // Connect validates the typed fields before starting anything; disconnect works from the
        // stored account instead of the fields.
        mConnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                connectAccount();
            }
        });

        mDisconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                disconnectAccount();
            }
        });

        // Show active account

        updateUI();

        return view;
    }

    /**
     * Observers are attached only while the fragment is started, so task callbacks touch the views
     * only while the screen is visible; a new observer instance each time binds to this fragment
     * instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Create observers

        mEmailLinkTaskFragment.setObserver(new EmailLinkTaskObserver());
        mUnlinkTaskFragment.setObserver(new UnlinkTaskObserver());
    }

    /**
     * Detaches both observers before the superclass stops, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        // Cleanup observers

        mUnlinkTaskFragment.setObserver(null);
        mEmailLinkTaskFragment.setObserver(null);

        super.onStop();
    }

    /**
     * Routes sub-screen results by request code; any other code goes to the superclass so its
     * results are still delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CREATE_ACCOUNT_REQUEST_ID) {
            onCreateAccountResult(resultCode, data);

        } else if (requestCode == CONFIRM_ACCOUNT_REQUEST_ID) {
            onConfirmAccountResult(resultCode, data);

        } else if (requestCode == FORGOT_PASSWORD_REQUEST_ID) {
            onForgotPasswordResult(resultCode, data);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The change-password button is visible only while the account is logged in, so mAccount is
     * non-null when this runs. CLEAR_TOP brings an existing password screen to the front rather
     * than stacking another.
     */
    private void changeAccountPassword() {
        hideKeyboard();
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChangePasswordActivity.EXTRA_EMAIL, mAccount.getEmail());
        startActivity(intent);
    }

    /**
     * Passes the typed email so the sign-up screen starts prefilled; its answer arrives under
     * CREATE_ACCOUNT_REQUEST_ID carrying requestId, email and password extras.
     */
    private void createAccount() {
        hideKeyboard();
        final String email = mAccountEmail.getText().toString();
        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
        intent.putExtra("email", email);
        startActivityForResult(intent, CREATE_ACCOUNT_REQUEST_ID);
    }

    /**
     * Hands the pending request id and credentials to the confirm screen; a RESULT_CONFIRMED
     * answer makes onConfirmAccountResult sign in from the fields.
     */
    private void confirmAccount(String requestId, String email, String password) {
        hideKeyboard();
        Intent intent = new Intent(getActivity(), ConfirmAccountActivity.class);
        intent.putExtra(ConfirmAccountActivity.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(ConfirmAccountActivity.EXTRA_EMAIL, email);
        intent.putExtra(ConfirmAccountActivity.EXTRA_PASSWORD, password);
        startActivityForResult(intent, CONFIRM_ACCOUNT_REQUEST_ID);
    }

    private void resetAccountPassword() {
        hideKeyboard();
        String email = mAccountEmail.getText().toString();
        Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
        intent.putExtra(ForgotPasswordActivity.EXTRA_EMAIL, email);

        // For an active account the email is locked on the reset screen, so the reset can only
        // target that account.
        if (mAccount != null && mAccount.isActive()) {
            intent.putExtra(ForgotPasswordActivity.EXTRA_EMAIL_IMMUTABLE, true);
        }

        startActivityForResult(intent, FORGOT_PASSWORD_REQUEST_ID);
    }

    /**
     * The login task starts only when the validation fragment accepts both values; otherwise
     * nothing further happens here.
     */
    private void connectAccount() {
        hideKeyboard();

        String email = mAccountEmail.getText().toString();
        String password = mAccountPassword.getText().toString();
        EmailAuthCredentials credentials = new EmailAuthCredentials(email, password);

        if (mValidationFragment.validateCredentials(credentials.getEmail(), credentials.getPassword())) {
            logInAccount(credentials);
        }
    }

    /**
     * Uses the stored email and password, not the typed ones, because the password field is hidden
     * while logged in.
     */
    private void disconnectAccount() {
        hideKeyboard();
        EmailAuthCredentials credentials = new EmailAuthCredentials(mAccount.getEmail(), mAccount.getPassword());
        logOutAccount(credentials);
    }


    // UI update

    private void updateUI() {
        // updateAccountActionButton runs last and hides the progress bar, so every refresh ends
        // with the spinner gone even if setInProgressState(true) ran earlier.
        updateAccountInfo();
        updateAccountSettings();
        updateAccountActionButton();
    }

    private void updateAccountInfo() {

        // Fields are filled only from an existing account; with none, whatever the user typed
        // stays.
        if (mAccount != null) {
            mAccountEmail.setText(mAccount.getEmail());
            mAccountPassword.setText(mAccount.getPassword());
        }

        mAccountEmail.setEnabled(mAccount == null || !mAccount.isLoggedIn());
        // The email is editable only with no account, or one that is neither logged in nor active,
        // so an existing account keeps its address.
        mAccountEmail.setEnabled(mAccount == null || (!mAccount.isLoggedIn() && !mAccount.isActive()));
    }

    private void updateAccountSettings() {
        updatePasswordSettings();
        updateAuxiliaryActionSettings();
    }

    private void updateAccountActionButton() {
        // A logged-in account hides Connect; a signed-out or missing account shows Connect and
        // hides Disconnect.
        if (mAccount != null && mAccount.isLoggedIn()) {
            // Show disconnect only if it's not master account
            mConnectButton.setVisibility(View.GONE);
            mDisconnectButton.setVisibility(View.VISIBLE);

            Account masterAccount = mAccountManager.getMasterAccount();
            mDisconnectButton.setVisibility((masterAccount == null || masterAccount.getId().equals(mAccount.getId())) ? View.GONE : View.VISIBLE);

            // Do not allow disconnect account yet
            mDisconnectButton.setVisibility(View.GONE);

        } else {
            mConnectButton.setVisibility(View.VISIBLE);
            mDisconnectButton.setVisibility(View.GONE);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * A logged-in account never shows its password; the change-password button takes its place.
     */
    private void updatePasswordSettings() {
        if (mAccount != null && mAccount.isLoggedIn()) {
            mAccountPassword.setVisibility(View.GONE);
            mChangePasswordButton.setVisibility(View.VISIBLE);

        } else {
            mAccountPassword.setVisibility(View.VISIBLE);
            mChangePasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sign-up and forgot-password apply only while signed out. Example: isLoggedIn false and
     * isActive true shows the auxiliary area with only the reset link, because the check below
     * removes sign-up for an account that already exists.
     */
    private void updateAuxiliaryActionSettings() {
        if (mAccount != null && mAccount.isLoggedIn()) {
            mAuxiliaryActionView.setVisibility(View.GONE);
            mSignupTextView.setVisibility(View.GONE);
            mForgotPasswordTextView.setVisibility(View.GONE);

        } else {
            mAuxiliaryActionView.setVisibility(View.VISIBLE);
            mSignupTextView.setVisibility(View.VISIBLE);
            mForgotPasswordTextView.setVisibility(View.VISIBLE);
        }

        // Hide sign up if account exist
        if (mAccount != null && mAccount.isActive()) {
            mSignupTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Locks every input and button and shows the spinner while a task or sub-screen flow is busy.
     * It does not restore the per-state rules, so callers that clear it follow with updateUI,
     * which re-derives visibility and the email field's enabled state.
     */
    private void setInProgressState(boolean inProgress) {
        int visibleInProgress = inProgress ? View.VISIBLE : View.GONE;
        boolean enabledNotInProgress = !inProgress;

        mAccountEmail.setEnabled(enabledNotInProgress);
        mAccountPassword.setEnabled(enabledNotInProgress);
        mChangePasswordButton.setEnabled(enabledNotInProgress);

        mSignupTextView.setEnabled(enabledNotInProgress);
        mForgotPasswordTextView.setEnabled(enabledNotInProgress);

        mConnectButton.setEnabled(enabledNotInProgress);
        mDisconnectButton.setEnabled(enabledNotInProgress);
        mProgressBar.setVisibility(visibleInProgress);
    }

    // State change

    private void onCreateAccountResult(int resultCode, Intent data) {

        // On success the new credentials are written into the fields before confirmation, because
        // after confirmation connectAccount reads the fields, not these extras; any other result
        // ends the chain and resets the screen.
        if (Activity.RESULT_OK == resultCode) {
            final String requestId = data.getStringExtra("requestId");
            final String email = data.getStringExtra("email");
            final String password = data.getStringExtra("password");

            mAccountEmail.setText(email);
            mAccountPassword.setText(password);

            confirmAccount(requestId, email, password);

        } else {
            // No account created
            setInProgressState(false);
            updateUI();
        }
    }

    private void onConfirmAccountResult(int resultCode, Intent data) {
        // Confirmation leads straight into a normal connect using the fields filled in
        // onCreateAccountResult, so validation runs again.
        if (ConfirmAccountActivity.RESULT_CONFIRMED == resultCode) {
            connectAccount();

        } else {
            // Account not confirmed
            setInProgressState(false);
            updateUI();
        }
    }

    private void onForgotPasswordResult(int resultCode, Intent data) {
        if (ForgotPasswordActivity.RESULT_RESET_DONE == resultCode) {
            // Just update email
            // Just update password with empty value
            final String email = data.getStringExtra(ForgotPasswordActivity.RESULT_EXTRA_EMAIL);
            // After a reset the old password no longer applies, so only the returned email is kept
            // and the password field is cleared.
            mAccountEmail.setText(email);
            mAccountPassword.setText(null);
            setInProgressState(false);
            updateUI();

        } else if (ForgotPasswordActivity.RESULT_CREATE_ACCOUNT == resultCode) {
            // Nothing to show -- open create account page
            final String email = data.getStringExtra(ForgotPasswordActivity.RESULT_EXTRA_EMAIL);
            mAccountEmail.setText(email);
            mAccountPassword.setText(null);
            // createAccount reads the email back from the field set just above, so the sign-up
            // screen opens with the address from the reset screen.
            createAccount();

        } else {
            // Restore current state
            setInProgressState(false);
            updateUI();
        }
    }

    // Log-in/log-out actions

    private void logInAccount(AuthCredentials credentials) {
        // The screen is locked before the task starts; the observer sets the same state on start
        // and clears it on completion.
        setInProgressState(true);

        // Get master credentials from master account

        AuthCredentials masterCredentials = null;
        Account masterAccount = mAccountManager.getMasterAccount();

        // A signed-in master account turns this into linking the new credentials to it; with no
        // master, or a signed-out one, masterCredentials stays null and the task does a plain
        // login.
        if (masterAccount != null && masterAccount.isLoggedIn()) {
            masterCredentials = AccountManager.credentialsForAccount(masterAccount);
        }

        // Start log in operation - email link

        mEmailLinkTaskFragment.setMasterCredentials(masterCredentials);
        mEmailLinkTaskFragment.setCredentials(credentials);
        // Both credentials must be set before start, since doInBackground takes its snapshot of
        // them when it runs.
        mEmailLinkTaskFragment.start();
    }

    /**
     * Reloads the account under the id derived from the email, since the login may have created or
     * changed it, then refreshes; with finish-on-login set the host activity closes with
     * RESULT_OK.
     */
    private void onLoggedInAccount(AccountId accountId) {
        // Get updated account
        mAccountId = accountId;
        mAccount = (EmailAccount) mAccountManager.getAccount(mAccountId);

        setInProgressState(false);
        updateUI();

        if (mFinishOnLogIn) {
            Activity parentActivity = getActivity();
            parentActivity.setResult(Activity.RESULT_OK);
            parentActivity.finish();
        }
    }

    /**
     * The unlink credentials are built from mAccount by the account manager and cast to email
     * credentials; completion is handled by UnlinkTaskObserver.
     */
    private void logOutAccount(AuthCredentials credentials) {
        setInProgressState(true);

        // Unlink the current email account

        mUnlinkTaskFragment.setCredentials((EmailAuthCredentials) AccountManager.credentialsForAccount(mAccount));
        mUnlinkTaskFragment.start();
    }

    /**
     * Same reload and refresh as after login, without closing the activity.
     */
    private void onLoggedOutAccount(AccountId accountId) {
        // Get updated account
        mAccountId = accountId;
        mAccount = (EmailAccount) mAccountManager.getAccount(mAccountId);

        setInProgressState(false);
        updateUI();
    }

    // Alert dialogs

    private void showConfirmAccountAlert(final String requestId, final String email, final String password) {

        // Tells the user the account still needs confirmation; pressing OK locks the screen and
        // reopens the confirm screen with the stored request id, continuing the chain through
        // onConfirmAccountResult.
        mValidationFragment.showAlert(R.string.info_title, R.string.account_not_confirmed_message, R.string.ok_title, 0,
            new CustomAlert.OnButtonEvent() {

                @Override
                public void onButtonClick(int btnId) {

                    setInProgressState(true);

                    confirmAccount(requestId, email, password);
                }
            }
        );
    }

    /**
     * Reads the error the failed task kept: an AuthException with code 4 gets a two-button alert
     * naming the tried email with Try again and New account, and any other error gets the generic
     * exception alert.
     */
    private void showOperationErrorAlert(LinkTaskFragment task) {
        Throwable ex = task.getError();

        if (ex instanceof AuthException) {
            AuthException authException = (AuthException) ex;

            // Show special alert if account not found

            if (authException.getCode() == 4) {
                // These are the credentials the failed task ran with, so the alert names the email
                // that was actually tried.
                final EmailAuthCredentials credentials = (EmailAuthCredentials) task.getCredentials();
                mValidationFragment.showAlert(
                    getString(R.string.email_notfound_alert_title),
                    getString(R.string.email_notfound_alert_message_with_args, credentials.getEmail()),
                    getString(R.string.try_again_title),
                    getString(R.string.new_account_title),
                    new CustomAlert.OnButtonEvent() {

                        // Only button id 2 acts here; any other button leaves the fields as they
                        // are for another attempt.
                        @Override
                        public void onButtonClick(int buttonId) {
                            // Second button opens account creation
                            if (2 == buttonId) {
                                createAccount();
                            }
                        }
                    }
                );

                // Returns so the generic exception alert is not shown as well.
                return;
            }
        }

        // Show default alert

        mValidationFragment.showExceptionAlert(ex);
    }

    // Hide keyboard

    private void hideKeyboard() {
        // Hides the soft keyboard through the focused view's window token before leaving for
        // another screen or starting work; with nothing focused nothing is done.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if ( view != null ){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * {@link LinkTaskFragment} provides async login implementation
     */
    public static class LinkTaskFragment extends AsyncTaskFragment<List<AuthIdentity>> {

        /**
         * Set on the UI thread and read on the background thread in doInBackground, so both sides
         * go through the instance lock.
         */
        private AuthCredentials mAuthCredentials;
        private AuthCredentials mMasterAuthCredentials;

        public void setMasterCredentials(AuthCredentials credentials) {
            synchronized (this) {
                mMasterAuthCredentials = credentials;
            }
        }

        public void setCredentials(AuthCredentials credentials) {
            synchronized (this) {
                mAuthCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials() {
            return mAuthCredentials;
        }

        /**
         * Copies both credentials under the lock so a setter running at the same moment cannot mix
         * values from two calls. With master credentials it links the new identity to the master
         * and returns the master's identity list; otherwise it logs in and returns that list.
         * Exceptions are not caught here.
         */
        @Override
        protected List<AuthIdentity> doInBackground() throws Exception {
            AuthCredentials credentials;
            AuthCredentials masterCredentials;

            synchronized (this) {
                credentials = mAuthCredentials;
                masterCredentials = mMasterAuthCredentials;
            }

            // AuthManager is resolved from the injector when the task runs, on the background
            // thread.
            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);

            // If master account is logged in, just link our account with it. Otherwise
            // perform log in operation

            List<AuthIdentity> result;

            if (masterCredentials != null) {
                authManager.link(masterCredentials, credentials);
                result = authManager.get(masterCredentials);

            } else {
                result = authManager.login(credentials);
            }

            return result;
        }
    }

    /**
     * {@link UnlinkTaskFragment} provides async unlink implementation
     */
    public static class UnlinkTaskFragment extends AsyncTaskFragment<Void> {

        /**
         * Set on the UI thread and snapshotted under the same lock in doInBackground.
         */
        private AuthCredentials mCredentials;

        public void setCredentials(AuthCredentials credentials) {
            synchronized (this) {
                mCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials() {
            return mCredentials;
        }

        /**
         * Unlinks using the snapshot taken under the lock and returns null since there is no
         * result value; exceptions are not caught here.
         */
        @Override
        protected Void doInBackground() throws Exception {
            AuthCredentials credentials;

            synchronized (this) {
                credentials = mCredentials;
            }

            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            authManager.unlink(credentials);

            return null;
        }
    }

    // Observers

    private class EmailLinkTaskObserver implements AsyncObserver<List<AuthIdentity>> {

        /**
         * Calls flagged resent change nothing in this observer; only calls without the flag touch
         * the UI.
         */
        @Override
        public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> fragment, boolean resent) {
            if (!resent)  {
                setInProgressState(true);
            }
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> fragment, boolean resent) {
        }

        /**
         * On success the returned identities update the account manager first, so the account for
         * the typed email can be found by EmailAccount.newId. The entered password is stored on
         * it; a confirmed account is marked logged in and saved, an unconfirmed one is saved and
         * the confirm alert shown. Cancel only refreshes; failure refreshes and then shows an
         * error alert.
         */
        @Override
        public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> fragment, boolean resent, State state) {
            LinkTaskFragment task = (LinkTaskFragment)fragment;

            if (!resent)  {
                setInProgressState(false);

                if (state == State.Success) {
                    EmailAuthCredentials credentials = (EmailAuthCredentials) task.getCredentials();
                    List<AuthIdentity> info = fragment.getResult();

                    mAccountManager.updateAccountsFromIdentities(info);

                    // Handle confirm flow

                    AccountId accId = EmailAccount.newId(credentials.getEmail());
                    EmailAccount account = (EmailAccount) mAccountManager.getAccount(accId);

                    // Keep the entered password on the account

                    account.setPassword(credentials.getPassword());

                    // Example: a login that returns identities for the typed email updates that
                    // account; if it is confirmed it becomes logged in and, with finish-on-login,
                    // the activity closes; if not, the alert leads to the confirm screen and
                    // RESULT_CONFIRMED runs connectAccount again.
                    if (account.isConfirmed()) {
                        account.setLoggedIn(true);
                        mAccountManager.setAccount(account);
                        onLoggedInAccount(accId);

                    } else {
                        mAccountManager.setAccount(account);

                        updateUI();
                        showConfirmAccountAlert(account.getRequestId(), account.getEmail(), account.getPassword());
                    }

                } else if (state == State.Cancelled) {
                    updateUI();

                } else if (state == State.Failed) {
                    updateUI();
                    showOperationErrorAlert(task);
                }
            }
        }
    }


    /**
     * Applies unlink results to the stored account, mirroring the link observer, and ignores calls
     * flagged resent.
     */
    private class UnlinkTaskObserver implements AsyncObserver<Void> {

        @Override
        public void onOperationStarted(AsyncTaskFragment<Void> fragment, boolean resent) {
            if (!resent)  {
                setInProgressState(true);
            }
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<Void> fragment, boolean resent) {
        }

        @Override
        public void onOperationCompleted(AsyncTaskFragment<Void> fragment, boolean resent, State state) {
            UnlinkTaskFragment task = (UnlinkTaskFragment)fragment;

            if (!resent)  {
               setInProgressState(false);

                // Failure is handled the same as success: the stored account is marked logged out
                // and inactive, so the screen returns to the signed-out layout with Connect and
                // the auxiliary links.
                if (state == State.Success || state == State.Failed) {
                    EmailAuthCredentials credentials = (EmailAuthCredentials)task.getCredentials();
                    AccountId accId = EmailAccount.newId(credentials.getEmail());
                    EmailAccount account = (EmailAccount)mAccountManager.getAccount(accId);

                    // Mark the account as logged out and inactive
                    if (account != null) {
                        account.setLoggedIn(false);
                        account.setActive(false);
                        mAccountManager.setAccount(account);
                    }

                    // Runs even when no account was found, so mAccount becomes whatever the
                    // manager returns for that id before the refresh.
                    onLoggedOutAccount(accId);

                } else if (state == State.Cancelled) {
                    updateUI();
                }
            }
        }
    }
}
