package com.lanrodex.bobsled.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.fragment.BobsledAccountCreditSettingsFragment;

/**
 * Hosts the credit settings (balance, buying credits, call rates) of an email account.
 */
public class BobsledAccountCreditSettingsActivity extends BaseActivity {

    /**
     * Key for the AccountId of the email account, passed as a Serializable extra. Without it the
     * screen shows no balance.
     */
    public static String EXTRA_ACCOUNT_ID = "account_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bobsled_account_credit_settings_activity);

        // After a recreation the fragment manager brings back the fragment itself.
        if (savedInstanceState == null) {
            AccountId accountId = (AccountId) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
            Fragment fragment = BobsledAccountCreditSettingsFragment.newInstance(accountId);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!super.onCreateOptionsMenu(menu)) {
            return false;
        }

        // Search and the group1 items are hidden on this screen.
        menu.removeItem(R.id.menu_search);
        menu.removeGroup(R.id.group1);

        return true;
    }
}
