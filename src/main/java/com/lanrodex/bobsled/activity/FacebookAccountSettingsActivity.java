/*
 * Hosts the Facebook account settings fragment in R.id.content, created from an account id and an
 * auto-start flag. Activity results and Facebook auth callbacks are forwarded to whatever fragment
 * sits in that container. The activity implements FacebookAuthListener only to relay each callback
 * to that fragment.
 */
package com.lanrodex.bobsled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.facebook.android.fbutil.FacebookAccountInfo;
import com.facebook.android.fbutil.FacebookAuthFragment.FacebookAuthListener;
import com.facebook.android.fbutil.FacebookAuthFragment.FacebookAuthListener.Operation;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.fragment.FacebookAccountSettingsFragment;

public class FacebookAccountSettingsActivity extends BaseActivity implements FacebookAuthListener {
    public static String EXTRA_AUTOSTART = "autoStart";
    public static String EXTRA_ACCOUNT_ID = "accountId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_account_settings_activity);

        AccountId accountId = (AccountId) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
        // Auto-start defaults to false when the extra is absent.
        boolean autoStart = getIntent().getBooleanExtra(EXTRA_AUTOSTART, false);

        Fragment fragment = FacebookAccountSettingsFragment.newInstance(accountId, autoStart);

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes straight to the content fragment; the base implementation is not
        // called.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFacebookAuthComplete(Operation operation, FacebookAccountInfo account) {
        // The fragment in the content container must implement FacebookAuthListener, or the cast
        // throws ClassCastException; if the container holds no fragment, the call fails on null.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        ((FacebookAuthListener)fragment).onFacebookAuthComplete(operation, account);
    }

    @Override
    public void onFacebookAuthError(Operation operation, Throwable error) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        ((FacebookAuthListener)fragment).onFacebookAuthError(operation, error);
    }
}
