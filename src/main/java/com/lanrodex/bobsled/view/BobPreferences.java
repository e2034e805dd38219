package com.lanrodex.bobsled.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.AboutActivity;
import com.lanrodex.bobsled.activity.BobsledAccountCreditSettingsActivity;
import com.lanrodex.bobsled.activity.EmailAccountSettingsActivity;
import com.lanrodex.bobsled.activity.FacebookAccountSettingsActivity;
import com.lanrodex.bobsled.activity.WebPageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen opened from the menu. Its entries lead to the settings of the Bobsled
 * (email) account and of the Facebook account, to the credits of a logged in email account, to
 * the terms of use, the acceptable use policy and the about screen.
 */
public class BobPreferences extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	/**
	 * String resource ids of the entries shown, in list order.
	 */
	private final List<Integer> mEntries = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bob_preferences);

		mListView = (ListView) findViewById(R.id.settings_list);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, because the credits entry depends on the email login, which
		// the account screens opened from here may change.
		showEntries();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!super.onCreateOptionsMenu(menu)) {
			return false;
		}

		// This is the settings screen, and it offers no search.
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.settings);

		return true;
	}

	private void showEntries() {
		mEntries.clear();
		mEntries.add(R.string.settings_email_account);
		mEntries.add(R.string.settings_facebook_account);
		EmailAccount emailAccount = BobsledApp.getAccountManager().getPrimaryEmailAccount();
		if (emailAccount != null && emailAccount.isLoggedIn()) {
			mEntries.add(R.string.settings_credits);
		}
		mEntries.add(R.string.settings_terms_of_use);
		mEntries.add(R.string.settings_acceptable_use_policy);
		mEntries.add(R.string.settings_about);

		List<String> titles = new ArrayList<String>(mEntries.size());
		for (Integer entry : mEntries) {
			titles.add(getString(entry));
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AccountManager accountManager = BobsledApp.getAccountManager();
		int entry = mEntries.get(position);
		Intent intent = null;

		if (entry == R.string.settings_email_account) {
			intent = new Intent(this, EmailAccountSettingsActivity.class);
			EmailAccount account = accountManager.getPrimaryEmailAccount();
			if (account != null) {
				intent.putExtra(EmailAccountSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
			}
		} else if (entry == R.string.settings_facebook_account) {
			intent = new Intent(this, FacebookAccountSettingsActivity.class);
			FacebookAccount account = accountManager.getPrimaryFacebookAccount();
			if (account != null) {
				intent.putExtra(FacebookAccountSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
			}
		} else if (entry == R.string.settings_credits) {
			intent = new Intent(this, BobsledAccountCreditSettingsActivity.class);
			EmailAccount account = accountManager.getPrimaryEmailAccount();
			if (account != null) {
				intent.putExtra(BobsledAccountCreditSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
			}
		} else if (entry == R.string.settings_terms_of_use) {
			WebPageActivity.startTermsActivity(this);
		} else if (entry == R.string.settings_acceptable_use_policy) {
			WebPageActivity.startAcceptableUsePolicyActivity(this);
		} else if (entry == R.string.settings_about) {
			intent = new Intent(this, AboutActivity.class);
		}

		if (intent != null) {
			startActivity(intent);
		}
	}
}
