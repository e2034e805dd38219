/*
 * Hosts a single calling fragment, hands it the launching intent's extras as arguments, and lets
 * it handle the back key first.
 */
package com.lanrodex.bobsled.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.fragment.CallingFragment;

/**
 *
 * Activity for showing the calling fragment.
 */
public class CallingActivity extends FragmentActivity {
    public static final String EXTRA_CALL_TYPE = "call_type";
    public static final String EXTRA_CONTACT_ROW_ID = "row_id";
    public static final String EXTRA_PSTN_NUMBER = "pstn_number";

    private static final String CALLING_FRAGMENT_TAG = "callingFragment";

    private CallingFragment mCallingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_activity);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the tagged fragment, so it is reused
        // and no duplicate is added. Only a newly made fragment receives the intent extras.
        mCallingFragment = (CallingFragment) fm.findFragmentByTag(CALLING_FRAGMENT_TAG);
        if (mCallingFragment == null) {
            mCallingFragment = new CallingFragment();

            Bundle extras = getIntent().getExtras();
            mCallingFragment.setArguments(extras);

            fm.beginTransaction().add(R.id.container,
                    mCallingFragment, CALLING_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the back press; in that case the activity
        // stays open.
        if (!mCallingFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
