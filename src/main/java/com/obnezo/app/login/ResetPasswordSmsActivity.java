/*
 * Runs the SMS step of a password reset. On resume it asks the conversation handler for a code.
 * The user types the code, or an SMS status callback fills it in, and a verification request then
 * carries the number, code and password. Three request ids, for the first code, a resend and the
 * verification, are shared by the click handlers, the response listener and onResume; zero means
 * nothing is pending, and each response is routed by the id it carries. Ids and inputs survive
 * recreation through the saved-state bundle, and a successful verification opens the main screen
 * or the profile signup screen in a fresh task.
 */
package com.obnezo.app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;
import unnamed.CodeInputGroup;
import unnamed.SmsCodeType;
import unnamed.MessagingManager;
import unnamed.UserListener;
import unnamed.UserService;

/**
 * Password reset screen: acquire code from SMS and complete the reset request.
 */
public class ResetPasswordSmsActivity extends AppCompatActivity {

    /**
     * Registered from onCreate to onDestroy; onResume makes up for responses missed across
     * recreation by checking each stored id with isRequestPending.
     */
    private UserListener responseListener;

    /**
     * Holds the code digits; processCode reads them, and onStatus fills them when a code arrives
     * by SMS.
     */
    CodeInputGroup smsCodeReader;

    /**
     * Both come from the launching intent on first creation and from saved state afterwards; both
     * are sent with every code, resend and verification request.
     */
    String mobileNumber;
    String password;

    /**
     * Counts only resend taps that actually sent a request; it is kept across recreation and
     * reported with lastResult in onStop.
     */
    int retryCount = 0;
    /**
     * Set when the first code request goes out in onResume, so later resumes and recreations do
     * not ask for another code.
     */
    private boolean codeRequested;
    /**
     * Non-zero while a verification is pending; it makes isBusy refuse another submit and keeps
     * the progress bar shown.
     */
    int versionCodeRequestId;
    int requestCodeRequestId;
    int resendCodeRequestId;

    /**
     * Outcome label sent to analytics in onStop. It starts as "cancel", so leaving before anything
     * happens reports that, and each response, autofill or submit overwrites it.
     */
    String lastResult = "cancel";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resetpasswordsms_activity);

        smsCodeReader = new CodeInputGroup(this);
        findButton(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a pending verification blocks a submit; a pending code or resend request
                // does not.
                if (!isBusy()) {
                    processCode();
                }
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.resend_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend goes out only when neither the first code request nor an earlier resend
                // is still pending, so repeated taps cannot stack requests.
                if (requestCodeRequestId == 0 && resendCodeRequestId == 0) {
                    retryCount++;
                    // A resend repeats the same login call that onResume uses for the first code.
                    resendCodeRequestId = MessagingManager.getConversationHandler().login(mobileNumber, password);
                }
            }
        });

        EditText codeInput = findEditText(R.id.code2_input);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action submits like the next button and is consumed even
                // when isBusy refuses it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!isBusy()) {
                        processCode();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Saved state takes precedence over the intent; the mobilenumber key marks a bundle
        // written by onSaveInstanceState, and missing ids default to zero.
        if (savedInstanceState != null && savedInstanceState.containsKey("mobilenumber")) {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            password = savedInstanceState.getString("password");
            codeRequested = savedInstanceState.getBoolean("coderequested");
            versionCodeRequestId = savedInstanceState.getInt("versioncoderequestid", 0);
            requestCodeRequestId = savedInstanceState.getInt("requestcoderequestid", 0);
            resendCodeRequestId = savedInstanceState.getInt("resendcoderequestid", 0);
            retryCount = savedInstanceState.getInt("retrycount", 0);
        } else {
            Intent intent = getIntent();
            mobileNumber = intent.getStringExtra("mobilenumber");
            password = intent.getStringExtra("password");
        }

        responseListener = new UserListener() {
            @Override
            public void onResponse(AppResponse response) {
                // Responses for other ids are ignored; each branch clears its id first, so
                // onResume will not re-check a request that was already answered.
                if (response.hasCode(requestCodeRequestId)) {
                    requestCodeRequestId = 0;
                    // The progress bar stays up if a verification is still pending, since it
                    // belongs to that request.
                    setProgressVisible(versionCodeRequestId != 0);
                    if (response.isOk()) {
                        lastResult = "request_successful";
                        Bundle responseBundle = response.extras;
                        responseBundle.getParcelable("key_confirmdata");
                    } else {
                        lastResult = "request_failed";
                        // An error with code -18 ends the first request silently; any other error
                        // shows the server dialog.
                        if (!response.error.hasCode(-18)) {
                            showErrorDialog(R.string.app_dialog_password_server);
                        }
                    }
                } else if (response.hasCode(resendCodeRequestId)) {
                    resendCodeRequestId = 0;
                    setProgressVisible(versionCodeRequestId != 0);
                    if (response.isOk()) {
                        lastResult = "resend_successful";
                        Bundle responseBundle = response.extras;
                        responseBundle.getParcelable("key_confirmdata");
                        Toast.makeText(ResetPasswordSmsActivity.this, getString(R.string.app_toast_resend_code),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        lastResult = "resend_failed";
                        // For a resend, error code -18 shows the same toast as a success instead
                        // of the error dialog.
                        if (response.error.hasCode(-18)) {
                            Toast.makeText(ResetPasswordSmsActivity.this, getString(R.string.app_toast_resend_code),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            showErrorDialog(R.string.app_dialog_password_server);
                        }
                    }
                } else if (response.hasCode(versionCodeRequestId)) {
                    // Verification clears its id and hides progress for either outcome, so isBusy
                    // allows a new submit after a failure.
                    versionCodeRequestId = 0;
                    setProgressVisible(false);
                    if (response.isOk()) {
                        lastResult = "verification_succesful";

                        // The login state is read on a pool thread and navigation runs in
                        // onPostExecute; being logged in means a current user exists and the
                        // handler has both a session and a username.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                boolean loggedIn = false;
                                UserService conversationHandler = MessagingManager.getConversationHandler();
                                if (UserService.getCurrentUser() != null && conversationHandler.hasSession() && conversationHandler.hasUsername()) {
                                    loggedIn = true;
                                }
                                return loggedIn;
                            }

                            @Override
                            protected void onPostExecute(Boolean _loggedIn) {
                                if (_loggedIn) {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // Both targets start with the task cleared, so back does not
                                    // return to these login screens.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), SignupProfileActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                // Finishing leads to onDestroy, which removes the listener.
                                finish();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        lastResult = "verification_failed";
                        showErrorDialog(R.string.app_dialog_password_server);
                    }
                }
            }

            // Status callbacks fill the code only for the reset-password code type with non-empty
            // text; the user still submits it, and the fill_auto label set here survives
            // processCode.
            @Override
            public void onStatus(int status, @Nullable String info) {
                // Code read automatically from the SMS
                if (status == SmsCodeType.RESET_PASSWORD && !TextUtils.isEmpty(info)) {
                    smsCodeReader.setCode(info);
                    lastResult = "fill_auto";
                }
            }
        };
        // Registered here rather than in onResume, so responses arriving while the screen is
        // stopped still clear ids and update lastResult.
        MessagingManager.getConversationHandler().addListener(responseListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything onCreate restores is written here, including pending ids, so a recreated
        // screen can ask in onResume whether they are still pending.
        super.onSaveInstanceState(outState);
        outState.putString("mobilenumber", mobileNumber);
        outState.putString("password", password);
        outState.putBoolean("coderequested", codeRequested);
        outState.putInt("versioncoderequestid", versionCodeRequestId);
        outState.putInt("requestcoderequestid", requestCodeRequestId);
        outState.putInt("resendcoderequestid", resendCodeRequestId);
        outState.putInt("retrycount", retryCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserService conversationHandler = MessagingManager.getConversationHandler();

        Analytics.logEvent("Signin_Confirm_Password_SMS View");

        // Progress is hidden by default; only a pending verification shows it again. Each
        // non-zero id is checked on each resume.
        setProgressVisible(false);
        if (versionCodeRequestId != 0) {
            if (MessagingManager.getConversationHandler().isRequestPending(versionCodeRequestId)) {
                setProgressVisible(true);
            } else {
                versionCodeRequestId = 0;
            }
        }
        if (requestCodeRequestId != 0) {
            if (!MessagingManager.getConversationHandler().isRequestPending(requestCodeRequestId)) {
                requestCodeRequestId = 0;
            }
        }
        // The first code request is sent only when no resend is pending, it has not been sent
        // before, and both number and password are present; otherwise no request goes out.
        if (resendCodeRequestId != 0) {
            if (!MessagingManager.getConversationHandler().isRequestPending(resendCodeRequestId)) {
                resendCodeRequestId = 0;
            }
        } else if (!codeRequested && !TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(password)) {
            codeRequested = true;
            // The id is kept so the listener can match the reply and a later resume can check it.
            requestCodeRequestId = conversationHandler.login(mobileNumber, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed only here, pairing with the registration in onCreate.
        MessagingManager.getConversationHandler().removeListener(responseListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logged on every stop, so one outcome can be reported more than once if the screen is
        // stopped and shown again.
        Analytics.logEventWithAttribute("Signup_Confirm_SMS_Result", lastResult, Integer.toString(retryCount));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home item acts like back.
                super.onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void processCode() {
        String code = smsCodeReader.getCode();
        // Only a code of exactly three characters is submitted; any other length shows the code
        // error dialog and sends nothing.
        if (code.length() != 3) {
            showErrorDialog(R.string.app_dialog_password_codeerr);
            return;
        }

        // Focus moves to the next button before the request, taking it off the code field.
        findButton(R.id.next_button).requestFocus();

        // Send the verification request with the new password
        setProgressVisible(true);
        UserService conversationHandler = MessagingManager.getConversationHandler();
        // These checks throw instead of showing a dialog, so callers need a non-empty number and a
        // password of at least three characters; the code check cannot fail after the length test
        // above.
        if (TextUtils.isEmpty(mobileNumber)) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        if (TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException("verificationCode cannot be null or empty.");
        }
        if (password == null || password.length() < 3) {
            throw new IllegalArgumentException("Password cannot be null and must be minimum 3 chars long.");
        }
        // The request id goes into versionCodeRequestId, which blocks further submits until the
        // response arrives or onResume finds it no longer pending.
        AppRequest request = new AppRequest(262);
        request.extras.putString("mobilenumber", mobileNumber);
        request.extras.putString("verificationcode", code);
        request.extras.putString("password", password);
        versionCodeRequestId = conversationHandler.sendRequest(request);
        // An autofilled code keeps the fill_auto label; any other earlier value becomes
        // fill_manual.
        if (lastResult == null || !lastResult.equals("fill_auto")) {
            lastResult = "fill_manual";
        }
    }

    private Button findButton(int buttonId) {
        return ((Button) findViewById(buttonId));
    }

    private EditText findEditText(int id) {
        return ((EditText) findViewById(id));
    }

    private boolean isBusy() {
        // Only the verification id counts as busy; the toast tells the user why the tap did
        // nothing.
        if (versionCodeRequestId != 0) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void setProgressVisible(boolean visible) {
        ((ProgressBar) findViewById(R.id.progressbar)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Both listeners are empty, so closing or cancelling only dismisses the dialog.
     */
    private void showErrorDialog(@StringRes int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        builder.show();
    }

}
