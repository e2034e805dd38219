/*
 * Broadcast receiver that starts CallReceiverService when it fires, but only if the account
 * manager has a primary account and that account reports being logged in; otherwise it does
 * nothing.
 */
package com.lanrodex.bobsled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.util.Log;

public class BobsledBootUpReceiver extends BroadcastReceiver {

	private final static String TAG = BobsledBootUpReceiver.class.getSimpleName();	

	@Override
	public void onReceive(Context context, Intent intent) {
		FacebookAccount fb = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
		if (fb != null) {
			if (fb.isLoggedIn()) {
				Intent intt = new Intent(context, CallReceiverService.class);
				context.startService(intt);
				Log.d(TAG, "BobsledBootUpReceiver Started"); 
			}
		}
	}
}
