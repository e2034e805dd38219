/*
 * Hosts the email account settings fragment, trimming the shared menu. The fragment is built from
 * the account id and the finish-on-login flag, which arrive as serializable intent extras.
 */
package com.lanrodex.bobsled.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.fragment.EmailAccountSettingsFragment;

public class EmailAccountSettingsActivity extends BaseActivity {

    public static String EXTRA_ACCOUNT_ID = "account_id";

    public static String EXTRA_FINISH_ON_LOGIN = "finish_on_login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_account_settings_activity);

        AccountId accountId = (AccountId)getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
        // The flag is read as a serializable Boolean, so it is null when the extra is absent, and
        // newInstance then receives that null.
        Boolean finishOnLogin = (Boolean)getIntent().getSerializableExtra(EXTRA_FINISH_ON_LOGIN);
        
        // A new fragment is built on every creation but is added only on first start. After
        // recreation the fragment manager restores the earlier fragment, and this one is left
        // unused.
        Fragment fragment = EmailAccountSettingsFragment.newInstance(accountId, finishOnLogin);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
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

        menu.removeItem(R.id.menu_search);
        menu.removeGroup(R.id.group1);

        return true;
    }

}
