/*
 * Shows a web page in the app under a title bar and, in terms-acceptance mode, adds a terms title
 * plus accept and decline buttons that finish the screen with RESULT_OK or RESULT_CANCELED. Static
 * factory and start methods put the title, URL and button labels into the launch intent as extras,
 * and also set the static EXTRA_PAGE_SHOW_TOS flag and mHideSearchButton. onCreate reads the
 * extras from its intent but reads the flag from the static field. So whatever value the flag
 * holds when the activity is created decides whether the buttons appear. A WebViewClient hides the
 * progress bar once a page finishes loading.
 */
package com.lanrodex.bobsled.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;

public class WebPageActivity extends BaseActivity
{
	/**
	 * Intent extra keys: the factory methods write with them and onCreate reads with them, so both
	 * sides must use the same keys.
	 */
	static public String EXTRA_PAGE_TITLE		 = "title";
	static public String EXTRA_PAGE_URL			 = "url";
	static public String EXTRA_PAGE_ACCEPT		 = "accept";
	static public String EXTRA_PAGE_DECLINE		 = "decline";
	static public String EXTRA_PAGE_TOS_TITLE	 = "tosTextView";
	/**
	 * Shared switch for acceptance mode that travels outside the intent; onCreate sees the last
	 * value assigned by any factory or start method, not a value tied to the launching intent.
	 */
	static public boolean EXTRA_PAGE_SHOW_TOS    = false;


	private WebView        mWebView    = null;
	private TextView       mTitle      = null;
	private ProgressBar    mProgress   = null;
	private TextView	   mTOSTitle   = null;
	private Button		   mAccept	   = null;
	private Button		   mDecline	   = null;


	/**
	 * Builds the terms intent in read-only mode: all five extras are filled, button labels
	 * included, but the flag is set false, so onCreate hides the buttons.
	 */
	static public Intent createTermsIntent(Context context)
	{
		Intent	intent = null;

		intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_PAGE_TITLE,		context.getString(R.string.terms_of_use_title));
		intent.putExtra(EXTRA_PAGE_URL,			context.getString(R.string.terms_and_conditions_url));
		intent.putExtra(EXTRA_PAGE_ACCEPT,	    context.getString(R.string.tos_accept_button));
		intent.putExtra(EXTRA_PAGE_DECLINE,	    context.getString(R.string.tos_decline_button));
		intent.putExtra(EXTRA_PAGE_TOS_TITLE,   context.getString(R.string.tos_title));
		EXTRA_PAGE_SHOW_TOS = false;
		mHideSearchButton = false;

		return intent;

	}

	/**
	 * Same extras as createTermsIntent, but sets the flag true so onCreate shows the terms title
	 * and both buttons; the chosen result code reaches a caller only if this intent is launched
	 * with startActivityForResult.
	 */
	static public Intent createTermsIntentForUserAcceptance(Context context)
	{
		Intent	intent = null;

		intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_PAGE_TITLE,		context.getString(R.string.terms_of_use_title));
		intent.putExtra(EXTRA_PAGE_URL,			context.getString(R.string.terms_and_conditions_url));
		intent.putExtra(EXTRA_PAGE_ACCEPT,	    context.getString(R.string.tos_accept_button));
		intent.putExtra(EXTRA_PAGE_DECLINE,	    context.getString(R.string.tos_decline_button));
		intent.putExtra(EXTRA_PAGE_TOS_TITLE,   context.getString(R.string.tos_title));
		EXTRA_PAGE_SHOW_TOS = true;
		mHideSearchButton = true;


		return intent;

	}


	static public void startTermsActivity(Context context)
	{
		context.startActivity(createTermsIntent(context));
		// startActivity returns before the new activity's onCreate runs, so the flag read there is
		// whatever value is in place at that later moment.
		EXTRA_PAGE_SHOW_TOS = false;
		mHideSearchButton = false;

	}
	static public void startTermsActivityForUserAcceptance(Context context)
	{
		// Leaves the flag true after the launch, and it stays true until another factory or start
		// method resets it.
		context.startActivity(createTermsIntentForUserAcceptance(context));


	}

	/**
	 * Only title and URL are set and the flag is left as it was, so button visibility for this
	 * intent depends on the value left by an earlier call.
	 */
	static public Intent createAcceptableUsePolicyIntent(Context context)
	{
		Intent	intent = null;

		intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(EXTRA_PAGE_TITLE,		context.getString(R.string.acceptable_use_policy_title));
		intent.putExtra(EXTRA_PAGE_URL,			context.getString(R.string.acceptable_use_policy_url));
		return intent;

	}

	static public void startAcceptableUsePolicyActivity(Context context)
	{
		context.startActivity(createAcceptableUsePolicyIntent(context));
		EXTRA_PAGE_SHOW_TOS = false;
		mHideSearchButton = false;

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webpage);

		// A missing extra gives null; a null url is handled after the WebView is set up.
		String title = getIntent().getStringExtra(EXTRA_PAGE_TITLE);
		String url   = getIntent().getStringExtra(EXTRA_PAGE_URL);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setTypeface(DataMngr.getMngr().getTitleTextType());
		mTitle.setText(title);
		
		// Chooses the mode from the static flag, not from an intent extra.
		if (EXTRA_PAGE_SHOW_TOS)
		{  
			String tos_title	 = getIntent().getStringExtra(EXTRA_PAGE_TOS_TITLE);
			String accept	     = getIntent().getStringExtra(EXTRA_PAGE_ACCEPT);
			String decline       = getIntent().getStringExtra(EXTRA_PAGE_DECLINE);
			mTOSTitle = (TextView) findViewById(R.id.tosTextView);
			mTOSTitle.setText(tos_title);
			
			mTOSTitle.setVisibility(View.VISIBLE);

			mAccept = (Button) findViewById(R.id.accept);
			mAccept.setText(accept);
			mAccept.setVisibility(View.VISIBLE);
			
			mAccept.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No data intent is attached, so the caller can tell accept from decline only
					// by the result code; leaving with the back key also yields RESULT_CANCELED.
					WebPageActivity.this.setResult(Activity.RESULT_OK, null);
					finish();

					
				}
			});

			mDecline = (Button) findViewById(R.id.decline);
			mDecline.setText(decline);
			mDecline.setVisibility(View.VISIBLE);
			mDecline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WebPageActivity.this.setResult(Activity.RESULT_CANCELED, null);
					finish();

					
				}
			});
			
	    }
		else
		{
			mTOSTitle = (TextView) findViewById(R.id.tosTextView);
			mAccept = (Button) findViewById(R.id.accept);
			mDecline = (Button) findViewById(R.id.decline);
			// GONE rather than INVISIBLE, so the hidden views take no space in the layout.
			mTOSTitle.setVisibility(View.GONE);
			mAccept.setVisibility(View.GONE);
			mDecline.setVisibility(View.GONE);

		}
		
		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// The progress bar starts visible from the layout and is only ever hidden, so
				// later navigation inside the WebView shows no progress.
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

		});
		// With no URL nothing is loaded: the progress bar is hidden and the title set above is
		// overwritten with an error string.
		if (url != null)
		{
			mWebView.loadUrl(url);

		}
		else
		{
			mProgress.setVisibility(View.GONE);
			mTitle.setText(R.string.url_was_not_specified);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		// The base class builds its menu first, then every item in group1 is dropped for this
		// screen; returning true keeps the remaining menu displayed.
		menu.removeGroup(R.id.group1);
		return true;
	}
}
