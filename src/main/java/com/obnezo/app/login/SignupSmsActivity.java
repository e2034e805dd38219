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
 * Sign-up screen for a new number: asks the server to send a code by SMS, takes the code (typed,
 * or read from the SMS) and confirms the number with it. Then the profile screen follows, or the
 * main screen when the account already has a name.
 */
public class SignupSmsActivity extends AppCompatActivity {

    /**
     * Registered from onCreate to onDestroy; onResume makes up for responses missed across
     * recreation by checking each stored id with isRequestPending.
     */
    private UserListener responseListener;

    CodeInputGroup smsCodeReader;

    String mobileNumber;

    /**
     * Counts resend taps. It is kept across recreation and reported with the result in onStop.
     */
    int retryCount = 0;
    /**
     * Ensures the code is asked for once per screen, including after recreation from saved state.
     */
    private boolean codeRequested;
    /**
     * For each request id, 0 means nothing is outstanding.
     */
    int verifyCodeRequestId;
    int requestCodeRequestId;
    int resendCodeRequestId;

    /**
     * Outcome label reported in onStop.
     */
    String lastResult = "cancel";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signupsms_activity);

        smsCodeReader = new CodeInputGroup(this);
        findButton(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // One code request at a time.
                if (requestCodeRequestId == 0 && resendCodeRequestId == 0) {
                    retryCount++;
                    resendCodeRequestId = MessagingManager.getConversationHandler().requestVerificationCode(mobileNumber);
                }
            }
        });

        EditText codeInput = findEditText(R.id.code2_input);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!isBusy()) {
                        processCode();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        if (savedInstanceState != null && savedInstanceState.containsKey("mobilenumber")) {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            codeRequested = savedInstanceState.getBoolean("coderequested");
            verifyCodeRequestId = savedInstanceState.getInt("verifycoderequestid", 0);
            requestCodeRequestId = savedInstanceState.getInt("requestcoderequestid", 0);
            resendCodeRequestId = savedInstanceState.getInt("resendcoderequestid", 0);
            retryCount = savedInstanceState.getInt("retrycount", 0);
        } else {
            mobileNumber = getIntent().getStringExtra("mobilenumber");
        }

        responseListener = new UserListener() {
            @Override
            public void onResponse(AppResponse response) {
                if (response.hasCode(requestCodeRequestId) || response.hasCode(resendCodeRequestId)) {
                    boolean resend = response.hasCode(resendCodeRequestId);
                    requestCodeRequestId = 0;
                    resendCodeRequestId = 0;
                    setProgressVisible(verifyCodeRequestId != 0);
                    if (response.isOk()) {
                        lastResult = resend ? "resend_successful" : "request_successful";
                        // A number the server confirms at once is signed in already: the reply
                        // then carries the user.
                        if (response.extras.containsKey("key_user")) {
                            openNextScreen();
                        } else if (resend) {
                            Toast.makeText(SignupSmsActivity.this, getString(R.string.app_toast_resend_code),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        lastResult = resend ? "resend_failed" : "request_failed";
                        showErrorDialog(R.string.app_dialog_signup_server);
                    }
                } else if (response.hasCode(verifyCodeRequestId)) {
                    verifyCodeRequestId = 0;
                    setProgressVisible(false);
                    if (response.isOk()) {
                        lastResult = "verification_succesful";
                        openNextScreen();
                    } else {
                        lastResult = "verification_failed";
                        showErrorDialog(R.string.app_dialog_signup_server);
                    }
                }
            }

            @Override
            public void onStatus(int status, @Nullable String info) {
                // Code read automatically from the sign-up SMS
                if (status == SmsCodeType.SIGNUP && !TextUtils.isEmpty(info)) {
                    smsCodeReader.setCode(info);
                    lastResult = "fill_auto";
                }
            }
        };
        MessagingManager.getConversationHandler().addListener(responseListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mobilenumber", mobileNumber);
        outState.putBoolean("coderequested", codeRequested);
        outState.putInt("verifycoderequestid", verifyCodeRequestId);
        outState.putInt("requestcoderequestid", requestCodeRequestId);
        outState.putInt("resendcoderequestid", resendCodeRequestId);
        outState.putInt("retrycount", retryCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserService conversationHandler = MessagingManager.getConversationHandler();

        Analytics.logEvent("Signup_Confirm_SMS View");

        // Only a pending verification shows the progress again.
        setProgressVisible(false);
        if (verifyCodeRequestId != 0) {
            if (conversationHandler.isRequestPending(verifyCodeRequestId)) {
                setProgressVisible(true);
            } else {
                verifyCodeRequestId = 0;
            }
        }
        if (requestCodeRequestId != 0) {
            if (!conversationHandler.isRequestPending(requestCodeRequestId)) {
                requestCodeRequestId = 0;
            }
        }
        if (resendCodeRequestId != 0) {
            if (!conversationHandler.isRequestPending(resendCodeRequestId)) {
                resendCodeRequestId = 0;
            }
        } else if (!codeRequested && !TextUtils.isEmpty(mobileNumber)) {
            codeRequested = true;
            requestCodeRequestId = conversationHandler.requestVerificationCode(mobileNumber);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessagingManager.getConversationHandler().removeListener(responseListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.logEventWithAttribute("Signup_Confirm_SMS_Result", lastResult, Integer.toString(retryCount));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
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
        // The code has exactly 3 characters, one in each field.
        if (code.length() != 3) {
            showErrorDialog(R.string.app_dialog_password_codeerr);
            return;
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }

        findButton(R.id.next_button).requestFocus();

        setProgressVisible(true);
        // sign-up verification request
        AppRequest request = new AppRequest(259);
        request.extras.putString("mobilenumber", mobileNumber);
        request.extras.putString("verificationcode", code);
        verifyCodeRequestId = MessagingManager.getConversationHandler().sendRequest(request);
        if (!"fill_auto".equals(lastResult)) {
            lastResult = "fill_manual";
        }
    }

    /**
     * The account check runs off the main thread. Both targets clear the task, so Back cannot
     * return to the sign-up flow.
     */
    final void openNextScreen() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService conversationHandler = MessagingManager.getConversationHandler();
                return UserService.getCurrentUser() != null && conversationHandler.hasSession() && conversationHandler.hasUsername();
            }

            @Override
            protected void onPostExecute(Boolean hasUsername) {
                Intent intent = new Intent(getApplicationContext(), hasUsername ? MainActivity.class : SignupProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Button findButton(int buttonId) {
        return ((Button) findViewById(buttonId));
    }

    private EditText findEditText(int id) {
        return ((EditText) findViewById(id));
    }

    /**
     * Only the verification request counts as busy.
     */
    private boolean isBusy() {
        if (verifyCodeRequestId != 0) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void setProgressVisible(boolean visible) {
        ((ProgressBar) findViewById(R.id.progressbar)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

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
