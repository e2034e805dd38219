/*
 * Runs a search screen whose input box lives in the action bar's custom view and filters the
 * SearchFragment at R.id.search as the user types. Each text change passes the box's full text to
 * the fragment as its constraint and toggles the clear button and info text: shown while there is
 * text, hidden with the search icon restored when empty. The clear button empties the box, which
 * fires onTextChanged again and resets the fragment. Typing exactly "w@tson", in any letter case,
 * instead opens the Diagnostic activity and empties the box.
 */
package com.lanrodex.bobsled.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.fragment.SearchFragment;
import com.lanrodex.bobsled.view.Diagnostic;

public class SearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

	private EditText mSerachBox;
	private ImageButton mClear;
	private Drawable mDrawable;
	private TextView mSerachInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		// No parent is passed because the action bar lays the view out itself once it is set as
		// the custom view.
		View searchbar = LayoutInflater.from(this).inflate(R.layout.searchtitle, null);
		getSupportActionBar().setCustomView(searchbar);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		Typeface tf = DataMngr.getMngr().getTitleTextType();

		mClear = (ImageButton) findViewById(R.id.search_clear);
		mClear.setOnClickListener(this);
		mSerachBox = (EditText) findViewById(R.id.search_ET_input);
		mSerachBox.addTextChangedListener(this);
		mSerachInfo = (TextView) findViewById(R.id.search_info);
		mSerachInfo.setTypeface(tf);
		// Kept to restore the icon at the right of the box each time it becomes empty.
		mDrawable = getResources().getDrawable(R.drawable.ic_search);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not stay up after the screen is left.
		imm.hideSoftInputFromWindow(mSerachBox.getWindowToken(), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!super.onCreateOptionsMenu(menu)) {
			return false;
		}
		// The inherited menu's search item is removed, since this screen is already the search.
		menu.removeItem(R.id.menu_search);
		return true;
	}

	// ----- TextWatcher Interface Begin-----
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String query = mSerachBox.getText().toString();
		if (query != null && query.equalsIgnoreCase("w@tson")) {
			Intent i = new Intent(this, Diagnostic.class);
			startActivity(i);
			setSearchProperties(View.GONE, mDrawable);
			// Clearing the box fires onTextChanged again, which takes the empty-text branch and
			// sends "" to the fragment.
			mSerachBox.setText(null);
		} else {
			// For example, typing "a" shows the clear button and info text and drops the icon;
			// deleting back to "" hides both and restores the icon.
			if (query.length() != 0) {
				setSearchProperties(View.VISIBLE, null);
			} else {
				setSearchProperties(View.GONE, mDrawable);
			}

			// Looked up on each change rather than cached; it must already be attached under
			// R.id.search.
			SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentById(
					R.id.search);
			search.setConstraint(query);
		}
	}

	private void setSearchProperties(int visibility, Drawable drawable) {
		mSerachInfo.setVisibility(visibility);
		mClear.setVisibility(visibility);
		// Only the right-hand slot is set; passing null removes the icon.
		mSerachBox.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	// ----- TextWatcher Interface End-----

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_clear:
			setSearchProperties(View.GONE, mDrawable);
			// Emptying the text triggers onTextChanged, which passes the empty constraint to the
			// fragment.
			mSerachBox.setText(null);
			break;
		}
	}
}
