/*
 * Collects a new password twice for the mobile number passed in and, when both entries agree,
 * opens ResetPasswordSmsActivity with the number and the password. The next button and the
 * keyboard done action run identical checks: the trimmed first entry must be at least three
 * characters long and equal to the trimmed second entry. The number and the chosen password are
 * kept across recreation through saved state, and each resume requests SMS read permission.
 */
package com.obnezo.app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;

public class ResetPasswordActivity extends AppCompatActivity
{
    /**
     * Mobile number supplied under the mobilenumber extra. It is only forwarded, never shown or
     * edited here.
     */
    String mobileNumber;
    /**
     * Last password that passed validation. It is null until then and is saved with the instance
     * state.
     */
    String password;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resetpassword_activity);

        ((Button) findViewById(R.id.next_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String password1 = ((EditText) findViewById(R.id.password1_input)).getText().toString().trim();
                EditText password2Input = (EditText) findViewById(R.id.password2_input);
                String password2 = password2Input.getText().toString().trim();

                // Both entries are trimmed before comparing, so "abc" and " abc " match. A first
                // entry of two characters or fewer fails before the match test is reached.
                if (password1.length() <= 2) {
                    showMessageDialog(R.string.app_dialog_password_pwdshort);
                }
                else if (!password1.equals(password2)) {
                    showMessageDialog(R.string.app_dialog_password_pwdmatch);
                }
                else
                {
                    // Moves focus from the second field to the next button before opening the SMS
                    // step.
                    password2Input.clearFocus();
                    ((Button) findViewById(R.id.next_button)).requestFocus();
                    password = password1;

                    Intent intent = new Intent(getApplicationContext(), ResetPasswordSmsActivity.class);
                    intent.putExtra("mobilenumber", mobileNumber);
                    intent.putExtra("password", password);
                    // This activity is not finished, so back from the SMS step returns here with
                    // the fields still filled.
                    startActivity(intent);
                }
            }
        });

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((EditText) findViewById(R.id.password2_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard done action is handled and consumed, and it repeats the next
                // button's steps. Other actions return false.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String password1 = ((EditText) findViewById(R.id.password1_input)).getText().toString().trim();
                    EditText password2Input = (EditText) findViewById(R.id.password2_input);
                    String password2 = password2Input.getText().toString().trim();

                    if (password1.length() <= 2) {
                        showMessageDialog(R.string.app_dialog_password_pwdshort);
                    }
                    else if (password1.equals(password2) == false) {
                        showMessageDialog(R.string.app_dialog_password_pwdmatch);
                    }
                    else
                    {
                        password2Input.clearFocus();
                        ((Button) findViewById(R.id.next_button)).requestFocus();
                        password = password1;

                        Intent intent = new Intent(getApplicationContext(), ResetPasswordSmsActivity.class);
                        intent.putExtra("mobilenumber", mobileNumber);
                        intent.putExtra("password", password);
                        startActivity(intent);
                    }

                    return true;
                }
                return false;
            }
        });

        // After onSaveInstanceState the saved state always holds the mobilenumber key, so a
        // recreated activity restores both fields. A fresh start takes only the number from the
        // intent.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("mobilenumber"))
        {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            password = savedInstanceState.getString("password");
        }
        else
        {
            mobileNumber = getIntent().getStringExtra("mobilenumber");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mobilenumber", mobileNumber);
        outState.putString("password", password);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The READ_SMS request goes through MainActivity's helper on every resume, not only the
        // first.
        MainActivity.requestPermission(this, "android.permission.READ_SMS", 0);

        Analytics.logEvent("Signin_Reset_Password View");
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     * Unlike LoginActivity's dialog, closing or cancelling this one leaves both password fields as
     * typed.
     */
    final void showMessageDialog(final int resId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resId);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        builder.show();
    }
}
