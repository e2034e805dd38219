/*
 * Lets a user sign in with a mobile number taken from the launching intent and a typed password,
 * then routes to the main screen or to profile signup. The next button and the keyboard send
 * action run the same validation and send a login request through the UserService from
 * MessagingManager, storing the returned id in loginRequestId. A UserListener is registered in
 * onResume and removed in onPause, and it matches responses to that id. onResume also handles a
 * request that finished while the screen was paused. loginRequestId and mobileNumber survive
 * recreation through the saved instance state.
 */
package com.obnezo.app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;
import unnamed.MessagingManager;
import unnamed.UserListener;
import unnamed.UserService;

/**
 * Activity to specify credentials for logging into the server.
 */
public class LoginActivity extends AppCompatActivity
{

    /**
     * Id of the login request in flight, or 0 when none is. Both send paths refuse to start while
     * it is nonzero. It returns to 0 when the matching response arrives or when onResume finds the
     * request no longer pending.
     */
    int loginRequestId;
    /**
     * Mobile number taken from the intent or saved state. It is written into phonenumber_input on
     * each resume but never read back from that view, so edits there do not change what is sent.
     */
    String mobileNumber;
    /**
     * Created in onCreate and registered only between onResume and onPause, so responses delivered
     * while paused are not seen here.
     */
    private UserListener responseListener;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the incoming context with Calligraphy's wrapper before the activity attaches it,
        // so layouts inflated from this context go through that wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        findViewById(R.id.need_password_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                // Hands the current mobile number to the reset flow under the same extra key that
                // this activity and ResetPasswordActivity read.
                intent.putExtra("mobilenumber", mobileNumber);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.next_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // A nonzero id means a login is still pending, so a second tap only shows a toast
                // instead of sending a duplicate request.
                if (loginRequestId != 0) // busy
                {
                    Toast.makeText(LoginActivity.this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The password is trimmed before the checks and before sending, so surrounding
                    // spaces are neither counted nor sent.
                    final String password = ((EditText) findViewById(R.id.password_input)).getText().toString().trim();

                    // An empty number shows a dialog. A trimmed password of two characters or
                    // fewer also does: "ab" or " ab " is rejected, while "abc" passes.
                    if (mobileNumber.length() == 0) {
                        showMessageDialog(R.string.app_dialog_login_mobilenumber);
                    }
                    else if (password.length() <= 2) {
                        showMessageDialog(R.string.app_dialog_login_password);
                    }
                    else
                    {
                        // The spinner is shown before sending. It is hidden again by the listener,
                        // or by onResume once the request is no longer pending.
                        setProgressVisible(true);
                        UserService userService = MessagingManager.getConversationHandler();
                        String number = mobileNumber;
                        if (TextUtils.isEmpty(number)) {
                            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
                        }
                        if (password != null && password.length() < 3) {
                            throw new IllegalArgumentException("Password must be minimum 3 chars long");
                        }
                        // no external authentication token is used
                        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(null)) {
                            throw new IllegalArgumentException("External Authentication Token cannot be empty if password is empty.");
                        }
                        // The request carries the number, the password and a null external token
                        // in its extras. The id returned by sendRequest is the one the listener
                        // later matches.
                        AppRequest request = new AppRequest(256);
                        request.extras.putString("mobilenumber", number);
                        request.extras.putString("password", password);
                        request.extras.putString("extauthtoken", null);
                        loginRequestId = userService.sendRequest(request);
                    }
                }
            }
        });

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((EditText) findViewById(R.id.password_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard send action is handled and consumed, and it runs the same
                // steps as the next button. Other actions return false, so default handling
                // applies.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    if (loginRequestId != 0) // busy
                    {
                        Toast.makeText(LoginActivity.this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        final String password = ((EditText) findViewById(R.id.password_input)).getText().toString().trim();

                        if (mobileNumber.length() == 0) {
                            showMessageDialog(R.string.app_dialog_login_mobilenumber);
                        }
                        else if (password.length() <= 2) {
                            showMessageDialog(R.string.app_dialog_login_password);
                        }
                        else
                        {
                            setProgressVisible(true);
                            UserService userService = MessagingManager.getConversationHandler();
                            String number = mobileNumber;
                            if (TextUtils.isEmpty(number)) {
                                throw new IllegalArgumentException("Mobile number cannot be null or empty.");
                            }
                            if (password != null && password.length() < 3) {
                                throw new IllegalArgumentException("Password must be minimum 3 chars long");
                            }
                            // no external authentication token is used
                            if (TextUtils.isEmpty(password) && TextUtils.isEmpty(null)) {
                                throw new IllegalArgumentException("External Authentication Token cannot be empty if password is empty.");
                            }
                            AppRequest request = new AppRequest(256);
                            request.extras.putString("mobilenumber", number);
                            request.extras.putString("password", password);
                            request.extras.putString("extauthtoken", null);
                            loginRequestId = userService.sendRequest(request);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // onSaveInstanceState always writes the mobilenumber key, even with a null value, so any
        // saved state restores both fields. A fresh start reads only the number from the intent
        // and leaves loginRequestId at 0.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("mobilenumber"))
        {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            loginRequestId = savedInstanceState.getInt("loginrequestid", 0);
        }
        else
        {
            mobileNumber = getIntent().getStringExtra("mobilenumber");
        }

        responseListener = new UserListener() {
            @Override
            public void onResponse(final AppResponse response)
            {
                // Responses for other requests reach this listener too and are ignored unless they
                // carry the stored id.
                if (response.hasCode(loginRequestId))
                {
                    loginRequestId = 0;
                    setProgressVisible(false);

                    if (response.isOk())
                    {
                        // On success the returned user decides the next screen: with a username it
                        // goes to the main screen, otherwise to profile signup.
                        User user = (User) response.extras.getParcelable("key_user");
                        openNextScreen(user.hasUsername());
                    }
                    else
                    {
                        // Any response that is not ok shows the generic server dialog, which also
                        // clears the typed password.
                        showMessageDialog(R.string.app_dialog_login_server);
                    }
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the pending id lets a recreated activity keep waiting for the same request, or
        // pick up its result.
        outState.putString("mobilenumber", mobileNumber);
        outState.putInt("loginrequestid", loginRequestId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UserService sessionManager = MessagingManager.getConversationHandler();
        sessionManager.removeListener(responseListener); // stop listening for responses
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        TextView mobileNumberTextView = (TextView) findViewById(R.id.phonenumber_input);
        mobileNumberTextView.setText(mobileNumber);

        MessagingManager.getConversationHandler().addListener(responseListener); // start listening for responses

        // A request pending at pause time is checked again here, because the listener was not
        // registered in between.
        if (loginRequestId != 0)
        {
            UserService sessionManager = MessagingManager.getConversationHandler();
            if (sessionManager.isRequestPending(loginRequestId))
            {
                setProgressVisible(true);
            }
            else // request completed while in background
            {
                // When the request finished while the screen was away, the session manager's own
                // state decides. With a session the user moves on; without one the screen stays as
                // it is and no dialog is shown.
                setProgressVisible(false);
                loginRequestId = 0;

                if (sessionManager.hasSession())
                {
                    openNextScreen(sessionManager.hasUsername());
                }
            }
        }
        else
        {
            setProgressVisible(false);
        }

        Analytics.logEvent("Signin View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a message with a single close button. Closing or cancelling it clears the password
     * field, so every validation or server error leaves the user retyping the password.
     */
    private void showMessageDialog(final int resId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resId);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                clearPassword();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                clearPassword();
            }
        });
        builder.show();
    }

    private void clearPassword() {
        EditText password = (EditText) findViewById(R.id.password_input);
        password.setText("");
    }

    private void setProgressVisible(final boolean visible)
    {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Method starts the next screen of the application accordingly.
     *
     * @param userNameAvailable indicates if the user name is available.
     */
    final void openNextScreen(final boolean userNameAvailable)
    {
        Intent intent;
        if (userNameAvailable)
        {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        else
        {
            intent = new Intent(getApplicationContext(), SignupProfileActivity.class);
        }
        // Clearing the task removes this screen and anything under it, so back from the next
        // screen does not return to login; finish also ends this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
