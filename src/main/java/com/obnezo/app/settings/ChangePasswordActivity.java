/*
 * Runs a screen where the user enters a new password twice and sends it as an AppRequest through
 * the UserService returned by MessagingManager.getConversationHandler. The save button and the
 * Done key on the confirmation field run the same checks, then show the progress bar and store the
 * request id in pendingRequestId. responseListener is attached in onResume and detached in
 * onPause. When the response for that id arrives, it either closes the screen with a toast or
 * shows an error dialog. onResume also restores the progress view based on whether the stored
 * request is still pending.
 */
package com.obnezo.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.MessagingManager;
import unnamed.UserListener;
import unnamed.UserService;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Id of the outstanding password request; 0 means none, which the response listener and
     * onResume both check.
     */
    int pendingRequestId;
    /**
     * Created in onCreate and registered with the handler only between onResume and onPause.
     */
    private UserListener responseListener;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_change_password);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        Button actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setText(R.string.app_button_save);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.passwordcurrent)).getText().toString().trim(); // strip currentpwd; not used
                String pwd1 = ((EditText) findViewById(R.id.password1_input)).getText().toString().trim();
                // Trimming comes first, so an input of "  ab " counts as 2 characters and is
                // rejected as too short; 3 or more characters pass.
                if (pwd1.length() <= 2) {
                    showErrorDialog(R.string.app_dialog_password_pwdshort);
                } else {
                    String pwd2 = ((EditText) findViewById(R.id.password2_input)).getText().toString().trim();
                    // Both fields are compared after trimming, with a case-sensitive equals.
                    if (!pwd1.equals(pwd2)) {
                        showErrorDialog(R.string.app_dialog_password_pwdmatch);
                    } else {
                        // The progress bar replaces the form before the request is sent and stays
                        // until a response arrives or onResume finds the request no longer
                        // pending.
                        showProgress(true);

                        UserService userService =
                                MessagingManager.getConversationHandler();
                        if (pwd1 == null || pwd1.length() < 3) {
                            throw new IllegalArgumentException("Passwords cannot be null and must be minimum 3 chars long.");
                        }
                        AppRequest request = new AppRequest(263);
                        request.extras.putString("password", pwd1);
                        // The returned id is what the response listener later matches with
                        // hasCode.
                        pendingRequestId = userService.sendRequest(request);
                    }
                }
            }
        });

        EditText confirmPasswordInput = (EditText) findViewById(R.id.password2_input);
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                // Runs the same validation and send steps as the save button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((EditText) findViewById(R.id.passwordcurrent))
                            .getText()
                            .toString()
                            .trim();// strip currentpwd; not used
                    String pwd1 = ((EditText) findViewById(R.id.password1_input))
                            .getText()
                            .toString()
                            .trim();
                    if (pwd1.length() <= 2) {
                        showErrorDialog(R.string.app_dialog_password_pwdshort);
                    } else {
                        String pwd2 = ((EditText) findViewById(R.id.password2_input))
                                .getText()
                                .toString()
                                .trim();
                        if (!pwd1.equals(pwd2)) {
                            showErrorDialog(R.string.app_dialog_password_pwdmatch);
                        } else {
                            showProgress(true);

                            UserService userService =
                                    MessagingManager.getConversationHandler();

                            if (pwd1 == null || pwd1.length() < 3) {
                                throw new IllegalArgumentException(
                                        "Passwords cannot be null and must be minimum 3 chars long.");
                            }
                            AppRequest request =
                                    new AppRequest(263);
                            request.extras.putString("password", pwd1);
                            pendingRequestId = userService.sendRequest(request);
                        }
                    }
                    // Done is reported as handled even when validation fails, so the default Done
                    // handling is skipped; other actions return false and keep it.
                    done = true;
                }
                return done;
            }
        });

        findViewById(R.id.need_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows an explanatory message through the same dialog used for errors.
                showErrorDialog(R.string.app_dialog_password_need);
            }
        });

        responseListener = new UserListener() {

            @Override
            public void onResponse(AppResponse response) {

                // When a retryable error leads App.restartIfNeeded to return true, the response is
                // dropped and pendingRequestId is kept.
                if (response.isRetryableError() && App.restartIfNeeded()) {
                    return;
                }

                // Responses to other requests are ignored; the id is cleared first so a later
                // onResume does not show the progress bar again.
                if (response.hasCode(pendingRequestId)) {
                    pendingRequestId = 0;
                    if (response.isOk()) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.app_toast_password_saved, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showErrorDialog(R.string.app_dialog_password_server);
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the app restarts here, the listener is not registered and the progress state is left
        // as it is.
        if (App.restartIfNeeded())
            return;
        MessagingManager.getConversationHandler().addListener(responseListener);

        // Responses that arrived while paused were not delivered here, so the handler is asked
        // whether the stored request is still outstanding.
        if (pendingRequestId != 0) {
            if (MessagingManager.getConversationHandler().isRequestPending(pendingRequestId)) {
                showProgress(true);
            } else {
                // request no longer pending; stop progress indicator animation
                pendingRequestId = 0;
                showProgress(false);
            }
        } else {
            showProgress(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so the handler holds no listener for a paused activity.
        MessagingManager.getConversationHandler().removeListener(responseListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's navigation icon acts like the back key.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows exactly one of the progress bar and the form content.
     */
    private void showProgress(boolean show) {
        View progressView = findViewById(R.id.progressbar);
        View contentView = findViewById(R.id.content);

        if (show) {
            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closing or cancelling the dialog brings the form back; after a server failure this is what
     * hides the progress bar, and after a validation error the form is already visible.
     */
    private void showErrorDialog(int resourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resourceId);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showProgress(false);
            }
        });
        builder.show();
    }
}
