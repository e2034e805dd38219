/*
 * Shows a phone contact's profile by reading the FriendsData passed in the "profileinfo" extra and
 * placing a PhoneContactInfoFragment built from it into R.id.content.
 */
package com.lanrodex.bobsled.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.PhoneContactInfoFragment;

public class PhoneContactInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_contact_info_activity);

		FriendsData profile = (FriendsData) getIntent().getExtras()
				.getSerializable("profileinfo"); //$NON-NLS-1$
		Fragment fragment = PhoneContactInfoFragment.newInstance(profile);
		FragmentManager manager = getSupportFragmentManager();
		// Only on first creation; after a configuration change the fragment manager restores the
		// fragment already there.
		if (savedInstanceState == null) {
			manager.beginTransaction().add(R.id.content, fragment).commit();
		}
	}

}
