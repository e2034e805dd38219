/*
 * Launch screen. With connectivity, it posts itself to a Handler and, after DELAY milliseconds,
 * opens LoginActivity and finishes. Without connectivity, it reports an analytics error and shows
 * a non-cancelable alert whose button finishes the activity. In both cases it then builds a
 * slash-separated system info string into HttpManager.sSytemInfo and logs it. onDestroy removes
 * the pending callback, so LoginActivity is not started after the splash is gone, and dismisses
 * any alert.
 */
package com.lanrodex.bobsled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.http.HttpManager;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.view.login.LoginActivity;
import com.lanrodex.bobsled.widget.CustomAlert;

public class SplashScreen extends Activity implements Runnable, CustomAlert.OnButtonEvent {
	/**
	 * Delay in milliseconds before run() opens the login screen.
	 */
	private int DELAY = 500;
	private boolean isRunning;
	private Handler mHandler = new Handler();
	private CustomAlert mAlert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		// Set here and never cleared, so onDestroy's cleanup runs for every instance that reached
		// onCreate.
		isRunning = true;
		if (NetworkUtil.hasConnectivity()) {
			mHandler.postDelayed(this, DELAY);
		} else {
		  BobsledApp.getAnalyticsReporter().reportNoNetworkErrorCondition(
          AnalyticsReportHelper.getAnalyticsUID());

			// No callback is posted on this path, so the alert's button is the only way forward.
			showExitDialog(R.string.Connection_Error, R.string.connectionErrorMsg, R.string.btn_ok);
		}

		/**
		 * Collect package name, app version, OS version, device model and device ID
		 * into the system info string and log it.
		 */

		try {
			String pkg = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(pkg, 0);
			String version = pInfo.versionName;
			Integer verNumber = Integer.valueOf(pInfo.versionCode);
			String sdk = System.getProperty("os.version");
			String model = Build.MODEL + " (" + Build.PRODUCT + ")";
			TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String uid = tManager.getDeviceId();
			// Fields in order: package name, version code, version name, the os.version property,
			// model with product in parentheses, and device id. An example shape is
			// pkg/12/1.2/kernel/model (product)/id.
			HttpManager.sSytemInfo = pkg + "/" + Integer.toString(verNumber) + "/" + version + "/" + sdk + "/" + model + "/" + uid;
			Log.i("BOBSLED", " INFO : " + HttpManager.sSytemInfo);

		} catch (Exception e) {
			// Any failure, such as in the package lookup or the telephony service, skips the
			// assignment, so sSytemInfo keeps its previous value and nothing is logged.
			e.printStackTrace();
		}

	}

	public void showExitDialog(int title, int msg, int button) {
		mAlert = new CustomAlert(this);
		mAlert.setTitle(title);
		mAlert.setMessage(msg);
		// Back cannot dismiss the alert, so the user must press its button, which finishes the
		// activity.
		mAlert.setCancelable(false);
		mAlert.setNeutalBtnText(button);
		mAlert.setOnButtonEvent(this);
		mAlert.show();

	}

	@Override
	public void run() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the login screen does not
		// return here.
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRunning) {
			mHandler.removeCallbacks(this);
			// The handler is nulled after removing the callback, so the posted run() cannot fire
			// after destruction.
			mHandler = null;
			if (mAlert != null && mAlert.isShowing()) {
				mAlert.dismiss();
			}
			mAlert = null;
		}

	}

	@Override
	public void onButtonClick(int which) {
		// Called only by the no-connectivity alert, whose single button leaves the app.
		this.finish();
	}

}
