/*
 * Asks the user to send a callback invitation through Facebook Chat. The friend's name, the
 * callback link and a default message are read from intent extras, and the user can edit the
 * message. Send invites through the SDK using the edited text plus the link, saves the "always
 * send" checkbox as the primary Facebook account's permission and records an analytics click.
 * Cancel sets that permission back to ask. Either button closes the screen.
 */
package com.lanrodex.bobsled.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.sdk.SDKDelegate;

public class MissedCalMsg extends SherlockActivity implements View.OnClickListener {

	private TextView mTitleMsg = null;
	private EditText mUserCustomMsg = null;
	private TextView mUrlText = null;
	private String mUrl = null;
	private Button mSendBtn = null;
	private CheckBox mAlwaysSend = null;
	private Button mCancel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmissedcallmsg);
		mSendBtn = (Button) this.findViewById(R.id.missed_send_btn);
		mAlwaysSend = (CheckBox) this.findViewById(R.id.missed_send_Always_btn);
		mCancel = (Button) this.findViewById(R.id.missed_Cancel_btn);
		mSendBtn.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		// The checkbox starts checked, so Send defaults to storing PERMISSION_YES.
		mAlwaysSend.setChecked(true);

		mTitleMsg = (TextView) this.findViewById(R.id.msg_content);
		mUserCustomMsg = (EditText) this.findViewById(R.id.missedcallMsg_content);
		mUrlText = (TextView) this.findViewById(R.id.msg_url);

		// getExtras() returns null when the intent has no extras, and then this line throws. The
		// launching intent must carry the extras.
		String fbName = getIntent().getExtras().getString("fb_invite_friend_name");
		mUrl = getIntent().getExtras().getString("fb_invite_callback_link");
		
		// A missing name extra is formatted by %s as the text "null".
		mTitleMsg.setText(String.format("Send the message below via Facebook Chat to have %s call you back.",fbName));
		mUrlText.setText(mUrl);
		mUserCustomMsg.setText(getIntent().getExtras().getString("fb_invite_msg"));
	}

	@Override
	public void onClick(View v) {
		AccountManager accManager = BobsledApp.getAccountManager();
		FacebookAccount fbAccount = accManager.getPrimaryFacebookAccount();
		switch (v.getId()) {
		case R.id.missed_send_btn:
			if (fbAccount != null) {
				// Checked stores PERMISSION_YES and unchecked stores PERMISSION_ASK. setAccount
				// writes the changed account back. Without a primary Facebook account this step is
				// skipped, but the invite is still sent.
				fbAccount.setPermission(mAlwaysSend.isChecked() ? FacebookAccount.PERMISSION_YES : FacebookAccount.PERMISSION_ASK);
				accManager.setAccount(fbAccount);
			}
			// The message and link are joined with one space, so "Call me" and link L become "Call
			// me L".
			SDKDelegate.getInstance().api.invite(mUserCustomMsg.getText().toString() + " " + mUrl);

			BobsledApp.getAnalyticsReporter().reportPlaceCallClick(AnalyticsReportHelper.getAnalyticsUID(),
          SDKDelegate.getInstance().api.getCalleeId());

			break;
		case R.id.missed_Cancel_btn:
			if (fbAccount != null) {
				fbAccount.setPermission(FacebookAccount.PERMISSION_ASK);
				accManager.setAccount(fbAccount);
			}
			break;
		default:
			break;
		}
		// Runs for every click, including ids that neither case matches.
		this.finish();
	}
}
