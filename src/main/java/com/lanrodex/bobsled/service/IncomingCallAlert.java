/*
 * Full-screen prompt for an incoming call. It reads the call's session handles, message format and
 * caller id from the launching intent, looks up the caller's name, starts ringing and marks the
 * shared SDK state as getting a call. Answering stops the ringing, answers through the SDK,
 * updates the call's history row on a background thread and then opens CallingActivity. The Ignore
 * button only finishes the activity; onPause refuses an unanswered call under the screen
 * conditions it checks. mHandler performs every close on the main thread.
 */
package com.lanrodex.bobsled.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.UIUpdateDelegate;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.ArrayList;
import java.util.Date;

public class IncomingCallAlert extends Activity implements View.OnClickListener {

	private TextView mTitle = null, mMessage = null;
	private Button mPositive = null, mNegative = null;

	private String mfriendid = null;
	private String msessionhandler = null;
	private String msessiongrouphandler = null;
	private String mdismessage = null;

	private ContentResolver mResolver = null;

	private FriendsData mFriendData = null;
	private String mRowId = null;

	private PowerManager pmManager = null;

	/**
	 * Set as soon as Answer is tapped, so onPause stops refusing the call once CallingActivity
	 * takes the foreground.
	 */
	private boolean mActionCall;

	/**
	 * Created on the first answer only: repeated taps re-run the SDK answer call, but the history
	 * update and the CallingActivity launch happen once.
	 */
	private AsyncTask<Void, Void, Void> task;

	/**
	 * Message 1 just finishes. Message 0 re-enables the keyguard, clears the screen flags and
	 * finishes, but only while CallReceiverService.mLock is set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				IncomingCallAlert.this.finish();
			}
			if (msg.what == 0) {
				if (CallReceiverService.mLock != null) {
					CallReceiverService.mLock.reenableKeyguard();
					IncomingCallAlert.this.getWindow().clearFlags(
							LayoutParams.FLAG_TURN_SCREEN_ON
							| LayoutParams.FLAG_KEEP_SCREEN_ON);
					IncomingCallAlert.this.finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pmManager = (PowerManager) getSystemService(POWER_SERVICE);
		setContentView(R.layout.customalert);

		// Turns the screen on and keeps it on, so the prompt is visible on a sleeping device.
		getWindow()
				.addFlags(
						LayoutParams.FLAG_KEEP_SCREEN_ON
						| LayoutParams.FLAG_TURN_SCREEN_ON);

		mResolver = getContentResolver();

		Bundle extras = getIntent().getExtras();
		@SuppressWarnings("unchecked")
		ArrayList<String> vals = (ArrayList<String>) extras
				.getSerializable("ALERT");
		// The ALERT list is positional: 0 is the session group handle, 1 the session handle, 2 a
		// format string that receives the caller's name or id, 3 the caller id and 5 the
		// conversation row id.
		msessiongrouphandler = vals.get(0);
		msessionhandler = vals.get(1);
		mdismessage = vals.get(2);
		mfriendid = vals.get(3);

		mRowId = vals.get(5);

		mTitle = (TextView) findViewById(R.id.AlertTitle);
		mMessage = (TextView) findViewById(R.id.AlertMsg);
		mPositive = (Button) findViewById(R.id.Positive);
		mNegative = (Button) findViewById(R.id.Negative);
		mNegative.setText(R.string.menu_ignore);
		mPositive.setText(R.string.answerCall);
		mPositive.setOnClickListener(this);
		mNegative.setOnClickListener(this);
		mFriendData = createFriendInfo(mfriendid);

		mTitle.setText(R.string.incomingCall);
		// Falls back to the raw caller id when the contacts lookup gave no name.
		if (mFriendData.name != null) {
			mMessage.setText(String.format(mdismessage, mFriendData.name));
		} else {
			mMessage.setText(String.format(mdismessage, mfriendid));
		}

		// Only finishActivity acts: it stops ringing and posts message 0 so the activity closes on
		// the main thread.
		SDKDelegate.getInstance().api.setCallAlertContext(
				new UIUpdateDelegate() {

					@Override
					public void updateUIOutCall(String actionMessage) {

					}

					@Override
					public void updateUIInCall() {

					}

					@Override
					public void finishActivity() {
						SDKDelegate.getInstance().api.stopRinging();
						mHandler.sendEmptyMessage(0);
					}

					@Override
					public void postTofacebookWall() {

					}
				});

		SDKDelegate.getInstance().api.startRinging();

		SDKDelegate.getInstance().state.setVoipGettingCall();

		BobsledApp.getAnalyticsReporter().reportAcceptCallDialogOpen(
				AnalyticsReportHelper.getAnalyticsUID());

	}

	@Override
	protected void onPause() {
		// Leaving the foreground with the screen on and no answer refuses the call, provided
		// ScreenLoackReceiver.screenState is -1 or 1.
		if (pmManager.isScreenOn() && !mActionCall) {
			if ((ScreenLoackReceiver.screenState == -1) || (ScreenLoackReceiver.screenState == 1)) {
				cancelCall();
			}
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Positive:
			answerCall();
			break;
		case R.id.Negative:
			this.finish();
			break;
		}

	}

	/**
	 * Posts the close first, then stops ringing, refuses the call in the SDK and returns the
	 * shared state to ready.
	 */
	private void cancelCall() {
		mHandler.sendEmptyMessage(0);
		SDKDelegate.getInstance().api.stopRinging();
		SDKDelegate.getInstance().api.refuseCall(msessiongrouphandler,
				msessionhandler);
		BobsledApp.getAnalyticsReporter().reportIgnoreCallClick(
				AnalyticsReportHelper.getAnalyticsUID());
		SDKDelegate.getInstance().state.setCallAction(false);
		SDKDelegate.getInstance().state.setVoipReady();
	}

	private void answerCall() {

		mActionCall = true;
		SDKDelegate.getInstance().api.stopRinging();
		SDKDelegate.getInstance().state.setCallAction(false);
		SDKDelegate.getInstance().api.answerCall(msessiongrouphandler,
				msessionhandler);
		if (task == null) {
			task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					BobsledApp.getAnalyticsReporter().reportAnswerCallClick(
							AnalyticsReportHelper.getAnalyticsUID());
				}

				@Override
				protected Void doInBackground(Void... params) {
					Date currentdate = new Date();
					// Writes type 1 and the current time into the conversation row named in the
					// intent.
					addCallToHistoryAsAnswered(mfriendid, currentdate,
							1, mRowId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					gotocallViewwithIndex();
				}

			};

			task.execute();
		}
	}

	private void addCallToHistoryAsAnswered(String fbuserid, Date currentdate,
			int type, String rowId) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("currenttime", currentdate.getTime());
		mResolver.update(DBConstants.URI_CONVERSATION, values,
				"_id = ?", new String[] { rowId });
	}

	/**
	 * Looks the caller up by uid among the logged-in account's contacts. When the cursor is null
	 * or has no rows, FriendsData.fromUnknownId builds the entry from the id alone.
	 */
	private FriendsData createFriendInfo(String friendId) {
		FriendsData ret = null;

		Cursor cursor = this.getContentResolver().query(
				DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
				"uid = ? ", new String[] { friendId },
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = FriendsData.fromContactsCursor(this, cursor);
			}
			cursor.close();
		}

		if (ret == null) {
			ret = FriendsData.fromUnknownId(friendId);
		}

		return ret;
	}

	private void gotocallViewwithIndex() {
		BobsledApp.getAnalyticsReporter().reportMakeCall(
				AnalyticsReportHelper.getAnalyticsUID());
		// Proceeds only if the SDK state still says a call is being received; otherwise nothing
		// further happens here.
		if (SDKDelegate.getInstance().state.isGettingCall()) {
			SDKDelegate.getInstance().state.setCallAction(false);
			Intent intent = new Intent(IncomingCallAlert.this,
					CallingActivity.class).putExtra("profileinfo", mFriendData);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IncomingCallAlert.this.startActivity(intent);
			SDKDelegate.getInstance().state.setVoipAnsweringCall();
			// Finishes this alert 700 ms after starting CallingActivity through message 1, which
			// leaves the keyguard untouched.
			mHandler.sendEmptyMessageDelayed(1, 700);

		}

	}

}
