/*
 * Collects a phone number for signup. The user picks a country, its dial code is put before the
 * typed digits, and a number that formats successfully is sent as a request to the conversation
 * handler. A single request id, zero when nothing is pending, ties the send paths, the response
 * listener and onResume together, and the listener is attached only between onResume and onPause.
 * If the reply says the user exists, the login screen opens; otherwise READ_SMS permission is
 * requested and the SMS code screen opens. The first number shown comes from a stored preference
 * or the SIM line number, and the first country from the SIM country.
 */
package com.obnezo.app.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.app.web.WebActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;
import unnamed.CountryPickerDialog;
import unnamed.MessagingManager;
import unnamed.UserListener;
import unnamed.UserService;

/**
 * Starting point for user signup flow.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Attached in onResume and detached in onPause, so replies that arrive while paused are not
     * seen here; onResume makes up for them with isRequestPending.
     */
    private UserListener responseListener;

    /**
     * Filled once in onCreate from the country resource arrays, in resource order;
     * findCountryByNumber searches it, and the picker dialog receives it.
     */
    ArrayList<CountryItem> countries;
    /**
     * Set by loadCountries before anything reads it; its dial code starts every number sent, and
     * its region code is the default when the SIM number is parsed.
     */
    CountryItem selectedCountry;

    /**
     * Id of the pending number request; a non-zero value makes isBusy refuse a new send, and the
     * listener clears it on the reply.
     */
    int requestId;

    /**
     * The formatted number last sent; it is passed on to the login or SMS screen, and
     * openSmsActivity starts nothing while it is empty.
     */
    String mobileNumber;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_activity);

        countries = new ArrayList<>();
        // Must run before the number field is filled, since getInitialPhoneNumber reads
        // selectedCountry.
        loadCountries(countries);

        findButton(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    // The raw trimmed text is stored as the preference, so the field later shows
                    // what the user typed. For input " 555 0100 ", digits is "5550100" and
                    // numberWithDialCode is dialCode + "5550100".
                    final String typedNumber = ((EditText) findViewById(R.id.phonenumber_input)).getText().toString().trim();
                    final String digits = typedNumber.replaceAll("\\s+", "");
                    final String numberWithDialCode = selectedCountry.dialCode + digits;
                    // Validity is decided here by formatNumber, and only its formatted result is
                    // ever sent.
                    final String formattedNumber = MainActivity.formatNumber(numberWithDialCode);
                    // An empty formatted result rejects the number. The dialog shows
                    // numberWithDialCode, the dial code plus the digits.
                    if (TextUtils.isEmpty(formattedNumber)) {
                        showErrorDialog(R.string.app_dialog_signup_mobilenumber, numberWithDialCode);
                    } else {
                        // The preference is written only for an accepted number, before the
                        // request goes out, so it is remembered even if the request fails.
                        MainActivity.putPreference(SignupActivity.this, "mobilenumber", typedNumber);
                        mobileNumber = formattedNumber;
                        setProgressVisible(true);
                        UserService conversationHandler = MessagingManager.getConversationHandler();
                        if (TextUtils.isEmpty(mobileNumber)) {
                            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
                        }
                        // The request carries only the formatted number; the reply's
                        // key_userexists flag chooses the next screen.
                        AppRequest request = new AppRequest(266);
                        request.extras.putString("mobilenumber", mobileNumber);
                        requestId = conversationHandler.sendRequest(request);
                    }
                }
            }
        });
        ((LinearLayout) findViewById(R.id.country_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryPickerDialog.newInstance(countries).show(getSupportFragmentManager(),
                        "app_CountryDialogFragment");
            }
        });

        final EditText phoneNumberInput = findEditText(R.id.phonenumber_input);
        // A null result leaves the field empty; the cursor is then placed at the end of any
        // prefilled text.
        phoneNumberInput.setText(getInitialPhoneNumber());
        phoneNumberInput.setSelection(phoneNumberInput.getText().length());
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Send action repeats the next button's steps and is consumed even
                // when busy.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!isBusy()) {
                        final String typedNumber = ((EditText) findViewById(R.id.phonenumber_input)).getText().toString().trim();
                        final String digits = typedNumber.replaceAll("\\s+", "");
                        final String numberWithDialCode = selectedCountry.dialCode + digits;
                        final String formattedNumber = MainActivity.formatNumber(numberWithDialCode);
                        if (TextUtils.isEmpty(formattedNumber)) {
                            showErrorDialog(R.string.app_dialog_signup_mobilenumber, numberWithDialCode);
                        } else {
                            MainActivity.putPreference(SignupActivity.this, "mobilenumber", typedNumber);
                            mobileNumber = formattedNumber;
                            setProgressVisible(true);
                            UserService conversationHandler = MessagingManager.getConversationHandler();
                            if (TextUtils.isEmpty(mobileNumber)) {
                                throw new IllegalArgumentException("Mobile number cannot be null or empty.");
                            }
                            AppRequest request = new AppRequest(266);
                            request.extras.putString("mobilenumber", mobileNumber);
                            requestId = conversationHandler.sendRequest(request);
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.terms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources r = getResources();
                Intent intent = new Intent(SignupActivity.this, WebActivity.class);
                // The terms page opens in the in-app web screen, with its URL and title taken from
                // resources.
                intent.putExtra("url", r.getString(R.string.idtm_link_terms));
                intent.putExtra("title", r.getString(R.string.app_title_terms));
                startActivity(intent);
            }
        });

        responseListener = new UserListener() {
            @Override
            public void onResponse(AppResponse response) {
                // Replies for other ids are ignored; clearing the id first lets isBusy allow a new
                // send whatever the outcome.
                if (response.hasCode(requestId)) {
                    requestId = 0;
                    setProgressVisible(false);
                    if (response.isOk()) {
                        Bundle data = response.extras;
                        boolean userExists = data.getBoolean("key_userexists");
                        // An existing user goes to the login screen with the formatted number, and
                        // this screen stays in the back stack.
                        if (userExists) {
                            Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                            intent.putExtra("mobilenumber", mobileNumber);
                            startActivity(intent);
                        } else {
                            // Results 0, 1 and 3 open the SMS screen at once; any other result
                            // does nothing here, and onRequestPermissionsResult opens it whatever
                            // the user chose.
                            switch (MainActivity.requestPermission(SignupActivity.this, Manifest.permission.READ_SMS, 0)) {
                                case 0:
                                case 1:
                                case 3:
                                    openSmsActivity();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // No value is passed, so the message text is shown without formatting.
                        showErrorDialog(R.string.app_dialog_signup_server, null);
                    }
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reply that came in while paused was missed, so a request that is no longer pending is
        // dropped and progress hidden, letting the user send again.
        MessagingManager.getConversationHandler().addListener(responseListener);
        Analytics.logEvent("Hello View");

        if (requestId != 0) {
            if (MessagingManager.getConversationHandler().isRequestPending(requestId)) {
                setProgressVisible(true);
            } else {
                setProgressVisible(false);
                requestId = 0;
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
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        //Regardless of refused permission, continue Signup flow
        openSmsActivity();
    }

    final void openSmsActivity() {
        // Both the immediate path and the permission callback go through here, and an empty number
        // starts nothing.
        if (!TextUtils.isEmpty(mobileNumber)) {
            Intent intent = new Intent(SignupActivity.this, SignupSmsActivity.class);
            intent.putExtra("mobilenumber", mobileNumber);
            startActivity(intent);
        }
    }

    private Button findButton(int buttonId) {
        return ((Button) findViewById(buttonId));
    }

    private EditText findEditText(int id) {
        return ((EditText) findViewById(id));
    }

    private void setProgressVisible(boolean visible) {
        ((ProgressBar) findViewById(R.id.progressbar)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isBusy() {
        if (requestId != 0) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * With a value, the string resource serves as a format pattern that the value fills; with
     * null, the text is shown unchanged.
     */
    private void showErrorDialog(@StringRes int message, @Nullable String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String tmp = getString(message);
        builder.setMessage(value != null ? String.format(tmp, value) : tmp);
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

    /**
     * Stores the choice and shows its name and, in parentheses, its dial code; later sends use the
     * new dial code.
     */
    public final void selectCountry(CountryItem selected) {
        selectedCountry = selected;

        TextView countryNameText = (TextView) findViewById(R.id.country_name_text);
        countryNameText.setText(selected.name);
        TextView countryCodeText = (TextView) findViewById(R.id.country_code_text);
        countryCodeText.setText("(" + selected.dialCode + ")");
    }

    @Nullable
    private String getInitialPhoneNumber() {
        // A stored number is returned as saved, with no country matching or reformatting.
        String number = MainActivity.getPreference(this, "mobilenumber", null);
        if (TextUtils.isEmpty(number)) {
            try {
                // A SecurityException from getLine1Number is caught and leaves the number null.
                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                number = telephonyManager.getLine1Number();
            } catch (SecurityException ex) {
                // phone number not accessible, leave it empty
            }
            if (!TextUtils.isEmpty(number)) {
                // The region is parsed from the SIM number, with the current country's region code
                // as the fallback; a matching country is selected, and the number is reformatted
                // in national form.
                final String cc = MainActivity.getRegionCode(number, selectedCountry.regionCode);
                CountryItem country = findCountryByNumber(cc);
                if (country != null) {
                    number = MainActivity.formatNational(number, country.regionCode);
                    selectCountry(country);
                } else {
                    // no match, just dump
                    number = null;
                }
            }
        }
        return number;
    }

    private void loadCountries(ArrayList<CountryItem> list) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The SIM country ISO code chooses the default country.
        String isoCode = telephonyManager.getSimCountryIso();

        Resources resources = getResources();
        String[] names = resources.getStringArray(R.array.country_names);
        String[] vals = resources.getStringArray(R.array.country_values);
        for (int i = 0; i < names.length; i++) {
            // Each value entry is split on commas with optional surrounding spaces, and the first
            // two parts follow the name into CountryItem, so each entry needs at least two parts
            // and both arrays need matching lengths.
            String[] parts = vals[i].split("\\s*,\\s*");
            CountryItem country = new CountryItem(names[i], parts[0], parts[1]);
            list.add(country);
            // The loop keeps going after a match, so the last matching country wins.
            if (country.matchesRegion(isoCode)) {
                selectedCountry = country;
            }
        }
        if (selectedCountry == null) {
            // Without a SIM match the first entry is used, which needs at least one country in the
            // arrays.
            selectedCountry = countries.get(0);
        }
        // Also called for a SIM match, so the country views always show the selection.
        selectCountry(selectedCountry);
    }

    /**
     * getInitialPhoneNumber passes a region code here; the first country whose region matches is
     * returned, and a null input or no match gives null.
     */
    private CountryItem findCountryByNumber(String number) {
        if (number != null) {
            for (CountryItem country : countries) {
                if (country.matchesRegion(number)) {
                    return country;
                }
            }
        }
        return null;
    }

}
