/*
 * Shows a Facebook contact's profile in a fragment and, while the screen is in the foreground,
 * listens to CallReceiverService for login results. onResume binds to the service and sets the
 * running flag, and onPause clears the flag and unbinds, so the binding lasts only while the
 * activity is resumed. Once connected, the binder is wrapped and mCallback is registered with the
 * service. A failed-login callback posts to the UI thread to show a network-error alert, and a
 * successful login dismisses that alert if it is showing.
 */
package com.lanrodex.bobsled.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.FacebookContactInfoFragment;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.service.IRemoteService;
import com.lanrodex.bobsled.service.IRemoteServiceCallback;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.widget.CustomAlert;

public class FacebookContactInfoActivity extends BaseActivity{
	
	private static final String TAG = FacebookContactInfoActivity.class.getSimpleName();
	
	private IRemoteService mService;
	/**
	 * True between onResume and onPause; showNetWorkDialog checks it so no alert is opened while
	 * the activity is not in the foreground.
	 */
	private boolean mIsActivityRunning;
	/**
	 * Kept so that a repeated failure does not stack a second alert and a later login success can
	 * dismiss the one showing.
	 */
	private CustomAlert mLoginAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_contact_info_activity);
		
		// The starting intent must carry a FriendsData under the "profileinfo" extra.
		FriendsData profile = (FriendsData) getIntent().getExtras().getSerializable("profileinfo");
		Fragment fragment = FacebookContactInfoFragment.newInstance(profile);
		FragmentManager manager = getSupportFragmentManager();
		// Added only on a fresh start; after recreation the fragment manager restores the existing
		// fragment, and adding again would put a second copy in R.id.content.
		if (savedInstanceState == null) {
			manager.beginTransaction().add(R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActivityRunning = true;
		Intent i = new Intent(this, CallReceiverService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; this bind is paired with the
		// unbind in onPause.
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		mIsActivityRunning = false;
		unbindService(mConnection);
		super.onPause();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onService Connected");
			// asInterface wraps the raw binder in the AIDL interface so the callback can be
			// registered through it.
			mService = IRemoteService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "failed to register callbacks with CallReceiverService", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onService DisConnected");
			if (mService != null) {
				try {
					// The callback is unregistered and the reference cleared so nothing later
					// calls into a disconnected service.
					mService.unregisterCallback();
				} catch (RemoteException e) {

				}
				mService = null;
			}
		}
	};
	
	IRemoteServiceCallback.Stub mCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void setLogging() throws RemoteException {
		}

		@Override
		public void setLoginSuccess() throws RemoteException {
			if (mLoginAlert != null && mLoginAlert.isShowing()) {
				mLoginAlert.dismiss();
			}
		}

		@Override
		public void setLoginFailed() throws RemoteException {
			// Binder callbacks arrive off the main thread, so the dialog work is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNetWorkDialog();
				}
			});
		}

		@Override
		public void setNetWorkDropped() throws RemoteException {
			
		} 
	};
	
	private void showNetWorkDialog() {
		if (mIsActivityRunning) {
			// A new alert is built only when none is currently showing.
			if (mLoginAlert == null || !mLoginAlert.isShowing()) {
				mLoginAlert = new CustomAlert(this);
				mLoginAlert.setTitle(R.string.network_error_title);
				mLoginAlert.setMessage(R.string.network_error);
				mLoginAlert.setCancelable(true);
				mLoginAlert.setNeutalBtnText(R.string.btn_ok);
				mLoginAlert.show();
			}
		}
	}
}
