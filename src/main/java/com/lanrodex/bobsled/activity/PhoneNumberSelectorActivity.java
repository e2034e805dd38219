/*
 * Returns a picked phone number to the caller: when the selector fragment reports a choice, the
 * number and its profile go back in the result intent and the activity finishes.
 */
package com.lanrodex.bobsled.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.PhoneNumberSelectorFragment;

public class PhoneNumberSelectorActivity extends BaseActivity
    implements PhoneNumberSelectorFragment.OnPhoneNumberSelectedListener {

    /**
     * Key under which the caller reads the chosen number from the result intent; the profile
     * travels under "profileinfo".
     */
    public static String RESULT_EXTRA_PHONE_NUMBER = "number"; //$NON-NLS-1$

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_selector_activity);

    }

    @Override
    public void onPhoneNumberSelected(FriendsData profile, String number) {
        Intent backIntent = new Intent();
        backIntent.putExtra(RESULT_EXTRA_PHONE_NUMBER, number);
        backIntent.putExtra("profileinfo", profile); //$NON-NLS-1$
        // RESULT_OK with this intent lets the caller's onActivityResult read both extras.
        setResult(RESULT_OK, backIntent);
        finish();
    }
}
