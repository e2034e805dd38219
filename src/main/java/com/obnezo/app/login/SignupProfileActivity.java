package com.obnezo.app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;
import unnamed.MessagingManager;
import unnamed.UserListener;

/**
 * Last sign-up step: the user gives a first name (and maybe a last name), which the account is
 * saved with. Then the main screen comes, and Back cannot return here.
 */
public class SignupProfileActivity extends AppCompatActivity {

    private UserListener responseListener;

    /**
     * 0 means no request is in flight.
     */
    int requestId;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signupprofile_activity);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    saveName();
                }
            }
        });

        findEditText(R.id.lastname_input).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!isBusy()) {
                        saveName();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        if (savedInstanceState != null) {
            requestId = savedInstanceState.getInt("requestid", 0);
        }

        responseListener = new UserListener() {
            @Override
            public void onResponse(AppResponse response) {
                if (response.hasCode(requestId)) {
                    requestId = 0;
                    setProgressVisible(false);
                    if (response.isOk()) {
                        openMainScreen();
                    } else {
                        showErrorDialog(R.string.app_dialog_profile_failed);
                    }
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestid", requestId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessagingManager.getConversationHandler().addListener(responseListener);
        Analytics.logEvent("Signup_Profile View");

        // A request that finished while paused is taken as done: its reply was missed.
        if (requestId != 0) {
            if (MessagingManager.getConversationHandler().isRequestPending(requestId)) {
                setProgressVisible(true);
            } else {
                requestId = 0;
                setProgressVisible(false);
                if (MessagingManager.getConversationHandler().hasUsername()) {
                    openMainScreen();
                }
            }
        } else {
            setProgressVisible(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagingManager.getConversationHandler().removeListener(responseListener);
    }

    /**
     * A first name is required; the last name may be empty.
     */
    final void saveName() {
        String firstName = findEditText(R.id.firstname_input).getText().toString().trim();
        String lastName = findEditText(R.id.lastname_input).getText().toString().trim();
        if (TextUtils.isEmpty(firstName)) {
            showErrorDialog(R.string.app_dialog_profile_firstname);
            return;
        }
        setProgressVisible(true);
        requestId = MessagingManager.getConversationHandler().createUser(firstName, lastName);
    }

    final void openMainScreen() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private EditText findEditText(int id) {
        return ((EditText) findViewById(id));
    }

    private boolean isBusy() {
        if (requestId != 0) {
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
