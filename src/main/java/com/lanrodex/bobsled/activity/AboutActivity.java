/*
 * Shows the about screen. It reads the app's version name and code from the package manager,
 * applies the shared subtext typeface to every text view, and appends the version details to the
 * text the layout already sets.
 */
package com.lanrodex.bobsled.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.util.Log;

/**
 * About activity to display about information
 *
  */
public class AboutActivity extends BaseActivity {
	
	private static final String TAG = AboutActivity.class.getSimpleName();
	
	private TextView mAboutText1 = null;
	private TextView mAboutText2 = null;
	private TextView mAboutText3 = null;
	private TextView mAboutText4 = null;
	private TextView mVersionText = null;
	
	private String mVersion = null;
	private Integer mVersionCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// If the lookup fails, the error is only logged and both version fields stay null.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersion = pInfo.versionName;
			mVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to retrieve package name.");
		}

		mAboutText1 = (TextView) findViewById(R.id.AboutText1);
		mAboutText2 = (TextView) findViewById(R.id.AboutText2);
		mAboutText3 = (TextView) findViewById(R.id.AboutText3);
		mAboutText4 = (TextView) findViewById(R.id.AboutText4);
		mVersionText = (TextView) findViewById(R.id.version);

		// One typeface from DataMngr is applied to the about texts and to the version line alike.
		final Typeface type = DataMngr.getMngr().getSubTextType();

	    mAboutText1.setTypeface(type);
		mAboutText2.setTypeface(type);
		mAboutText3.setTypeface(type);
		mAboutText4.setTypeface(type);
		mVersionText.setTypeface(type);

		// Appends rather than replaces: with layout text "Bobsled" and version name 2.1, the view
		// shows "Bobsled Version 2.1". The version line gets the numeric code placed directly
		// after its label.
		mAboutText2.setText(mAboutText2.getText().toString() + " Version " + mVersion);
		mVersionText.setText(mVersionText.getText().toString() + Integer.toString(mVersionCode));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Removes the group1 items from the menu the base class built.
		menu.removeGroup(R.id.group1);
		return true;
	}
}
